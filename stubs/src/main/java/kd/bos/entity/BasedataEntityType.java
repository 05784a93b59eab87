// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";
    private String numberProperty = "number";

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    /** The type itself when it is base data, else a base-data type with the same name and properties. */
    public static BasedataEntityType asBasedata(IDataEntityType t) {
        if (t instanceof BasedataEntityType) {
            return (BasedataEntityType) t;
        }
        BasedataEntityType b = new BasedataEntityType(t.getName());
        b.setDisplayName(t.getDisplayName() == null ? null : LocaleString.fromMap(t.getDisplayName()));
        for (IDataEntityProperty p : t.getProperties()) {
            b.getProperties().add(p);
        }
        if (t instanceof DynamicObjectType) {
            b.setPrimaryKey(((DynamicObjectType) t).getPrimaryKey());
        }
        if (t instanceof MainEntityType) {
            b.setAppId(((MainEntityType) t).getAppId());
        }
        return b;
    }

    @Override
    public BasedataEntityType clone() throws CloneNotSupportedException {
        return (BasedataEntityType) super.clone();
    }
}
