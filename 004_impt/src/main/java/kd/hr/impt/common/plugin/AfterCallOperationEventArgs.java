/*
 * Hands plug-ins the key of an operation the import has just called and the entities it ran on.
 * The key is set once at construction. The entity array can be replaced through setDataEntities,
 * so later readers see whichever array was last set.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 调用操作后事件参数
 */
@SdkPublic(scriptName = "调用操作后事件参数")
public class AfterCallOperationEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3034960838116573405L;

    /**
     * 操作标识，如 save、submit
     */
    private String operationKey;

    /**
     * 参与操作的数据
     */
    private DynamicObject[] dataEntities;

    public AfterCallOperationEventArgs(ImportContext importContext, String operationKey, DynamicObject[] dataEntities) {
        super(importContext);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
