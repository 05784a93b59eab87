// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    IDataEntityType getParent();
}
