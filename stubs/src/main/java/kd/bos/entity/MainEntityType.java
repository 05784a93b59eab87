// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;

/** The type of a bill, base data or form: the main level and its entries. */
public class MainEntityType extends EntityType {
    private String appId;
    private String mainOrg;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The main org field: as declared, else the first org field of the main level. */
    public String getMainOrg() {
        if (mainOrg == null) {
            return getProperties().stream().filter(p -> p instanceof OrgProp).map(IDataEntityProperty::getName)
                    .findFirst().orElse(null);
        }
        return mainOrg.isEmpty() ? null : mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** Every field of the main level and of all entries, by name (the first one wins). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            t.getFields().forEach(m::putIfAbsent);
        }
        return m;
    }

    /** The main entity (under its own name) and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> m = new LinkedHashMap<>();
        collect(this, m);
        return m;
    }

    private static void collect(EntityType t, Map<String, EntityType> m) {
        m.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item instanceof EntityType) {
                    collect((EntityType) item, m);
                }
            }
        }
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return (MainEntityType) super.clone();
    }
}
