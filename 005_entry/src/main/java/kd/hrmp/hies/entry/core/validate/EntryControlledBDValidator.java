/*
 * Checks each imported bill's references to controlled base data against the ids the shared base
 * data container permits for the reference's use organisation, and writes a row error when a
 * referenced id is not permitted. validate takes the container and the controlled entity set once
 * per batch and then walks the values of each bill's data map. checkData picks out single
 * references (JSON objects) and multi-references (JSON arrays) whose "$basedataentity" is a
 * controlled entity. checkControlledRefBD looks up the permitted ids and reports a miss. The
 * container and context come from the params the manager sets on each inner handler before calling
 * validate.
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
 * @description 受控基础资料Validator
 */
public final class EntryControlledBDValidator extends InnerEntryValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(EntryControlledBDValidator.class);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // A null or empty batch returns before the container or the import log is touched.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // The row keys of the controlled permission table are the controlled entity numbers, and
        // only references whose "$basedataentity" is in this set are checked at all.
        Set<String> controlledBDSet = baseDataContainer.getAllControlledBDPermTable().rowKeySet();
        for (ImportBillData billData : billDataList) {
            Map<String, Object> data = billData.getData();
            // Every value of the bill's data map is expected to be a JSON object of field values,
            // because checkData casts it without a type check.
            data.values()
                .forEach(json -> checkData(importLog, billData, baseDataContainer, controlledBDSet, json));
        }
    }

    private void checkData(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
        Set<String> controlledBDSet, Object json) {
        ((JSONObject)json).values().forEach(bdJson -> {
            // Values that are neither a JSONObject nor a JSONArray, such as plain strings or
            // numbers, match no branch and are skipped.
            if (bdJson instanceof JSONObject && controlledBDSet.contains(((JSONObject)bdJson).getString("$basedataentity"))) {
                checkControlledRefBD(importLog, billData, baseDataContainer, (JSONObject)bdJson);
            } else if (bdJson instanceof JSONArray
                && controlledBDSet.contains(((JSONArray)bdJson).getJSONObject(0).getString("$basedataentity"))) {
                // For a multi-reference, only the first element's entity number decides whether
                // the array is checked; each element is then cast to JSONObject and checked on its
                // own.
                JSONArray basedataJsonArray = (JSONArray)bdJson;
                basedataJsonArray.forEach(jsonObject -> checkControlledRefBD(importLog, billData, baseDataContainer,
                    (JSONObject)jsonObject));
            }
        });
    }

    /**
     * 校验单据引用的受控基础资料
     *
     * @param importLog 日志
     * @param billData 数据单据
     * @param baseDataContainer 基础资料容器
     * @param basedata 受控基础资料值
     */
    private void checkControlledRefBD(ImportLog importLog, ImportBillData billData, BaseDataContainer baseDataContainer,
        JSONObject basedata) {
        // Permitted ids are looked up per entity number and use organisation; a null list means
        // the container has nothing for that pair, and the reference passes.
        List<Long> controlledBDPermIds = baseDataContainer
                .getControlledBDPermTable(basedata.getString("$basedataentity"), basedata.getLong("$useOrgId"));
        // Example: with permitted ids [101, 102], a reference with id 103 is logged and reported,
        // while id 102 produces nothing.
        if (null != controlledBDPermIds && !controlledBDPermIds.contains(basedata.getLong("id"))) {
            LOGGER.info("EntryControlledBDValidator.checkControlledRefBD(),baseDataNum:{},useOrg:{},id:{}",
                    basedata.getString("$basedataentity"), basedata.getLong("$useOrgId"), basedata.getLong("id"));
            // The cell position uses the full field key, while the main property names and format
            // lookups below use the level-one key from MethodUtil.getLevelOneKey.
            String cellIndex = getCellIndex(basedata.getString("$basedataFieldKey"));
            Map<String, Map<String, Object>> bdFieldMainPropName = getDataValidateParams().getImportStarter()
                .getImportContext()
                .getBdFieldMainPropName();
            String fieldKey = basedata.getString("$basedataFieldKey");
            fieldKey = MethodUtil.getLevelOneKey(fieldKey);
            Map<String, Object> fieldMainPropName = bdFieldMainPropName.get(fieldKey);
            Map<String, String> f7formatCfg = getDataValidateParams().getImportStarter().getImportContext().getF7formatCfg();
            // The display format falls back to the context default when the field has no format of
            // its own.
            String baseDataFormat = f7formatCfg.getOrDefault(fieldKey,
                getDataValidateParams().getImportStarter().getImportContext().getDefaultBaseinfoformat());

            // Error type 7 is written for the bill's sheet. The bill's start index serves both as
            // the start of the row range and as the reported row, and the message argument is
            // built by getPutWhereKey from the reference, its display format and the field's main
            // property names.
            DataValidateServiceHelper.writeRowErrorLog(7, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex(), cellIndex, getCellName(cellIndex),
                getPutWhereKey(basedata, baseDataFormat, fieldMainPropName));
        }
    }
}
