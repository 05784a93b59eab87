// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<EntryEntity> {
}
