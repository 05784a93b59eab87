/*
 * Matches imported bill rows against records already in the database to decide whether each row
 * creates, updates or deletes data, and offers metadata, permission and query helpers for the
 * import. analysisComposeDataNewOrUpdate splits each bill's JSON into one ImportBillData per
 * entity key and per entry row, runs analysisSimpleDataNewOrUpdate on each entity's list, then
 * writes the resulting op types and ids back onto the bill JSON they came from.
 * analysisSimpleDataNewOrUpdate builds a unique-value string and an equality filter per row, loads
 * candidates through smartLoadDynamicObjectArray between the beforeLoadEntity and afterLoadEntity
 * plugin events, and sorts rows into the matched, unmatched and database-duplicate sets that the
 * caller passes in and reads afterwards. The other static methods build default filters, read
 * entity metadata, look up countries and permitted orgs, and format base data values.
 */
package kd.hr.impt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public class ImportServiceHelper {
	private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);

	/**
	 * Results are written in place: each bill gets opType and pkId, its main-entity JSON gets
	 * "id", and each entry row gets "$opType" and "id". The returned map holds loaded records by
	 * id and stays empty in serial mode. Rows whose unique values match nothing go into
	 * noAdaptBilldatas, and rows matching a second loaded record go into dbRepeatBilldatas. Both
	 * sets receive the split per-entity items, not the bills passed in.
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList,
		Map<String, Map<String, DynamicObject>> tplFieldConfig,
		Map<String, List<String>> uniqueKeyFieldsMap, Set<ImportBillData> noAdaptBilldatas,
		Set<ImportBillData> dbRepeatBilldatas, boolean serialModel, ImportStart importStart) {
		Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
		//先建立属性名和数据的对应关系
		Map<String, List<ImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
		//同组的id，表示多个表体的数据，需要为它们加一个id对应原表体id，这样才能得到同组的有效数据
		for (int i = 0; i < billDataList.size(); i++) {
			ImportBillData billData = billDataList.get(i);
			// The group id is put before the loop below so that splitImportBillData can copy it
			// into every item, and the loop skips it so it is never treated as an entity key.
			billData.getData().put("$groupId", UUID.randomUUID().toString());
			for (Map.Entry<String, Object> next : billData.getData().entrySet()) {
				if (next.getKey().equalsIgnoreCase("$groupId")) {
					continue;
				}
				//根据实体获取数据
				List<ImportBillData> entityChildren = groupMap.get(next.getKey());
				// Lists are keyed by entity key across all bills, so one analysis call later
				// covers every bill's rows for that entity.
				if (CollectionUtils.isEmpty(entityChildren)) {
					entityChildren = new ArrayList<>(billDataList.size());
					groupMap.put(next.getKey(), entityChildren);
				}
				//要考虑值类型，既有JSONObject，也有JSONArray，所以需要复制一份数据
				List<ImportBillData> childBillDatas = splitImportBillData(billData, next.getKey());
				entityChildren.addAll(childBillDatas);
			}
		}
		Map<String, List<ImportBillData>> groupIdMap = Maps.newHashMapWithExpectedSize(billDataList.size());
		//按照实体id分组去解析，并按groupId归集拆分后的数据
		for (Map.Entry<String, List<ImportBillData>> next : groupMap.entrySet()) {
			// The call sets opType and pkId on the split items in place; the regrouping below then
			// carries those values back to each bill through the shared $groupId.
			Map<Object, DynamicObject> entityExistsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(
				next.getValue(), tplFieldConfig, uniqueKeyFieldsMap, noAdaptBilldatas, dbRepeatBilldatas,
				serialModel, importStart);
			for (ImportBillData bd : next.getValue()) {
				// All items split from one bill land in one list, whichever entity they belong to.
				List<ImportBillData> groupChildren = groupIdMap.get(bd.getData().get("$groupId"));
				if (groupChildren == null) {
					groupChildren = new LinkedList<>();
					groupIdMap.put((String)bd.getData().get("$groupId"), groupChildren);
				}
				groupChildren.add(bd);
			}
			// An entity key holding only empty arrays gives an empty list, for which the simple analysis returns null.
			if (entityExistsDysMap != null) {
				existsDysMap.putAll(entityExistsDysMap);
			}
		}
		//把同一组的数据复制给billdatalist
		//为主表及对应的分录数据设置好id和操作类型
		billDataList.forEach(data -> {
			// The item whose entity equals the bill's main entity supplies the bill's own op type
			// and id. Every other item came from an entry array and is matched to its row by
			// $itemId. For example, a bill with two rows under one entry key has three items in
			// its group: one main item and two entry items.
			List<ImportBillData> childList = groupIdMap.get(data.getData().get("$groupId"));
			childList.forEach(item -> {
				if (item.getMainEntityId().equalsIgnoreCase(data.getMainEntityId())) {
					data.setOpType(item.getOpType());
					data.setPkId(item.getPkId());
					//设置好id，新增时id
					data.getData().getJSONObject(data.getMainEntityId()).put("id", item.getPkId());
				} else {
					// The rows in this array are the same JSONObjects that were wrapped into the
					// split items, so they still carry the $itemId written during splitting.
					// Removing it here leaves only $opType and id as added keys.
					JSONArray jsonArray = data.getData().getJSONArray(item.getMainEntityId());
					//根据项id去匹配对应的子表数据
					Iterator<Object> entryRowIterator = jsonArray.stream().iterator();
					while (entryRowIterator.hasNext()) {
						JSONObject entryRow = (JSONObject)entryRowIterator.next();
						if (item.getData().getString("$itemId").equals(entryRow.getString("$itemId"))) {
							entryRow.put("$opType", item.getOpType());
							entryRow.put("id", item.getPkId());
							entryRow.remove("$itemId");
						}
					}
				}
			});
			//此时可以删除groupid
			data.getData().remove("$groupId");
		});
		return existsDysMap;
	}
	/**
	 * 原分析数据函数，加几个变量，用于存储以便new的单据数据和数据库里已经存在重复记录的update里的数据
	 *
	 * @param billDataList    要解析的billdatalist
	 * @param tplFieldConfig  配置信息，明细+编辑中的配置信息
	 * @param uniqueKeyFieldsMap
	 * @param noAdaptBilldatas
	 */
	public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList,
		Map<String, Map<String, DynamicObject>> tplFieldConfig, Map<String, List<String>> uniqueKeyFieldsMap,
		Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, boolean serialModel,
		ImportStart importStart) {
		// An empty or null list returns null rather than an empty map, which the compose method
		// checks before merging.
		if (billDataList == null || billDataList.size() == 0) {
			return null;
		}
		// The first row's op type sets delete mode for the whole list. In delete mode every
		// matched or unmatched row becomes "delete"; otherwise matched rows become "update" and
		// unmatched rows "new".
		boolean isDeleteOpType = "delete".equals(billDataList.get(0).getOpType());
		//要存入的数据，用来去重，
		Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
		//按照实体id分组去解析
		Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(Collectors.groupingBy(
			ImportBillData::getMainEntityId));
		sheetGroupDataList.forEach((entityId, sheetDataList) -> {
			//根据实体id拿到实体元数据
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
			//存储分录属性,用于后面id是否在主表已存在
			List<String> entryList =
				mainEntityType.getAllEntities().entrySet().stream().filter(entry -> entry.getValue() instanceof EntryType)
					.map(Map.Entry::getKey).collect(Collectors.toList());
			//唯一值val和返回对象的关键值对
			Map<String, ImportBillData> uniqueValMap = Maps.newHashMapWithExpectedSize(billDataList.size());
			//动态生成where和uniqueVal的规则
			List<String> uniqueKeyBuilder = Lists.newArrayListWithExpectedSize(billDataList.size());
			//qFilter
			List<QFilter> qFilterList = Lists.newArrayListWithCapacity(sheetDataList.size());
			sheetDataList.forEach(rowData -> {
				QFilter tempQFilter = null;
				JSONObject rowDataJson = rowData.getData().getJSONObject(entityId);
				StringBuilder uniqueValBuilder = new StringBuilder();
				List<String> uniqueKeyFields = uniqueKeyFieldsMap.get(entityId);
				// The key list is built once, on the first row, and then reused for every row and
				// every loaded record of this entity. Its order fixes the order in which values
				// are concatenated.
				if (uniqueKeyBuilder.size() == 0) {
					uniqueKeyFields.forEach(key -> {
						DynamicProperty property = mainEntityType.getProperty(key);
						if (property instanceof BasedataProp) {
							//基础资料，进一步解析
							DynamicObject fieldDy = tplFieldConfig.get(entityId).get(key);
							// A base data key expands into one or two dotted keys, chosen by the
							// field's imptattr setting (see addBasedataPropAttrs).
							addBasedataPropAttrs(property, fieldDy.getString("imptattr"), uniqueKeyBuilder, key);
						} else {//普通字段
							uniqueKeyBuilder.add(key);
						}
					});
				}
				// Worked example: keys "number" and "org.number" with row values E01 and D1 give
				// the filter number = E01 and org.number = D1, and the unique string "E01D1".
				for (String key : uniqueKeyBuilder) {
					DynamicProperty property = mainEntityType.getProperty((MethodUtil.getLevelOneKey(key)));
					Object objectValue;
					// Multilanguage text is read from the sub-key for the current language, as
					// key.<language>.
					if (mainEntityType.getProperty(key) instanceof MuliLangTextProp) {
						objectValue = getObjectValue(rowDataJson, key.concat(".").concat(Lang.get().toString()));
					} else {
						objectValue = getObjectValue(rowDataJson, key);
					}
					//处理自定义字段名和员工档案字段名不一致
					String queryKey = key;
					// For IQueryProp fields, the filter uses the person query field mapped from
					// the key's last segment, not the key itself. The loop over loaded records
					// applies the same mapping, so both sides read the same field.
					if (property instanceof IQueryProp) {
						//需要用到基础资料主属性得实体id去取属性
						String baseEntityId = ((IBasedataField)property).getComplexType().getName();
						//做员工主属性字段名为档案属性字段名映射
						Map<String, Object> queryField = MethodUtil.getHRPersonQueryField(baseEntityId, property.getName());
						queryKey = (String)queryField.get(MethodUtil.getLastKey(key));
					}
					if (tempQFilter == null) {
						tempQFilter = new QFilter(queryKey, "=", objectValue);
					} else {
						tempQFilter.and(new QFilter(queryKey, "=", objectValue));
					}
					uniqueValBuilder.append(objectValue);
				}
				// One filter per row, in row order. This list goes to the plugins and then to the
				// loader.
				qFilterList.add(tempQFilter);
				// Only the first row for each unique string is kept. A later row with the same
				// values is therefore neither matched nor put into noAdaptBilldatas by this
				// method.
				if (!uniqueValMap.containsKey(uniqueValBuilder.toString())) {
					uniqueValMap.put(uniqueValBuilder.toString(), rowData);
				}
			});
			List<QFilter> commonFilters = new LinkedList<>();
			// History-model entities are compared only against their current versions.
			if (ImportServiceHelper.hasHis(entityId)) {
				commonFilters.add(new QFilter("iscurrentversion", "=", "1"));
			}
			BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(importStart.getImportContext());
			args.setBillDatas(sheetDataList);
			args.setqFilters(qFilterList);
			args.setCommonFilters(commonFilters);
			// Plugins may replace the row or common filters, so the load below reads them back
			// from args after the event.
			HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity", args);
			List<DynamicObject[]> listDys = smartLoadDynamicObjectArray(entityId, args.getqFilters(), args.getCommonFilters());
			AfterLoadEntityEventArgs afterArgs = new AfterLoadEntityEventArgs(importStart.getImportContext());
			afterArgs.setBillDatas(sheetDataList);
			afterArgs.setListDys(listDys);
			HRImpPluginEngine.fireImptPluginEvent(importStart, "afterLoadEntity", afterArgs);
			//解析dy数据
			Set<String> existsUniqueVal = Sets.newHashSetWithExpectedSize(1000);
			// The loaded arrays come from afterArgs because afterLoadEntity plugins may replace them.
			afterArgs.getListDys().forEach(arrays -> {
				for (DynamicObject dy : arrays) {
					StringBuilder uniqueValBuilderDy = new StringBuilder();
					uniqueKeyBuilder.forEach(key -> {
						DynamicProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
						//处理自定义字段名和员工档案字段名不一致
						String queryKey = key;
						if (property instanceof IQueryProp) {
							//需要用到基础资料主属性得实体id去取属性
							String baseEntityId = ((IBasedataField)property).getComplexType().getName();
							//做员工主属性字段名为档案属性字段名映射
							Map<String, Object> queryField =
								MethodUtil.getHRPersonQueryField(baseEntityId, property.getName());
							queryKey = (String)queryField.get(MethodUtil.getLastKey(key));
						}
						// The loaded record's value must print exactly like the imported value, or
						// the two strings will not match.
						uniqueValBuilderDy.append(dy.getString(queryKey));
					});
					// If two loaded records both give "E01D1", the first sets pkId and goes
					// through the entry check. The second finds the string in existsUniqueVal,
					// adds the row to dbRepeatBilldatas and overwrites pkId with its own id.
					ImportBillData importBillData = uniqueValMap.get(uniqueValBuilderDy.toString());
					//如果在导入的excel中没有找到对应的这条数据，说明这条数据不需要更新即可
					if (importBillData != null) {
						importBillData.setPkId(dy.getLong("id"));
						//如果已经存在,则此条数据进入repeat错误中
						if (existsUniqueVal.contains(uniqueValBuilderDy.toString())) {
							dbRepeatBilldatas.add(importBillData);
						} else if (entryList.size() > 0) {
							//校验分录主id
							ImportServiceHelper.checkEntryIdExists(importStart, entityId, entryList, dy,
								importBillData);
						}
						if (isDeleteOpType) {
							importBillData.setOpType("delete");
						} else {
							importBillData.setOpType("update");
						}
						existsUniqueVal.add(uniqueValBuilderDy.toString());
						//非串行模式才缓存已存在的数据
						if (!serialModel) {
							existsDysMap.put(dy.get("id"), dy);
						}
					}
				}
			});
			//过滤出未找不到的数据，未找到的数据其唯一值键不会作为key在existsUniqueVal里
			uniqueValMap.forEach((key, value) -> {
				if (!existsUniqueVal.contains(key)) {
					if (isDeleteOpType) {
						value.setOpType("delete");
					} else {
						value.setOpType("new");
					}
					noAdaptBilldatas.add(value);
				}
			});
		});
		return existsDysMap;
	}

	/**
	 * 校验分录主id
	 */
	private static void checkEntryIdExists(ImportStart importStart, String entityId, List<String> entryList,
		DynamicObject dy, ImportBillData importBillData) {
		// For each entry key present in the row's JSON, every imported entry row must carry an
		// <entryKey>_id equal to the id of one of the loaded record's entry rows; otherwise row
		// error 20 is logged at the row's $excelIndex. A row without an id passes only when the op
		// type is updateandnew. If the loaded collection is empty, every row with an id is
		// reported. A missing id with entries present fails on longValue() and is reported from
		// the catch block.
		entryList.stream()
			.filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
			.forEach(entryKey -> {
				DynamicObjectCollection entryCollection = dy.getDynamicObjectCollection(entryKey);
				JSONArray jsonArray = importBillData.getData().getJSONObject(entityId).getJSONArray(entryKey);
				if (jsonArray != null) {
					jsonArray.forEach(jsonOb -> {
						try {
							Long entryId = ((JSONObject)jsonOb).getLong(entryKey + "_id");
							if (entryId == null && importBillData.getOpType().equals("updateandnew")) {
								return;
							}
							if (!(entryCollection.size() == 0 || entryCollection.stream()
								.noneMatch(entryDy -> entryDy.getLong("id") == entryId.longValue()))) {
								return;
							}
							DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(),
								importBillData.getSheetName(), ((JSONObject)jsonOb).getIntValue("$excelIndex"),
								((JSONObject)jsonOb).getIntValue("$excelIndex"),
								((JSONObject)jsonOb).getIntValue("$excelIndex"));
						} catch (Exception exception) {
							LOGGER.info("ImportServiceHelper.checkEntryIdExists(),error:{}", exception.getMessage());
							DataValidateServiceHelper.writeRowErrorLog(20,
								importStart.getImportContext().getImportLog(), importBillData.getSheetName(),
								((JSONObject)jsonOb).getIntValue("$excelIndex"),
								((JSONObject)jsonOb).getIntValue("$excelIndex"),
								((JSONObject)jsonOb).getIntValue("$excelIndex"));
						}
					});
				}
			});
	}

	/**
	 * 将复合数据分割为单一实体的list，
	 *
	 * @param data
	 * @param entityId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	private static List<ImportBillData> splitImportBillData(ImportBillData data, String entityId) {
		// Values are shared, not copied: the main JSONObject and each entry row go into the new
		// items as they are. Entry rows also get $itemId written onto the row in the bill's own
		// array, which is what lets the compose method find them again.
		Object groupId = data.getData().get("$groupId");
		//用于存储拆分后的数据
		List<ImportBillData> list = new LinkedList<>();
		Object sourceobj = data.getData().get(entityId);
		if (sourceobj instanceof JSONObject) {
			ImportBillData newbill = createNewImportBillData(data, entityId);
			JSONObject newobj = new JSONObject();
			newobj.put(entityId, sourceobj);
			newobj.put("$groupId", groupId);
			newbill.setData(newobj);
			list.add(newbill);
		} else if (sourceobj instanceof JSONArray) {
			// For example, an entry array of three rows yields three items that share one $groupId
			// and each have their own $itemId.
			JSONArray sourceRows = (JSONArray)sourceobj;
			for (Object sourceRow : sourceRows) {
				JSONObject next = (JSONObject)sourceRow;
				//表体数据给予对应的子表体id，用来最后和主数据匹配
				next.put("$itemId", UUID.randomUUID().toString());
				ImportBillData newbill = createNewImportBillData(data, entityId);
				JSONObject newobj = new JSONObject();
				newobj.put(entityId, next);
				//相同的groupid
				newobj.put("$groupId", groupId);
				//子item的数据用来匹配groupid
				newobj.put("$itemId", next.get("$itemId"));
				newbill.setData(newobj);
				list.add(newbill);
			}
		}
		return list;
	}

	/**
	 * 创建一个新的数据
	 *
	 * @param data
	 * @param entityId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	private static ImportBillData createNewImportBillData(ImportBillData data, String entityId) {
		// Copies the op type, the indexes and the sheet name, but neither data nor pkId. The main
		// entity id is set to the split entity key so that the simple analysis groups the item
		// under that entity.
		ImportBillData newbill = new ImportBillData();
		newbill.setOpType(data.getOpType());
		newbill.setBillIndex(data.getBillIndex());
		newbill.setEndIndex(data.getEndIndex());
		newbill.setMainEntityId(entityId);
		newbill.setSheetName(data.getSheetName());
		newbill.setStartIndex(data.getStartIndex());
		return newbill;
	}

	/**
	 * 根据key取数据
	 *
	 * @param rowDataJson
	 * @param key
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Object getObjectValue(JSONObject rowDataJson, String key) {
		// Only the first two segments of a dotted key are used, so "a.b.c" reads a.b. A missing
		// nested object gives "", while a missing plain key gives null. Both values go into the
		// filter and the unique string.
		Object value;
		if (key.contains(".")) {
			String[] split = key.split("\\.");
			value = rowDataJson.getJSONObject(split[0]) == null ? ""
				: rowDataJson.getJSONObject(split[0]).get(split[1]);
		} else {
			value = rowDataJson.get(key);
		}
		return value;
	}

	/**
	 * 有历史版本去掉历史版本，有禁用字段去掉禁用,初始化状态,
	 *
	 * @param basedataEntityId
	 * @param isAllowDisableData 是否允许导入禁用的基础资料数据
	 * @return
	 */
	public static List<QFilter> getDefaultQFilter(String basedataEntityId, boolean isAllowDisableData) {
		// Each filter is added only when the entity has the matching field. The enable filter is
		// also dropped when disabled base data is allowed.
		List<QFilter> qFilters = new ArrayList<>();
		if (hasHis(basedataEntityId)) {
			qFilters.add(new QFilter("iscurrentversion", "=", "1"));
		}
		if (hasEnable(basedataEntityId) && !isAllowDisableData) {
			qFilters.add(new QFilter("enable", "=", "1"));
		}
		if (hasInitstatus(basedataEntityId)) {
			qFilters.add(new QFilter("initstatus", "=", "2"));
		}
		return qFilters;
	}

	/**
	 * 是否有初始可用状态字段
	 *
	 * @param basedataEntityId
	 * @return
	 */
	private static boolean hasInitstatus(String basedataEntityId) {
		// Only properties with a non-blank alias count, so a property named initstatus with a
		// blank alias adds no filter.
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
		return mainType.getProperties()
			.stream()
			.filter(field -> StringUtils.isNotBlank(field.getAlias()))
			.map(IMetadata::getName)
			.anyMatch(pro -> pro.equals("initstatus"));
	}

	/**
	 * 是否有可用字段
	 *
	 * @param basedataEntityId
	 * @return
	 */
	private static boolean hasEnable(String basedataEntityId) {
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
		return mainType.getProperties()
			.stream()
			.filter(field -> StringUtils.isNotBlank(field.getAlias()))
			.map(IMetadata::getName)
			.anyMatch(pro -> pro.equals("enable"));
	}

	/**
	 * 判断实体是否需要加载历史模型插件
	 */
	public static boolean needLoadHisModelPlugin(String entityNumber) {
		// Returns true when the entity has both boid and iscurrentversion, or when any field is a
		// single or multi history-model base data property.
		Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
		boolean hasBoid = allFields.containsKey("boid");
		boolean hasCurrentVersion = allFields.containsKey("iscurrentversion");
		if (hasBoid && hasCurrentVersion) {
			return true;
		}
		for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
			IDataEntityProperty value = entityPropertyEntry.getValue();
			if (value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断实体是否是历史版本数据
	 */
	public static boolean hasHis(String basedataEntityId) {
		// An entity counts as history-model only when its inheritance relation is one of the two
		// time-sequence templates.
		String entityType = HisCommonService.getInstance().entityInhRelation(basedataEntityId);
		return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType) || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber()
			.equals(entityType);
	}

	/**
	 * 判断基础资料属性属否包含历史版本字段
	 *
	 * @param basedataEntityId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean isContainHisModelBD(String basedataEntityId) {
		// Same field scan as needLoadHisModelPlugin, without the boid and iscurrentversion test.
		Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(basedataEntityId).getAllFields();
		for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
			IDataEntityProperty value = entityPropertyEntry.getValue();
			if (value instanceof HisModelBasedataProp || value instanceof MulHisModelBasedataProp) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 所有可用国家，区号和二字码对应国家编码
	 */
	public static Map<String, String> getCountries() {
		ORM orm = ORM.create();
		// Each enabled country is entered twice, under its area code and under its two-letter
		// code, both mapping to its number. Rows are read in ascending id order, so when two
		// countries share a code, the one with the higher id wins.
		List<DynamicObject> dynamicObjects = orm.query("bd_country", "id,number,areacode,twocountrycode",
			new QFilter[] {new QFilter("enable", "=", "1")}, "id asc");
		Map<String, String> countries = new HashMap<>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			countries.put(dynamicObject.getString("areacode"), dynamicObject.getString("number"));
			countries.put(dynamicObject.getString("twocountrycode"), dynamicObject.getString("number"));
		}
		return countries;
	}

	/**
	 * The value object of a queried base data record, as getPutWhereKey reads it: its number and
	 * name read under customKey + the real property names (a blank real name is left out), "$bdSplit"
	 * "##" for the number_name format, and its id for the id format.
	 */
	public static JSONObject getBdValueJson(DynamicObject dynamicObject, String customKey, String baseDataFormat,
		Map<String, Object> bdFieldMainPropName) {
		String realNumber = (String) bdFieldMainPropName.get("number");
		String realName = (String) bdFieldMainPropName.get("name");
		JSONObject jsonObject = new JSONObject();
		if (StringUtils.isNotEmpty(realNumber)) {
			// customKey is concatenated directly as a prefix: with customKey "org." and the real
			// number name "number", the value is read from "org.number".
			jsonObject.put(realNumber, dynamicObject.get(customKey.concat(realNumber)));
		}
		if (StringUtils.isNotEmpty(realName)) {
			jsonObject.put(realName, dynamicObject.get(customKey.concat(realName)));
		}
		if ("number_name".equalsIgnoreCase(baseDataFormat)) {
			jsonObject.put("$bdSplit", "##");
		}
		if ("id".equalsIgnoreCase(baseDataFormat)) {
			jsonObject.put("id", dynamicObject.get("id"));
		}
		return jsonObject;
	}

	/**
	 * 获取序列化的key
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormatValue,
		Map<String, Object> bdFieldMainPropName) {
		// A null value gives an empty string rather than null.
		if (valueJson == null)
			return "";
		if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
			String realNumber = (String)bdFieldMainPropName.get("number");
			String realName = (String)bdFieldMainPropName.get("name");
			// Example: number 001, split ## and name Sales give "001##Sales". Missing parts read
			// as "", so a value without a name gives "001##".
			return valueJson.getOrDefault(realNumber, "").toString() + valueJson.getOrDefault("$bdSplit", "").toString()
				+ valueJson.getOrDefault(realName, "").toString();
		}
		// For the other formats, the format string looks up bdFieldMainPropName. A String names
		// the field to read, a LongProp returns the id parsed as a long, a TextProp returns the id
		// as a string, and anything else returns null.
		Object val = bdFieldMainPropName.get(baseDataFormatValue);
		if (val instanceof String) {
			return valueJson.getString((String)val);
		} else if (val instanceof LongProp) {
			return Long.parseLong(valueJson.getString("id"));
		} else if (val instanceof TextProp) {
			return valueJson.getString("id");
		}
		return null;
	}

	/**
	 * 加载基础资料DY
	 *
	 * @param ids          数据id
	 * @param entityNumber  实体标识
	 * @return
	 */
	public static DynamicObject[] loadDynamicObjects(List<Object> ids, String entityNumber) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
		// Loads full records of the entity for the given ids.
		return BusinessDataServiceHelper.load(ids.toArray(), type);
	}

	/**
	 * 某个实体有权限的组织
	 */
	public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
		String orgViewType = PermCommonUtil.getPermOrgViewScheme(entityId);
		// Resolves the entity's permission org view scheme, then asks for every org the current
		// user may use for this app and entity. getMainOrgQfilter turns the result into an id
		// filter.
		return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), orgViewType, appId, entityId,"47150e89000000ac");
	}

	/**
	 * 组织是否含有某功能
	 */
	public static boolean checkOrgFunction(Long orgID, String orgFunction) {
		return new OrgService().checkOrgFunction(orgID, orgFunction);
	}

	/**
	 * 数据是否在有权限的主业务组织范围内
	 */
	public static QFilter getMainOrgQfilter(HasPermOrgResult permOrgResult) {
		return new QFilter("id", "in", permOrgResult.getHasPermOrgs());
	}

	/**
	 * 基础资料字段的数据规则
	 */
	public static QFilter getDataRuleForBdProp(String entityId, String appId, String permItemId,
		IDataEntityProperty prop) {
		// Delegates with the property name as the field the data rule applies to.
		return DataValidateServiceHelper.getDataRuleForBdProp(entityId, appId, prop.getName(), permItemId);
	}

	/**
	 * 批量查询数据，查询失败且条件不少于100个时拆分为两半递归查询
	 * @param entityId
	 * @param qFilterList 每行数据的查询条件
	 * @param commonFilters 公共查询条件
	 * @return
	 */
	private static List<DynamicObject[]> smartLoadDynamicObjectArray(String entityId, List<QFilter> qFilterList,
		List<QFilter> commonFilters) {
		List<DynamicObject[]> listDys = new LinkedList<>();
		// When the first filter has no nested conditions, filterValues holds one value per filter;
		// otherwise it is empty.
		List<Object> filterValues = parseQFilter(qFilterList);
		QFilter qFilter = null;
		//条件均为单一条件时合并为in查询，否则用or合并
		if (CollectionUtils.isNotEmpty(filterValues)) {
			// Example: row filters number = E01, number = E02 and number = E03 become number in
			// (E01, E02, E03). The property is taken from the first filter only. Rows with several
			// AND-ed keys have nested conditions and are OR-ed together instead.
			qFilter = new QFilter(qFilterList.get(0).getProperty(), "in", filterValues);
		} else {
			for (QFilter qf : qFilterList) {
				if (qFilter == null) {
					// The first filter is copied before the others are OR-ed onto it, so the
					// combined filter is a separate object from the list's first element.
					qFilter = qf.copy();
					continue;
				}
				qFilter.or(qf);
			}
		}
		if (qFilter == null) {
			// An always-false condition, so nothing is loaded when no condition was built.
			qFilter = new QFilter("1", "!=", 1);
		}
		// The combined row condition is AND-ed with the common filters, such as the
		// current-version filter.
		List<QFilter> tempList = new ArrayList<>(2);
		tempList.add(qFilter);
		if (CollectionUtils.isNotEmpty(commonFilters)) {
			tempList.addAll(commonFilters);
		}
		try {
			DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(tempList.toArray(new QFilter[0]));
			listDys.add(dynamicObjects);
		} catch (Throwable e) {
			LOGGER.info("smartLoadDynamicObjectArray_qFilterList.size=" + qFilterList.size());
			if (qFilterList.size() < 100) {
				throw e;
			}
			List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(qFilterList, 2);
			averageAssignList.forEach(list -> {
				listDys.addAll(smartLoadDynamicObjectArray(entityId, list, commonFilters));
			});

		}
		return listDys;
	}

	/**
	 * 首个条件没有嵌套条件时，取出各条件的值
	 * @param qFilterList
	 * @return
	 */
	private static List<Object> parseQFilter(List<QFilter> qFilterList) {
		List<Object> filterValues = new LinkedList<>();
		// Only the first filter's nested conditions are examined.
		if (qFilterList.get(0).getNests(true).size()==0) {
			qFilterList.forEach(qFilter ->{
				filterValues.add(qFilter.getValue());
			});
		}
		return filterValues;
	}

	/**
	 * 主实体添加基础资料字段唯一键
	 *
	 * @param uniqueKeyBuilder
	 * @param key
	 */
	@ExcludeFromJacocoGeneratedReport
	private static void addBasedataPropAttrs(DynamicProperty property, String baseDataFormatValue,
		List<String> uniqueKeyBuilder, String key) {
		// QueryProp fields use the literal suffixes number and name, while other base data fields
		// use the referenced entity's main number and name property names. number_name adds name
		// before number, so values concatenate name first. Any other format adds no key, and the
		// field then takes no part in matching.
		if (property instanceof QueryProp) {
			switch (baseDataFormatValue) {
				case "number":
					uniqueKeyBuilder.add(key.concat(".").concat("number"));
					break;
				case "name":
					uniqueKeyBuilder.add(key.concat(".").concat("name"));
					break;
				case "number_name":
					uniqueKeyBuilder.add(key.concat(".").concat("name"));
					uniqueKeyBuilder.add(key.concat(".").concat("number"));
					break;
				default:
					break;
			}
		} else {
			BasedataProp bdProp = (BasedataProp)property;
			Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdProp.getComplexType().getName());
			String number = (String)bdMainProp.get("number");
			String name = (String)bdMainProp.get("name");

			switch (baseDataFormatValue) {
				case "number":
					uniqueKeyBuilder.add(key.concat(".").concat(number));
					break;
				case "name":
					uniqueKeyBuilder.add(key.concat(".").concat(name));
					break;
				case "number_name":
					uniqueKeyBuilder.add(key.concat(".").concat(name));
					uniqueKeyBuilder.add(key.concat(".").concat(number));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 判断是否时组织bu基础资料
	 */
	public static boolean isBuBaseData(String entityId) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
		// Returns true only when useorg is an org property; an entity without a useorg property
		// gives false.
		IDataEntityProperty property = dataEntityType.getProperties().get("useorg");
		return property instanceof OrgProp;
	}

	/**
	 * 给使用组织设置默认值
	 */
	public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects){
		// Fills an unset useorg with createorg and leaves existing values unchanged.
		for (DynamicObject dy : dynamicObjects) {
			if (dy.get("useorg") == null) {
				dy.set("useorg", dy.get("createorg"));
			}
		}
	}

}
