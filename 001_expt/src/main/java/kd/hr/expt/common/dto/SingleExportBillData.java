/*
 * Holds the one queried record of a bill in an SE template export, with the entity identifier from
 * the base class.
 */
package kd.hr.expt.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * SE 模板的一张单据
 */
public class SingleExportBillData extends BaseExportBillData {

    private DynamicObject data;

    public DynamicObject getData() {
        return data;
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }
}
