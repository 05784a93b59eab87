// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {
    public NameVersionEntryType(String name) {
        super(name);
    }
}
