// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;

/**
 * A multi-select reference: a collection of link rows (pkid, fbasedataid). Set accepts link rows,
 * referenced entities, ids, or an array/collection of them.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField, IFieldHandle {
    private final BasedataProp ref = new BasedataProp();
    private boolean mustInput;
    private boolean importable = true;
    private boolean exportable = true;

    @Override
    public DynamicObjectType getItemType() {
        if (super.getItemType() == null) {
            DynamicObjectType t = new DynamicObjectType(getName());
            LongProp pk = new LongProp();
            pk.setName("pkid");
            pk.setPrimaryKey(true);
            t.registerSimpleProperty(pk);
            ref.setName("fbasedataid");
            t.registerComplexProperty(ref);
            t.setParent(getParent());
            setItemType(t);
        }
        return super.getItemType();
    }

    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }

    @Override
    public DynamicObjectCollection createCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }

    @Override
    public void fill(DynamicObjectCollection target, Object value) {
        if (value == null) {
            return;
        }
        Iterable<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Iterable ? (Iterable<?>) value : java.util.Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getProperty("fbasedataid") != null) {
                target.add(((DynamicObject) item).copy());
            } else if (item != null) {
                DynamicObject row = new DynamicObject(getItemType());
                row.set("fbasedataid", item);
                target.add(row);
            }
        }
    }

    @Override
    public String getBaseEntityId() {
        return ref.getBaseEntityId();
    }

    public void setBaseEntityId(String baseEntityId) {
        ref.setBaseEntityId(baseEntityId);
    }

    @Override
    public BasedataEntityType getComplexType() {
        return ref.getComplexType();
    }

    @Override
    public String getOrgProp() {
        return ref.getOrgProp();
    }

    public void setOrgProp(String orgProp) {
        ref.setOrgProp(orgProp);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    @Override
    public boolean isExportable() {
        return exportable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
