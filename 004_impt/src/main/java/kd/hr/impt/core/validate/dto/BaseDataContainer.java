/*
 * Caches what validating imported rows looks up, so each value is queried once. It holds base data
 * found by import value and by id, existing entities, the values that failed validation, and
 * permission id lists keyed by entity and by use organization. It also holds data rule id sets and
 * main organization permission flags. Two-key caches are Guava HashBasedTable instances; the rest
 * are concurrent maps. A caller reads with a get method and stores with the matching add or set
 * method, and BaseDataWrapping skips any import value whose base data is already stored here.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataContainer {

	/**
	 * 表格结构：row：实体名+基础资料实体名+字段名； col：excel中的数据；value：根据excel中的数据查询出来的基础资料列表
	 */
	private Table<String, Object, List<DynamicObject>> basedataTable = HashBasedTable.create();
	/**
	 * 通过basedataId查询出来的dynamicObject
	 */
	private Table<String, Object, List<DynamicObject>> basedataIdTable = HashBasedTable.create();
	
	/**
	 * 存在的实体
	 */
	private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;
	/**
     * 校验失败的值集合（key为字段的名字，value为导入文件为该字段填写的值
     */
	private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldValues;

	/**
	 * 用于缓存当前应用权限下的基础数据
	 */
	private Map<String, List<Long>> permBUMap = Maps.newConcurrentMap();

	/**
	 * 用于缓存当前数据规则下的基础数据id； 根据entityRefName+BaseDataEntityNum获取；
	 * 该Map用于缓存数据规则的一些公用的基础数据
	 */
	private Table<String, String, Set<Long>> dataRulePermBasedataTable = HashBasedTable.create();

	/**
	 * 用于缓存管控基础资料的权限，避免多次查询
	 */
	private Table<String, Long, List<Long>> controlledBDPermTable = HashBasedTable.create();

	/**
	 * 主组织权限缓存，key为实体名称，value为权限的缓存map
	 */
	private ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm;
	
	/**
	 * The three concurrent maps are created here with capacity 16, and the tables and permBUMap
	 * are created where they are declared, so every field starts non-null.
	 */
	public BaseDataContainer() {
		existsEntityDyMap = new ConcurrentHashMap<>(16);
        validateFailedBillDataFieldValues = new ConcurrentHashMap<>(16);
        mainOrgPerm = new ConcurrentHashMap<>(16);
	}

	public List<DynamicObject> getBaseDataDy(String entityNumber, String baseEntityId, String fieldId,
			Object importValue) {
		// The row key joins the three names with "&": entity "a", base entity "b" and field "c"
		// give "a&b&c". addBaseDataDy must build it the same way or lookups miss.
		return basedataTable.get(entityNumber + "&" + baseEntityId + "&" + fieldId, importValue);
	}

	public void addBaseDataDy(String entityNumber, String baseEntityId, String fieldId, Object importValue,
			List<DynamicObject> newDynamicObjects) {
		// A null or empty result is never stored, so a value with no match keeps reading as null
		// and BaseDataWrapping queries it again.
		if (newDynamicObjects == null || newDynamicObjects.size() == 0) {
			return;
		}
		basedataTable.put(entityNumber + "&" + baseEntityId + "&" + fieldId, importValue, newDynamicObjects);
	}

	/**
	 * Returns null when nothing was cached under this key; setPermBU stores under the same string,
	 * whatever it is called there.
	 */
	public List<Long> getPermBU(String entityId) {
		return permBUMap.get(entityId);
	}

	public void setPermBU(String entityNumber, List<Long> permBU) {
		permBUMap.put(entityNumber, permBU);
	}

	public Set<Long> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum) {
		return dataRulePermBasedataTable.get(parentEntityNum, baseDataEntityNum);
	}

	public void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum,
			Set<Long> dataRulePermBasedata) {
		dataRulePermBasedataTable.put(parentEntityNum, baseDataEntityNum, dataRulePermBasedata);
	}

	/**
	 * Returns the live table, so changes made through it alter this cache directly.
	 */
	public Table<String, String, Set<Long>> getAllDataRulePermBasedata() {
		return dataRulePermBasedataTable;
	}

	public List<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
		return controlledBDPermTable.get(entityNumber, useOrgId);
	}

	/**
	 * Returns the live table; it is keyed by entity number and use organization id.
	 */
	public Table<String, Long, List<Long>> getAllControlledBDPermTable() {
		return controlledBDPermTable;
	}

	public void setControlledBDPermTable(String entityNumber, Long useOrgId, List<Long> controlledBD) {
		controlledBDPermTable.put(entityNumber, useOrgId, controlledBD);
	}

	public List<DynamicObject> getBasedataIdTable(String basedataEntityNum, Object id) {
		return basedataIdTable.get(basedataEntityNum, id);
	}

	/**
	 * Unlike addBaseDataDy, this stores the list even when it is null or empty.
	 */
	public void setBasedataIdTable(String basedataEntityNum, Object id, List<DynamicObject> dy) {
		basedataIdTable.put(basedataEntityNum, id, dy);
	}

	public Map<Object, DynamicObject> getExistsEntityDyMap() {
		return existsEntityDyMap;
	}

	/**
	 * Merges the given entries into the existing map, overwriting equal keys. ConcurrentHashMap
	 * rejects null keys and values with a NullPointerException.
	 */
	public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
		this.existsEntityDyMap.putAll(existsEntityDyMap);
	}

	public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldValues() {
		return validateFailedBillDataFieldValues;
	}

	/**
	 * Replaces the map object itself, so later writes to the previous map no longer show through
	 * this container.
	 */
	public void setValidateFailedBillDataFieldValues(
			ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldValues) {
		this.validateFailedBillDataFieldValues = validateFailedBillDataFieldValues;
	}

	public Table<String, Object, List<DynamicObject>> getBasedataTable() {
		return basedataTable;
	}

	public Table<String, Object, List<DynamicObject>> getBasedataIdTable() {
		return basedataIdTable;
	}

	public ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
		return mainOrgPerm;
	}

	/**
	 * Replaces the whole cache map; entries cached in the previous map are no longer reachable
	 * from here.
	 */
	public void setMainOrgPerm(ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
		this.mainOrgPerm = mainOrgPerm;
	}
}
