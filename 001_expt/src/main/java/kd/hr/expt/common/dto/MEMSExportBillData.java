/*
 * Holds a single queried record of a MEMS template export, with the identifier of the entity it
 * belongs to.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * MEMS 模板的一行（主实体或子实体的，entityId 为其实体）
 */
public class MEMSExportBillData extends BaseExportBillData {

    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
