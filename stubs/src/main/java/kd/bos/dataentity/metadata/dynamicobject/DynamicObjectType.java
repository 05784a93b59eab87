// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public <T extends DynamicProperty> T registerProperty(T prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        prop.setParent(this);
        prop.setOrdinal(properties.size());
        properties.add(prop);
        if (prop instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) prop).isPrimaryKey()) {
            primaryKey = prop;
        }
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) prop).getItemType();
            if (item != null && item.getParent() == null) {
                item.setParent(this);
            }
        }
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return registerProperty(prop);
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty prop) {
        return registerProperty(prop);
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection(properties, t);
        return t;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + name;
    }
}
