/*
 * Checks each imported bill's base data references against the ids allowed by data rule
 * permissions for the bill's main entity, and writes a row error for each id outside that set.
 * validate collects the rule-governed entity numbers once per batch. checkData selects single and
 * multi references to those entities. checkBaseDataBD compares each reference id with the
 * permitted set and builds the error from the import context's field names and display formats.
 * The manager only runs this check when a plugin enables the data rule validator.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * @description 规则基础资料Validator
 */
public class EntryDataRuleBDPermValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryDataRuleBDPermValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch returns without reading the container.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // Entity numbers with data rule permissions are the column keys of this table, and only
        // references to them are checked.
        Set<String> baseDataSet = baseDataContainer.getAllDataRulePermBasedata().columnKeySet();
        for (ImportBillData billData : billDataList) {
            Map<String, Object> data = billData.getData();
            // Each data map value is cast to JSONObject in checkData, so every value must be a
            // JSON object of field values.
            data.values()
                .forEach(json -> checkData(importLog, billData, baseDataContainer, baseDataSet, json));
        }
    }

    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
        Set<String> baseDataSet, Object json) {
        ((JSONObject)json).values().forEach(bdJson -> {
            // Non-JSON values, and references to entities outside the set, are ignored.
            if (bdJson instanceof JSONObject && baseDataSet.contains(((JSONObject)bdJson).getString("$basedataentity"))) {
                checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject)bdJson);
            } else if (bdJson instanceof JSONArray
                && baseDataSet.contains(((JSONArray)bdJson).getJSONObject(0).getString("$basedataentity"))) {
                // The first array element's entity number stands for the whole multi-reference;
                // each element is then checked separately.
                JSONArray basedataJsonArray = (JSONArray)bdJson;
                basedataJsonArray.forEach(jsonObject -> checkBaseDataBD(importLog, billData, baseDataContainer, (JSONObject)jsonObject));
            }
        });
    }

    /**
     * 校验单据引用的规则基础资料
     *
     * @param importLog        日志
     * @param billData         数据单据
     * @param baseDataContainer 基础资料容器
     * @param basedata         规则基础资料值
     */
    private void checkBaseDataBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
        JSONObject basedata) {
        // The permitted set depends on the bill's main entity id as well as the referenced entity
        // number; null means no rule data for that pair, so the reference passes.
        Set<Long> dataRulePermBasedata =
            baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(), basedata.getString("$basedataentity"));
        // Example: with a permitted set {5, 8}, a reference id of 9 triggers the log line and the
        // error row, while 8 passes silently.
        if (null != dataRulePermBasedata && !dataRulePermBasedata.contains(basedata.getLong("id"))) {
            LOGGER.info("EntryDataRuleBDPermValidator.checkBaseDataBD(),baseDataNum:{},id:{}",
                    basedata.getString("$basedataentity"), basedata.getLong("id"));
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName =
                    getDataValidateParams().getImportStarter().getImportContext().getBdFieldMainPropName();
            String fieldKey = basedata.getString("$basedataFieldKey");
            // The level-one key is used for the main property name and format lookups, and the raw
            // key only for the cell position.
            fieldKey = MethodUtil.getLevelOneKey(fieldKey);
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            Map<String, String> f7formatCfg = getDataValidateParams().getImportStarter().getImportContext().getF7formatCfg();
            // A field with its own F7 format entry uses it; any other field uses the context's
            // default base info format.
            String baseDataFormat = f7formatCfg.getOrDefault(fieldKey,
                getDataValidateParams().getImportStarter().getImportContext().getDefaultBaseinfoformat());

            // Error type 24 is written with the bill's start index as both the range start and the
            // row, and a message built by getPutWhereKey.
            DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex),
                    getPutWhereKey(basedata, baseDataFormat, fieldMainPropName));
        }
    }
}
