/*
 * Carries the import data once bill data packages have been turned into dynamic objects.
 * HRImpPluginEngine passes this one instance to each plugin's afterConvertDynamicObjects in turn.
 * Both fields are filled through setters, and a helper indexes bill data by primary key.
 */
package kd.hr.impt.common.plugin;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包转为动态对象后事件参数
 */
@SdkPublic(scriptName = "数据包转为动态对象后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 7068020882354620055L;

    /**
     * 数据包数据
     */
    private List<ImportBillData> importBillDatas;

    /**
     * 导入数据集合
     */
    private Map<String, DynamicObject[]> dynamicObjects;

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public AfterConvertDynamicObjectsEventArgs(ImportContext importContext) {
        super(importContext);
    }

    /**
     * Builds a HashMap from each item's getPkId() to the item, sized ahead to the list size. On
     * duplicate keys the later item wins, so items a and b that both have pkId 1 give {1: b}. A
     * null list throws NullPointerException.
     */
    public Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }
}
