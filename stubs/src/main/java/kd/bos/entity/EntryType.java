// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
