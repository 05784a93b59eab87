/*
 * Gives entry-import validators a way to turn a base-data field into a lookup condition and to
 * find the spreadsheet cell column, and its header, that a field came from. The field key and
 * base-data format lead, through getFieldKey and getPutWhereKey, to the property path and the
 * query value. getCellIndex and getCellName resolve field keys against the two maps held in the
 * parameters object. That object must be set through setCustomParams before either lookup runs,
 * and validate itself does no work.
 */
package kd.hrmp.hies.entry.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

import org.apache.commons.lang3.StringUtils;

class InnerEntryValidateHandler extends AbstractEntryValidateHandler{
	private static final Log LOGGER =  LogFactory.getLog(InnerEntryValidateHandler.class);
	/**
	 * Holds the maps getCellIndex and getCellName read; until setCustomParams is called it is null
	 * and both lookups throw on dereference.
	 */
	private EntryDataValidateParams customParams;

	public void setCustomParams(EntryDataValidateParams customParams) {
		this.customParams = customParams;
	}

	public EntryDataValidateParams getDataValidateParams() {
		return customParams;
	}

	//设置执行顺序
	@Override
	public ValidatorOrderEnum setValidatorRole() {
		return ValidatorOrderEnum.DEFAULT;
	}

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
	}

	/**
	 *  提取基础资料字段的编码、名称等值，生成查询条件
	 * @return
	 */
	protected Object getPutWhereKey(DynamicObject dynamicObject, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
		// The number and name are read under customKey followed by the real property names (see
		// ImportServiceHelper.getBdValueJson).
		return getPutWhereKey(ImportServiceHelper.getBdValueJson(dynamicObject, customKey, baseDataFormat, bdFieldMainPropName),
			baseDataFormat, bdFieldMainPropName);
	}

	/**
	 * Reads the value from an already built JSON object, so a caller that has one skips reading
	 * the DynamicObject again.
	 */
	protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
		return ImportServiceHelper.getPutWhereKey(valueJson, baseDataFormat, bdFieldMainPropName);
	}

	/**
	 * Leaves the key as is for the "number_name" format, in any letter case; otherwise it appends
	 * the main property, e.g. "dept" with format "number" mapped to "number" gives "dept.number",
	 * and a PKFieldProp mapping gives "dept.id".
	 */
	protected String getFieldKey(String fieldKey,String baseDataFormat,Map<String, Object> bdFieldMainPropName) {
		if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
			Object mainProp = bdFieldMainPropName.get(baseDataFormat);
			String propertyKey;
			if (mainProp instanceof PKFieldProp) {
				propertyKey = "id";
			} else {
				propertyKey = (String) mainProp;
			}
			fieldKey = fieldKey.concat(".").concat(propertyKey);
		}
		return fieldKey;
	}

	/**
	 * Falls back when the plain key has no index: first "key.number", and only when that is absent
	 * "key.<current language>", e.g. "dept" then "dept.number" then a language-suffixed key such
	 * as "dept.zh_CN".
	 */
	protected String getCellIndex(String fieldKey) {
		Map<String, String> cellIndexOfEntities = getDataValidateParams().getCellIndexOfEntities();
		String cellIndex = cellIndexOfEntities.get(fieldKey);
		try {
			if (StringUtils.isBlank(cellIndex)) {
				fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat("number")) == null ?
						fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat("number");
				cellIndex = cellIndexOfEntities.get(fieldKey);
			}
		} catch (NullPointerException exception) {
			LOGGER.info("AbstractEntryValidateHandler.getCellIndex(),fieldKey:{},cellIndexOfEntities:{}", fieldKey, cellIndexOfEntities);
		}

		// A null or empty index is logged as an error but still returned, so callers must handle
		// it.
		if (StringUtils.isEmpty(cellIndex)) {
			LOGGER.error("getCellIndex方法返回null值。fieldKey=" + fieldKey);
		}
		return cellIndex;

	}

	/**
	 * Maps a cell index, not a field key, to its header name; pass it the result of getCellIndex.
	 */
	protected String getCellName(String fieldCellIndex) {
		Map<String, String> cellNameIndexOfEntities = getDataValidateParams().getCellNameIndexOfEntities();
		return cellNameIndexOfEntities.get(fieldCellIndex);
	}
}
