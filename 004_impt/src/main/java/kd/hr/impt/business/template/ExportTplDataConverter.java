/*
 * Turns loaded business data objects, and their nested entry collections, into spreadsheet rows
 * for template export, each row being a map from column sequence to a cell map holding "style",
 * "val" and "col". convert walks each data object and formats every configured field through
 * formatValue. It then recurses into child entries with a fresh parameter object that shares the
 * parent's row-index map and the output list, so entry rows can reuse or fill parent cells.
 * filterFillField separately prunes the writer formats against the template's tree entries before
 * export. The shared row-index map and the current index carried in the parameter object tie the
 * recursive calls together.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;

import org.apache.poi.ss.usermodel.CellStyle;

public class ExportTplDataConverter {

	/**
	 * Written only when getHrPersonFieldKey meets a person query key that does not split into
	 * exactly two parts.
	 */
	private static Log log = LogFactory.getLog(ExportTplDataConverter.class);

	/**
	 * 转换查询出的数据
	 * 
	 * @param param
	 * @param tempDatas
	 * @throws ParseException
	 */
	public static void convert(ExportTplDataConvertParam param, List<Map<Integer, Map<String, Object>>> tempDatas)
			throws ParseException {
		// The caller provides the rows to export, the writer format describing columns, and the
		// styles; tempDatas is the shared output list that every recursion level appends to.
		DynamicObject[] datas = param.getDatas();
		ExportDataWriterFormat dataWriterFormat = param.getDataWriterFormat();

		int colSize = dataWriterFormat.getFields().size();
		String mainEntityName = dataWriterFormat.getMainEntityName();

		ExportSheetStyle styles = param.getStyles();
		DynamicObject templateData = param.getTemplateData();
		String tmpltype = param.getTemplateData().getString("tmpltype");

		// Combo value-to-name lookups are cached per field key, so each dropdown property is
		// parsed once for all rows handled by this call.
		Map<String, Map<String, String>> dropdownList = Maps.newHashMapWithExpectedSize(10);

		for (DynamicObject data : datas) {
			DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();

			// Top-level bills (no parent row) offset by the rows already emitted; entry rows
			// offset by 0 and just advance from the index their caller set.
			int newBillStartIndex = 0;
			if (param.getParentRowData() == null) {
				newBillStartIndex = tempDatas.size(); // 新单据起始位
			}

			// 刷新行位数
			param.setCurrentIndex(newBillStartIndex + param.getCurrentIndex() + 1);

			// Reuses a row already registered at this index (an entry's first record shares its
			// parent's row) or starts a new one, copying parent cells when fill-parent is on.
			Map<Integer/* 列号 */, Map<String, Object>> rowData = dealChildOrEntryCopy(param, colSize);

			// A bill without its own main org uses org 0.
			long mainOrgId = 0;
			if (StringUtils.isNotEmpty(param.getMainOrg()) && containsMainOrg(param.getMainOrg(), data)) {
				mainOrgId = (Long) data.getDynamicObject(param.getMainOrg()).getPkValue();
			}

			// The field control rule is resolved per main org and later decides whether a
			// sensitive value may be exported in clear.
			FieldControlRule fieldControlRule = SensitiveFiledUtil.getFieldControlRule(mainOrgId,
					param.getFieldControlRules());

			for (Iterator<Entry<String, Map<String, Object>>> iterator = dataWriterFormat.getFields().entrySet()
					.iterator(); iterator.hasNext();) {
				Entry<String, Map<String, Object>> next = iterator.next();
				Map<String, Object> value = next.getValue();
				Object prop = value.get("Prop");
				String propType = (String) value.get("PropType");
				String inputType = (String) value.get("InputType");
				// Import templates read the base data display format from "imptattr"; other
				// template types read it from "baseDataFormat".
				String baseinfoformat = (String) value
						.get(TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype) ? "imptattr" : "baseDataFormat");
				String key = next.getKey();
				// A multi-base-data column keyed like "field.name" is read from the whole "field"
				// collection; for import templates the suffix also picks the display format, so
				// "field.number" exports numbers.
				if ("MulBasedataProp".equalsIgnoreCase(propType) && key.contains(".")) {
					String[] split = StringUtils.split(key, ".");
					key = split[0];
					if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
						if ("name".equalsIgnoreCase(split[1])) {
							baseinfoformat = "name";
						} else if ("number".equalsIgnoreCase(split[1])) {
							baseinfoformat = "number";
						}
					}
				}
				// For an entry entity, the column whose input type is "id" is read from the row's
				// own "id" property.
				if (dataWriterFormat.isEntryentity() && "id".equalsIgnoreCase(inputType)) {
					// 主键放在了分录实体的第一个字段上，所以这里需要处理下
					key = "id";
				}

				if (prop instanceof IQueryProp) {
					// TODO 接口说明 IQueryProp 相较于人员字段基础资料实际上多了一层
					// xxf7.person.name 或xxf7.person.number
					key = getHrPersonFieldKey(key, prop);
				}

				Map<String, Object> map = null;

				// 处理快速构建模板方式导出的单据，缺少部分字段实际值的情况
				String[] split = key.split("\\.");
				// Only the first key segment is checked against the data type, because quickly
				// built templates can list fields the loaded object lacks; those columns still get
				// an empty cell with text style.
				if (properties.containsKey(split[0])) {
					Object dataObj = data.get(key);

					if ("dropdownList".equalsIgnoreCase(inputType) && !dropdownList.containsKey(key)) {
						dropdownList.put(key, parseDropdownListVal(data, key));
					}

					map = formatValue(mainEntityName, key, dataObj, inputType, (int) value.get("ColumnSeq"), next.getKey(), styles,
							dropdownList.get(key), baseinfoformat, tmpltype);
					// formatValue returns the display string under "val", which may be replaced
					// below by the desensitized text.
					String val = (String) map.get("val");

					// 脱敏
					if (!StringUtils.isBlank(val) && param.getSensitiveArgs() != null) {
						// A non-blank value is passed to desensitization only when sensitive
						// arguments are configured; canExport tells it whether this org's rule
						// lets the field out unmasked.
						boolean canExport = SensitiveFiledUtil.isCanExport(fieldControlRule, key);
						ListField listField = new ListField(key);
						listField.setSrcFieldProp((IDataEntityProperty) value.get("Prop"));
						KeyValue kv = new KeyValue(key, dataObj);

						val = (String) SensitiveFiledUtil.tryDeSensitiveValue(data, kv, listField, val, canExport,
								param.getSensitiveArgs(), dataWriterFormat.getEnityName());
						map.put("val", val);
					}
				} else {
					map = formatValue(mainEntityName, key, null, inputType, (int) value.get("ColumnSeq"), next.getKey(), styles,
							dropdownList.get(key), baseinfoformat, tmpltype);
				}

				// Cells are stored by column sequence, so a reused parent row keeps the parent's
				// columns and gains this level's columns beside them.
				rowData.put((int) value.get("ColumnSeq"), map);
			}

			// 一次遍历单据行数据如果未被行号为key装载到存储列表，需要执行此逻辑
			if (!param.getExistRowDataMap().containsKey(param.getCurrentIndex())) {
				tempDatas.add(rowData);

				param.getExistRowDataMap().put(param.getCurrentIndex(), rowData);
			}

			// Each nested format describes one child entry collection; the recursion receives the
			// parent row so child rows can copy or merge into it.
			for (ExportDataWriterFormat format : dataWriterFormat.getNext()) {
				DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection(format.getEnityName());
				// 需要保存主实体名称，用于字典数据查询
				format.setMainEntityName(mainEntityName);
				// The entry parameter keeps the template data, field control rules, main org and
				// fill flag of the parent, so sensitivity and org handling stay the same at every
				// depth.
				ExportTplDataConvertParam entryParam = new ExportTplDataConvertParam(dynamicObjectCollection.toArray(new DynamicObject[] {}),
						format, styles, templateData, param.getFieldControlRules(), param.getMainOrg(), param.isFillParentDta());
				entryParam.setSensitiveArgs(param.getSensitiveArgs());

				// 刷新行位数
				if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
					// 每条分录数据对象顺序递增，故这里是-1，但最后不需要还原，因为这个对象在栈中属于越深越先被抛出，要么是第一个分录，要么为0执行和原始一样。
					entryParam.setCurrentIndex(param.getCurrentIndex() - 1);
				}

				entryParam.setParentRowData(rowData);
				// Sharing the same row-index map lets deeper levels find and fill rows created by
				// higher levels.
				entryParam.setExistRowDataMap(param.getExistRowDataMap());
				entryParam.setParentBillColSize(param.getParentBillColSize());
				convert(entryParam, tempDatas);
			}
		}
	}

	/**
	 * 筛选出填充字段，与模板一做匹配，过滤掉模板中不存在的字段
	 */
	public static List<ExportDataWriterFormat> filterFillField( // 关联填充处理
			List<ExportDataWriterFormat> dataWriterFormats, DynamicObject templateData) {
		DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");

		// Template tree rows are grouped by their child entity; within each group the row with pid
		// 0 names the entity and the other rows list its fields.
		Map<String, List<DynamicObject>> rowsByChildEntity = templateEntry.stream()
				.collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));

		String entityNumber = "";
		Map<String, Map<String, Object>> needFillFields = Maps.newHashMapWithExpectedSize(rowsByChildEntity.size());
		for (Iterator<Entry<String, List<DynamicObject>>> iterator = rowsByChildEntity.entrySet()
				.iterator(); iterator.hasNext();) {
			Entry<String, List<DynamicObject>> next = iterator.next();
			Map<String, Object> fields = Maps.newHashMapWithExpectedSize(next.getValue().size());
			for (DynamicObject row : next.getValue()) {
				String attr = row.getString("fieldnumber");
				// A non-root tree row counts as a fill field only when it is flagged both for
				// import and for conditional data fetching; field values are just presence
				// markers.
				if (row.get("pid") != null && row.getLong("pid") != 0 && row.getBoolean("isimport")
						&& row.getBoolean("iscondgetdata")) {
					fields.put(attr, null);
				} else if (row.get("pid") != null && row.getLong("pid") == 0) {
					entityNumber = attr;
					needFillFields.put(entityNumber, fields);
				}
			}
		}

		for (ExportDataWriterFormat format : dataWriterFormats) {

			// needFields is looked up by the format's entity name, i.e. the root field number
			// found above.
			Map<String, Object> needFields = needFillFields.get(format.getEnityName());

			Iterator<Entry<String, Map<String, Object>>> fieldIterator = format.getFields().entrySet().iterator();
			while (fieldIterator.hasNext()) {
				Entry<String, Map<String, Object>> next = fieldIterator.next();
				// An entity with no fill fields loses all its columns and nested formats, so
				// nothing of it is exported.
				if (needFields.size() == 0) {
					format.getFields().clear();
					format.getNext().clear();
					break;
				}

				// Fields absent from the template are removed only in two cases: a dotted
				// multilang key whose base field is absent, or a largetext "_tag" storage key
				// whose base field is absent; other absent keys stay.
				if (!needFields.containsKey(next.getKey())) {
					// xxf7.number的情况还得看下xxf7
					boolean canRemove = false;
					String type = (String) next.getValue().get("InputType");
					if ("multilang".equalsIgnoreCase(type)) { // 多语字段的数据
						String[] split = next.getKey().split("\\.");
						if (split.length > 1 && !needFields.containsKey(split[0])) {
							canRemove = true;
						}
					} else if ("largetext".equalsIgnoreCase(type) && next.getKey().endsWith("_tag")) {
						// 富文本存储字段
						String prop = StringUtils.substringBeforeLast(next.getKey(), "_tag");
						if (!needFields.containsKey(prop)) {
							canRemove = true;
						}
					}

					if (canRemove) {
						fieldIterator.remove();
					}
				}
			}
			// Nested formats are filtered against the same field set as their top-level entity.
			filterNextFillField(format.getNext(), needFields);
		}

		return dataWriterFormats;
	}

	/**
	 * 解析下拉列表的值，以value为key、name为值存储在map，用于后续取name值
	 * 
	 * @param data
	 * @param fieldKey
	 * @return
	 */
	private static Map<String, String> parseDropdownListVal(DynamicObject data, String fieldKey) {
		// The field is assumed to be a combo property; the map goes from stored value to item
		// name, used when formatting comma-separated combo values.
		ComboProp comboProp = (ComboProp) data.getDynamicObjectType().getProperty(fieldKey);
		Map<String, String> map = Maps.newHashMapWithExpectedSize(comboProp.getComboItems().size());
		for (ValueMapItem item : comboProp.getComboItems()) {
			map.put(item.getValue(), item.getName().toString());
		}
		return map;
	}

	@ExcludeFromJacocoGeneratedReport
	private static void filterNextFillField(List<ExportDataWriterFormat> nextFormats, Map<String, Object> needFields) {
		for (ExportDataWriterFormat format : nextFormats) {
			Iterator<Entry<String, Map<String, Object>>> fieldIterator = format.getFields().entrySet().iterator();
			while (fieldIterator.hasNext()) {
				Entry<String, Map<String, Object>> next = fieldIterator.next();
				// A key such as "xxf7.number" survives when either the full key or its first
				// segment "xxf7" is a fill field; otherwise the column is dropped, and the same
				// check runs for every deeper level.
				if (!needFields.containsKey(next.getKey())) {
					// 字段对照是字段自己时，处理默认指向number的情况，例如xxf7.number
					String[] split = next.getKey().split("\\.");
					if (split.length > 0 && !needFields.containsKey(split[0])) {
						fieldIterator.remove();
					}
				}
			}
			filterNextFillField(format.getNext(), needFields);
		}
	}

	/**
	 * 格式化值
	 * 
	 * @param mainEntityName
	 * @param fieldName
	 * @param dataObj
	 * @param inputType
	 * @param styles
	 * @param dropdownList
	 * @param tmpltype
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> formatValue(String mainEntityName, String fieldName, Object dataObj, String inputType,
			int col, String key, ExportSheetStyle styles, Map<String, String> dropdownList, String baseinfoformat, String tmpltype)
			throws ParseException {
		String val = "";
		// Style lookups use only the part before the first dot, so "org.name" gets the style of
		// "org".
		int index = fieldName.indexOf(".");
		if (index > 0) {
			fieldName = fieldName.substring(0, index);
		}
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
		CellStyle style = styles.getContentTextStyle(mainEntityName, fieldName);
		if (dataObj == null) {
			val = "";
		} else if (dataObj instanceof Boolean) {// 是否类字段
			val = Boolean.TRUE.equals(dataObj) ? ResManager.loadKDString("是", "ExportWriterBuilder_13", "hrmp-hies-import")
					: ResManager.loadKDString("否", "ExportWriterBuilder_14", "hrmp-hies-import");
		} else if (dataObj instanceof Integer || dataObj instanceof Long) {
			if ("time".equals(inputType)) {
				style = styles.getContentDateStyle(mainEntityName, fieldName);
				// An integer "time" value is seconds since midnight; it is rendered as HH:mm:ss,
				// parsed back and reformatted with the date style's format string, e.g. 3725
				// becomes 01:02:05 before reformatting.
				val = formatTimeStr((int) dataObj);
				if (StringUtils.isNotEmpty(val)) {
					val = HRDateTimeUtils.format(new SimpleDateFormat("HH:mm:ss").parse(formatTimeStr((int) dataObj)),
							style.getDataFormatString());
				}
			} else {
				String numberText = String.valueOf(dataObj);
				// A zero integer or long is exported as an empty cell rather than "0".
				if (!"0".equals(numberText)) {
					val = numberText;
				}
			}
		} else if (dataObj instanceof BigDecimal) {
			BigDecimal dataval = (BigDecimal) dataObj;
			// "0E-10" is the string of a zero BigDecimal with scale 10, so such zero amounts
			// export as empty; other values use plain notation without exponent.
			if (!"0E-10".equalsIgnoreCase(dataval.toString())) {
				val = dataval.toPlainString();
			}
		} else if (dataObj instanceof Timestamp) {
			long timestamp = ((Timestamp) dataObj).getTime();
			// Timestamps are formatted only for "date" and "datetime" input types, each with its
			// own style; any other input type leaves the cell empty.
			if ("date".equals(inputType)) {
				style = styles.getContentDateStyle(mainEntityName, fieldName);
				val = HRDateTimeUtils.format(new Date(timestamp), style.getDataFormatString());
			} else if ("datetime".equals(inputType)) {
				style = styles.getContentDatetimeStyle(mainEntityName, fieldName);
				val = HRDateTimeUtils.format(new Date(timestamp), style.getDataFormatString());
			}
		} else if (dataObj instanceof Date) {
			style = styles.getContentDateStyle(mainEntityName, fieldName);
			val = HRDateTimeUtils.format((Date) dataObj, style.getDataFormatString());
		} else if (dataObj instanceof DynamicObject) {
			DynamicObject dy = (DynamicObject) dataObj;
			// A single base data object is rendered only for the "basedata" input type; otherwise
			// the cell stays empty.
			if ("basedata".equals(inputType)) {
				val = assembleBasedataDisplayName(dy, baseinfoformat);

			}
		} else if (dataObj instanceof MulBasedataDynamicObjectCollection) {
			MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) dataObj;
			List<String> displayValues = new ArrayList<>(dynamicObjects.size());
			for (DynamicObject dy : dynamicObjects) {
				// Each element of a multi-base-data collection is a link row; its property at
				// index 1 holds the referenced base data object that gets displayed.
				DynamicObject dynamicObject = (DynamicObject) dy.get(1);
				if (TemplateTypeEnum.IMPT.getCode().equalsIgnoreCase(tmpltype)) {
					displayValues.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat));
				} else {
					String[] split = StringUtils.split(key, ".");
					// With no display format and a dotted key, the sub-field after the dot is read
					// from each referenced object and formatted recursively; the two person query
					// entities redirect name and number to "person.name" and "person.number".
					if (StringUtils.isEmpty(baseinfoformat) && split.length > 1) {
						String datakey = null;
						String entityId = dynamicObject.getDataEntityType().getName();
						if ("hrpi_depempf7query".equalsIgnoreCase(entityId)
								|| "hrpi_employeef7query".equalsIgnoreCase(entityId)) {
							if ("name".equalsIgnoreCase(split[1])) {
								datakey = "person.name";
							} else if ("number".equalsIgnoreCase(split[1])) {
								datakey = "person.number";
							}
						} else {
							datakey = split[1];
						}
						Object subFieldValue = dynamicObject.get(datakey);
						Map<String, Object> result = formatValue(mainEntityName, fieldName, subFieldValue, inputType, col, key,
								styles, dropdownList, baseinfoformat, tmpltype);
						displayValues.add((String) result.get("val"));
						// The cell style is taken from the recursive result, so the last element's
						// style applies to the whole joined cell.
						style = (CellStyle) result.get("style");
					} else {
						displayValues.add(assembleBasedataDisplayName(dynamicObject, baseinfoformat));
					}
				}
			}
			// Multiple values are joined with commas, e.g. names "A" and "B" give "A,B".
			val = String.join(",", displayValues);
		} else if (dataObj instanceof String) {
			final String stringValue = (String) dataObj;
			if ("dropdownList".equalsIgnoreCase(inputType)) {
				// Multi-select combo values are stored comma-separated; each is mapped to its item
				// name, and values with no non-blank name are dropped.
				String[] split = stringValue.split(",");
				List<String> buildList = new ArrayList<>(split.length);
				for (String comboValue : split) {
					String comboName = dropdownList.get(comboValue);
					if (StringUtils.isNotBlank(comboName)) {
						buildList.add(comboName);
					}
				}
				val = String.join(",", buildList);
			} else if ("largetext".equalsIgnoreCase(inputType)) { // 导出为富文本时，设置复合样式
				// Rich text columns use the style of the base field without the "_tag" suffix.
				style = styles.getContentTextStyle(mainEntityName, fieldName.replace("_tag", ""));
				val = dataObj.toString();
			} else {
				val = dataObj.toString();
			}

		} else {
			val = dataObj.toString();
		}

		map.put("style", style);
		map.put("val", val);
		// The map carries the style to apply, the display text and the column sequence for the
		// writer.
		map.put("col", col);// col 即 columseq
		return map;
	}

	private static String assembleBasedataDisplayName(DynamicObject dy, String baseinfoformat) {
		String displayText = "";

		String nameField = null;
		String numberField = null;
		String entityId = dy.getDataEntityType().getName();
		// For the employee and department-employee query entities, name and number are read
		// through the nested "person" object; other entities take their name and number field
		// paths from MethodUtil.getBdMainProp.
		if ("hrpi_depempf7query".equalsIgnoreCase(entityId) || "hrpi_employeef7query".equalsIgnoreCase(entityId)) {
			if ("name".equalsIgnoreCase(baseinfoformat)) {
				nameField = "person.name";
			} else if ("number".equalsIgnoreCase(baseinfoformat)) {
				numberField = "person.number";
			} else if ("number_name".equalsIgnoreCase(baseinfoformat)) { // 编号##名称
				nameField = "person.name";
				numberField = "person.number";
			}
		} else {
			Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
			nameField = (String) bdMainProp.get("name");
			numberField = (String) bdMainProp.get("number");
		}

		// "number_name" joins number and name with "##", e.g. "E001##Alice"; any other format
		// leaves the text empty.
		switch (baseinfoformat) {
			case "name":
				displayText = dy.getString(nameField);
				break;
			case "number":
				displayText = dy.getString(numberField);
				break;
			case "number_name":
				displayText = dy.getString(numberField) + "##" + dy.getString(nameField);
				break;
		}
		return displayText;
	}

	/**
	 * 将int类型的秒数转成HH:mm:ss格式
	 * 
	 * @param time
	 * @return
	 */
	private static String formatTimeStr(int time) {
		// Negative seconds give null, which the caller's isNotEmpty check skips.
		if (time < 0) {
			return null;
		}
		int second = time % 60;
		int minute = (time /= 60) % 60;
		// Hours wrap at 24, so 90000 seconds (25 hours) yields "01:00:00".
		int hour = (time /= 60) % 24;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	private static boolean containsMainOrg(String mainOrg, DynamicObject row) {
		IDataEntityType dataEntityType = row.getDataEntityType();
		// True only when the object's type declares the main org property and the value is set, so
		// the caller can read its primary key.
		return dataEntityType.getProperties().containsKey(mainOrg) && row.getDynamicObject(mainOrg) != null;
	}

	/**
	 * 复用主单行数据
	 * 
	 * @param param
	 * @param colSize
	 */
	private static Map<Integer, Map<String, Object>> dealChildOrEntryCopy(ExportTplDataConvertParam param, int colSize) {
		Map<Integer, Map<String, Object>> rowData = null;

		Map<Integer, Map<String, Object>> mainEntityRow = param.getExistRowDataMap()
				.get(param.getCurrentIndex());

		// A row already registered at the current index is returned and filled further instead of
		// creating a second row.
		if (mainEntityRow != null) {
			rowData = mainEntityRow;
		} else {
			rowData = Maps.newHashMapWithExpectedSize(colSize);
		}

		// 是否需要关联填充上级分录/主数据
		if (param.isFillParentDta() && param.getParentRowData() != null) {
			Iterator<Entry<Integer, Map<String, Object>>> iterator = param.getParentRowData().entrySet().iterator();
			int index = 0;
			while (iterator.hasNext()) {
				Entry<Integer, Map<String, Object>> next = iterator.next();
				// Only the first getParentBillColSize entries, in the parent map's iteration
				// order, are copied into the child row.
				if (index < param.getParentBillColSize()) {
					rowData.put(next.getKey(), next.getValue());
				}
				index++;
			}

		}

		return rowData;
	}

	@ExcludeFromJacocoGeneratedReport
	private static String getHrPersonFieldKey(String key, Object prop) {
		String baseEntityId = ((IQueryProp) prop).getBaseEntityId();
		// 处理人员@基础资料字段key值带“.person”问题
		if ("hrpi_depempf7query".equalsIgnoreCase(baseEntityId) || "hrpi_employeef7query".equalsIgnoreCase(baseEntityId)) {
			String[] split = key.split("\\.");
			// Keys that do not split into exactly two parts are logged and returned unchanged.
			if (split.length != 2) {
				log.error("getHrPersonFieldKey_key=" + key);
				return key;
			}
			if ("name".equalsIgnoreCase(split[1])) {
				key = split[0] + ".person.name";
			} else if ("number".equalsIgnoreCase(split[1])) {
				key = split[0] + ".person.number";
			}
		}
		return key;
	}
}
