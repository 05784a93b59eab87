// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A property whose value is a collection of rows of an item type (entries, link rows). */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        if (itemType != null && itemType.getParent() == null && getParent() != null) {
            itemType.setParent(getParent());
        }
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** Fills a fresh collection from a value given to set(): rows (copied when they belong elsewhere). */
    public void fill(DynamicObjectCollection target, Object value) {
        if (value instanceof Iterable) {
            for (Object row : (Iterable<?>) value) {
                target.add((DynamicObject) row);
            }
        }
    }

    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }
}
