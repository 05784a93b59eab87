// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A reference to one base-data entity. Kept as the referenced DynamicObject or as its bare id; a
 * bare id is looked up in the data store of the base entity whenever it is read.
 */
public class BasedataProp extends DynamicComplexProperty implements IBasedataField, IFieldHandle {
    private String baseEntityId;
    private String displayProp = "name";
    private String numberProp = "number";
    private String editSearchProp;
    private IDataEntityProperty refIdProp;
    private String refIdPropName;
    private String orgProp;
    private boolean mustInput;
    private boolean importable = true;
    private boolean exportable = true;
    private BasedataEntityType view;

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The base entity's type; a set type that is no base-data type is read through as one. */
    @Override
    public BasedataEntityType getComplexType() {
        if (complexType instanceof BasedataEntityType) {
            return (BasedataEntityType) complexType;
        }
        if (view == null) {
            IDataEntityType t = complexType != null ? complexType
                    : baseEntityId == null ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
            view = t == null ? null : BasedataEntityType.asBasedata(t);
        }
        return view;
    }

    public void setComplexType(IDataEntityType type) {
        this.complexType = type;
        this.view = null;
    }

    @Override
    public DynamicObject resolve(Object id) {
        String entity = baseEntityId != null ? baseEntityId : complexType == null ? null : complexType.getName();
        return entity == null ? null : DataStore.get().find(entity, id);
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value)) {
            return null;
        }
        return value;
    }

    public DynamicSimpleProperty createRefIDProp() {
        LongProp p = new LongProp(true);
        p.setName(getName() + "_id");
        return p;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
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
