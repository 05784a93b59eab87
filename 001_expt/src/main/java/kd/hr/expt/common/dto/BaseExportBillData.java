/*
 * Base for one unit of queried export data, carrying only the identifier of the entity it belongs
 * to.
 */
package kd.hr.expt.common.dto;

/**
 * 查询队列中的单据数据
 */
public abstract class BaseExportBillData {

    private String entityId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
