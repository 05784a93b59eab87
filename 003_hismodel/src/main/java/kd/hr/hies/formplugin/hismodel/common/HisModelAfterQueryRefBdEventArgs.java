/*
 * Carries a base data name and an array of DynamicObject records from the code that fills them
 * through the setters to the code that reads them. It holds no logic beyond these two fields.
 */
package kd.hr.hies.formplugin.hismodel.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class HisModelAfterQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -5020304580176803493L;

    private String baseDataName;

    private DynamicObject[] datas;

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }
}
