/*
 * Carries the query of a referenced basedata lookup to a plugin before it runs. The caller builds
 * it with the owning entity, the field, the basedata entity, the filters and the select fields.
 * The plugin may replace the filters whole through setFilters, and the caller reads getFilters
 * back afterwards. importInvoke is not a constructor argument, so it stays false unless the caller
 * sets it after construction.
 */
package kd.hr.hies.common.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 查询F7基础资料前事件参数基类（引入、引出共用）。插件可替换查询条件，调用方在事件后读回 getFilters()。
 */
public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 3360985542043190618L;

    /**
     * 字段所属实体
     */
    private String entityId;

    /**
     * 基础资料字段标识
     */
    private String fieldId;

    /**
     * 基础资料实体标识
     */
    private String baseDataName;

    /**
     * This may be replaced by a plugin, so the caller must read it again after the event rather
     * than keep its own array.
     */
    private QFilter[] filters;

    /**
     * There is no setter for this field. A plugin can change the selected fields only by changing
     * the Set passed in, and the caller sees that change through its own reference.
     */
    private Set<String> selectFields;

    /**
     * 是否由引入数据校验发起（生成模板时为 false）
     */
    private boolean importInvoke;

    public BaseBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams, String entityId,
                                         String fieldId, String baseDataName, QFilter[] filters, Set<String> selectFields) {
        super(extParams, customParams);
        this.entityId = entityId;
        this.fieldId = fieldId;
        this.baseDataName = baseDataName;
        this.filters = filters;
        this.selectFields = selectFields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
