// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property whose value is one data entity of another type (a reference). */
public class DynamicComplexProperty extends DynamicProperty {
    protected IDataEntityType complexType;

    public DynamicComplexProperty() {
    }

    public IDataEntityType getComplexType() {
        return complexType;
    }

    /** A value kept as a bare id is turned into the referenced entity when read. */
    public DynamicObject resolve(Object id) {
        return null;
    }
}
