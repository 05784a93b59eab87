package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the built-in validators of a bill import. The validate manager hands each validator the
 * batch's params and whether it reports errors; helpers map field keys to template cells and build
 * basedata lookup keys.
 */
public class InnerValidateHandler {

    /**
     * Marks the permitted main orgs as "all orgs".
     */
    private static final long ALL_ORG = -2L;

    private DataValidateParams dataValidateParams;

    private boolean enable = true;

    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
    }

    public DataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    public void setDataValidateParams(DataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        return ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
    }

    /**
     * The lookup key of a queried record: its number and name read under customKey + the real
     * property names, with "##" between them for number_name, or its id for the id format.
     */
    protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat,
                                    Map<String, Object> bdFieldMainPropName) {
        return getPutWhereKey(ImportServiceHelper.getBdValueJson(dynamicObject, customKey, baseDataFormat, bdFieldMainPropName),
                baseDataFormat, bdFieldMainPropName);
    }

    /**
     * The template column of a field of the entity; a key without its own column falls back to
     * "key.number", then to "key.&lt;current language&gt;". Null when none is found.
     */
    protected String getCellIndex(String fieldKey, String entityNumber) {
        Map<String, String> cellIndexes = dataValidateParams.getCellIndexOfEntities(entityNumber);
        if (cellIndexes == null) {
            return null;
        }
        String cellIndex = cellIndexes.get(fieldKey);
        if (StringUtils.isBlank(cellIndex)) {
            cellIndex = cellIndexes.get(fieldKey + ".number");
        }
        if (StringUtils.isBlank(cellIndex)) {
            cellIndex = cellIndexes.get(fieldKey + "." + Lang.get().toString());
        }
        return cellIndex;
    }

    /**
     * The column title of a template column of the entity, null when unknown.
     */
    protected String getCellName(String cellIndex, String entityNumber) {
        Map<String, String> cellNames = dataValidateParams.getCellNameIndexOfEntities(entityNumber);
        return cellNames == null ? null : cellNames.get(cellIndex);
    }

    /**
     * The main orgs the user may import the entity for: [-2] when all orgs are permitted, [0] when none is. Cached
     * per entity in the container.
     */
    protected List<Long> getPermMainBU(BaseDataContainer baseDataContainer, MainEntityType entityType, String entityNumber) {
        List<Long> permBU = baseDataContainer.getPermBU(entityNumber);
        if (permBU == null) {
            HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityType.getName(),
                    DataValidateServiceHelper.getBizAppId(entityType.getName()));
            if (hasPermOrg.hasAllOrgPerm()) {
                permBU = Collections.singletonList(ALL_ORG);
            } else {
                permBU = hasPermOrg.getHasPermOrgs() == null ? new ArrayList<>() : new ArrayList<>(hasPermOrg.getHasPermOrgs());
                if (permBU.isEmpty()) {
                    // No permitted org: 0 matches no record, and callers read the first element.
                    permBU.add(0L);
                }
            }
            baseDataContainer.setPermBU(entityNumber, permBU);
        }
        return permBU;
    }
}
