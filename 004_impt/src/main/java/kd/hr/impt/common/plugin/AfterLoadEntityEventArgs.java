/*
 * Hands plug-ins the bills of an import together with the existing records loaded for them. Both
 * lists start null and are set after construction, and a plug-in can replace either through its
 * setter.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载已有数据后事件参数：插件可替换加载到的数据
 */
@SdkPublic(scriptName = "加载已有数据后事件参数")
public class AfterLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 3329121418590167727L;

    private List<ImportBillData> billDatas;

    /**
     * 分批加载的已有数据
     */
    private List<DynamicObject[]> listDys;

    /**
     * The context goes to the base arguments; neither list is filled here.
     */
    public AfterLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
