/*
 * Arguments passed before referenced base data is queried during entry import. They let a plugin
 * change the selected fields and the query filters for one field and base-data name. The class
 * also records whether the call comes from the import path, which defaults to false.
 */
package kd.hrmp.hies.entry.common.plugin;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hrmp.hies.entry.common.plugin.impt.EntryImportBaseEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

public class EntryBaseBeforeQueryRefBdEventArgs extends EntryImportBaseEventArgs {

    private static final long serialVersionUID = 2273555747549631541L;

    private String entityId;

    private String fieldId;

    private String baseDataName;

    /**
     * Field names the query is expected to select.
     */
    private Set<String> selectFields;

    /**
     * Filters applied to the base-data query.
     */
    private QFilter[] filters;

    public EntryBaseBeforeQueryRefBdEventArgs(String extParams) {
        super(extParams);
    }

    public EntryBaseBeforeQueryRefBdEventArgs(EntryImportContext context) {
        super(context);
    }

    /**
     * Overridden to use this class's own field. A value assigned directly to the field in
     * EntryAbstractEventArgs is therefore not returned here, and this getter gives null until
     * setEntityId is called on this object.
     */
    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Defaults to false, so callers on the import path must set it explicitly.
     */
    private boolean isImportInvoke = false;

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }
}
