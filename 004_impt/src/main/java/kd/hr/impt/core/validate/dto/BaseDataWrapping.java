/*
 * Gathers the lookup conditions for one imported base data field and turns them into query
 * filters. putWhere stores each imported value as a map from field to value. buildBasicQFilter
 * ANDs the fields of one value and ORs the values together, leaving out values already cached in
 * BaseDataContainer. getQFilters then adds the default filters from ImportServiceHelper. Set
 * entityType and baseDataEntityNum and make every putWhere call before the first getBasicQFilter
 * or getQFilters, because the filter is built once and kept. getBDRefPermQFilters builds the
 * field's data rule filter and adds the properties it tests to selectFields.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class BaseDataWrapping {

	private final IBasedataField prop;
	private MainEntityType entityType;
	private String baseDataEntityNum;
	private boolean isBaseDataCtrl = false;
	private boolean isHRPersonProp = false;
	private boolean allowDisableData = false;

	/**
	 * value:使用组织：value
	 */
	private Set<Object> useOrgValue;
	/**
	 * value:使用组织：fieldKey
	 */
	private String useOrgFieldKey;
	/**
	 * value:使用组织：entityNum
	 */
	private String useOrgEntityNum;

	private Map<Object, Map<String, Object>> whereMap = new HashMap<>();

	private List<Map<String, Object>> sourceCondition = new LinkedList<>();

	private Set<String> selectFields;

	private QFilter basicQFilter;

	private String entryPropName;

	/**
	 * isHRPersonProp is fixed here from the type of prop; getHRControlQueryKey checks the same
	 * type again itself.
	 */
	public BaseDataWrapping(IBasedataField prop, Set<String> selectFields) {
		this.prop = prop;
		if (prop instanceof IQueryProp) {
			isHRPersonProp = true;
		}
		this.selectFields = selectFields;
	}

	/**
	 * 保存 以where条件 分类 JSONObject
	 */
	public void putWhere(Object key, JSONObject jsonObject) {
		// Copying through a JSON string stores a separate map. A second call with an equal key
		// replaces the earlier conditions.
		whereMap.put(key, JSON.parseObject(jsonObject.toJSONString(), Map.class));
	}

	public IBasedataField getProp() {
		return prop;
	}

	public Map<Object, Map<String, Object>> getWhereMap() {
		return whereMap;
	}

	public Set<String> getSelectFields() {
		return selectFields;
	}

	public void setSelectFields(Set<String> selectFields) {
		this.selectFields = selectFields;
	}

	public String getBaseDataEntityNum() {
		return baseDataEntityNum;
	}

	public void setBaseDataEntityNum(String baseDataEntityNum) {
		this.baseDataEntityNum = baseDataEntityNum;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public boolean isBaseDataCtrl() {
		return isBaseDataCtrl;
	}

	public void setBaseDataCtrl(boolean baseDataCtrl) {
		isBaseDataCtrl = baseDataCtrl;
	}

	public Set<Object> getUseOrgValue() {
		return useOrgValue;
	}

	/**
	 * Adds to a set rather than replacing it. The set is created on the first call, so
	 * getUseOrgValue returns null until then.
	 */
	public void setUseOrgValue(Object useOrgValue) {
		if (this.useOrgValue == null) {
			this.useOrgValue = new HashSet<>();
		}
		this.useOrgValue.add(useOrgValue);
	}

	public String getUseOrgEntityNum() {
		return useOrgEntityNum;
	}

	public void setUseOrgEntityNum(String useOrgEntityNum) {
		this.useOrgEntityNum = useOrgEntityNum;
	}

	public boolean isAllowDisableData() {
		return allowDisableData;
	}

	public void setAllowDisableData(boolean allowDisableData) {
		this.allowDisableData = allowDisableData;
	}

	/**
	 * Returns null when no condition is left to query, either because whereMap is empty or because
	 * every value is already cached. Otherwise the basic filter comes first, followed by any
	 * default filters for the base entity.
	 */
	public QFilter[] getQFilters(BaseDataContainer baseDataContainer) {
		List<QFilter> qFilters = new ArrayList<>();
		// 生成自定义过滤条件
		QFilter qFilter = getBasicQFilter(baseDataContainer);
		if (qFilter == null) {
			return null;
		}
		qFilters.add(qFilter);
		// 附加基础资料的默认过滤条件
		List<QFilter> defaultQFilter = ImportServiceHelper.getDefaultQFilter(prop.getBaseEntityId(), allowDisableData);
		if (defaultQFilter.size() > 0) {
			qFilters.addAll(defaultQFilter);
		}
		return qFilters.toArray(new QFilter[0]);
	}

	/**
	 * 构建 基础过滤条件
	 */
	private QFilter buildBasicQFilter(BaseDataContainer baseDataContainer) {
		QFilter qFilter = null;
		for (Map.Entry<Object, Map<String, Object>> entry : whereMap.entrySet()) {
			QFilter valueQFilter = null;
			// 已经设置过的，不需要再加
			if (baseDataContainer.getBaseDataDy(entityType.getName(), getBaseDataEntityNum(), getProp().getName(),
					entry.getKey()) != null) {
				continue;
			}
			for (Map.Entry<String, Object> fieldEntry : entry.getValue().entrySet()) {
				String key = fieldEntry.getKey();
				// Keys starting with "$" are not turned into query conditions.
				if (key.startsWith("$")) {
					continue;
				}
				key = getHRControlQueryKey(key);
				Object val = fieldEntry.getValue();
				// 赋值的时候，进行强制类型转换
				if (entry.getKey() instanceof Long) {
					val = Long.parseLong((String) fieldEntry.getValue());
				}
				if (valueQFilter == null) {
					valueQFilter = new QFilter(key, "=", val);
				} else {
					valueQFilter.and(new QFilter(key, "=", val));
				}
			}
			// Example: {1:{number:"A"}, 2:{number:"B", name:"x"}} yields number=A OR (number=B AND
			// name=x).
			qFilter = qFilter == null ? valueQFilter : qFilter.or(valueQFilter);
		}
		return qFilter;
	}

	public String getHRControlQueryKey(String key) {
		// 员工和人员查询需要单独再加上人员的过滤
		if (prop instanceof IQueryProp) {
			String baseEntityId = prop.getBaseEntityId();
			if (("hrpi_depempf7query".equals(baseEntityId) || "hrpi_employeef7query".equals(baseEntityId))
					&& (!key.equalsIgnoreCase("id"))) {
				key = "person." + key;
			}
		}
		return key;
	}

	/**
	 * 基础资料权限控制相关的数据规则过滤条件
	 */
	public QFilter getBDRefPermQFilters() {
		// A one-element array lets the forEach lambda assign the combined filter.
		QFilter[] result = new QFilter[]{null};
		String fieldName = prop.getName();
		String bizAppId = DataValidateServiceHelper.getBizAppId(entityType.getName());
		// Reads the entity control rows configured for this entity, selecting propkey first and
		// authrange second, in the order that getString(0) and getString(1) rely on.
		DynamicObjectCollection dynamicObjectCollection = new HRBaseServiceHelper("hrcs_entityctrl")
				.queryOriginalCollection("entryentity.propkey,entryentity.authrange", new QFilter[]{
						new QFilter("entitytype.number", "=", entityType.getName())});
		if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
			// Keeps only the rows whose propkey starts with this field's name and whose authrange
			// is "2".
			List<DynamicObject> collect = dynamicObjectCollection.stream().filter(
							dy -> dy.getString(0).startsWith(fieldName) && dy.getString(1).equals("2"))
					.collect(Collectors.toList());
			// Each matching propkey contributes its own data rule, and the rules are chained with
			// and. With no match, the rule is fetched for the field name alone.
			if (collect.size() > 0) {
				collect.forEach(dy -> {
					QFilter dataRuleForBdProp = DataValidateServiceHelper.getDataRuleForBdProp(entityType.getName(),
							bizAppId, dy.getString(0), "47150e89000000ac");
					if (dataRuleForBdProp != null) {
						if (result[0] == null) {
							result[0] = dataRuleForBdProp;
						} else {
							result[0].and(dataRuleForBdProp);
						}
					}
				});
			} else {
				result[0] = DataValidateServiceHelper.getDataRuleForBdProp(entityType.getName(),
						bizAppId, fieldName, "47150e89000000ac");
			}
		} else {
			// When the entity has no control rows at all, the rule is fetched for the field name
			// alone.
			result[0] = DataValidateServiceHelper.getDataRuleForBdProp(entityType.getName(),
			bizAppId, fieldName, "47150e89000000ac");
		}
		// The rule's own property and every nested filter's property are added to selectFields, so
		// the queried base data carries each field the rule tests. selectFields must therefore be
		// a mutable set.
		if (result[0] != null) {
			selectFields.add(result[0].getProperty());
			result[0].getNests(true).forEach(nest -> selectFields.add(nest.getFilter().getProperty()));
		}
		return result[0];
	}

	public QFilter getBasicQFilter(BaseDataContainer baseDataContainer) {
		// Built once and reused, so the cache check in buildBasicQFilter runs only on the first
		// call. setBasicQFilter overrides the stored filter, and setting null makes the next call
		// rebuild it.
		if (basicQFilter == null) {
			basicQFilter = buildBasicQFilter(baseDataContainer);
		}
		return basicQFilter;
	}

	public void setBasicQFilter(QFilter basicQFilter) {
		this.basicQFilter = basicQFilter;
	}

	public String getEntryPropName() {
		return entryPropName;
	}

	public void setEntryPropName(String entryPropName) {
		this.entryPropName = entryPropName;
	}

	public List<Map<String, Object>> getSourceCondition() {
		return sourceCondition;
	}

	public boolean isHRPersonProp() {
		return isHRPersonProp;
	}

	public String getUseOrgFieldKey() {
		return useOrgFieldKey;
	}

	public void setUseOrgFieldKey(String useOrgFieldKey) {
		this.useOrgFieldKey = useOrgFieldKey;
	}
}
