/*
 * Holds one bill of a MESS template export as rows keyed by entity identifier, so the main row and
 * its related child rows travel together.
 */
package kd.hr.expt.common.dto;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * MESS 模板的一张单据：主实体行及各子实体的关联行（实体标识 -> 行）
 */
public class MESSExportBillData extends BaseExportBillData {

    private Map<String, DynamicObject[]> entityData;

    public Map<String, DynamicObject[]> getEntityData() {
        return entityData;
    }

    public void setEntityData(Map<String, DynamicObject[]> entityData) {
        this.entityData = entityData;
    }
}
