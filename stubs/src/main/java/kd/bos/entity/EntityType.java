// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** An entity or entry type; its fields are its properties other than entries. */
public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }

    @Override
    public EntityType clone() throws CloneNotSupportedException {
        return (EntityType) super.clone();
    }
}
