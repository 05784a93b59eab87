// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

/** A business app as the app metadata cache gives it. */
public class AppInfo {
    private final String id;
    private final String number;
    private final String name;

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
