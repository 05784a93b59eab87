/*
 * Builds and keeps in step a field-selection tree for a template: a virtual root, one node per
 * entity or entry, and one child node per field. One builder reads entity metadata and orders
 * fields by form layout, with must-input fields first. The other rebuilds the tree from saved
 * template rows that getEntityFieldMap groups. Checked and unchecked nodes, the built tree and
 * removed entry rows are kept as JSON in the view's page cache, and each update reads, changes and
 * rewrites its key. resetEdit does nothing until reBuildWholeTree has cached the tree, and
 * resetCheckedNode acts on the node sets that initCheckedNodeMap caches.
 */
package kd.hr.hies.common.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dtx.util.DynamicObjectSerializeUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NameVersionEntryType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 实体数据模型树
 */
@ExcludeFromJacocoGeneratedReport
public class EntityTreeServiceHelper {

	private static final Log LOGGER = LogFactory.getLog(EntityTreeServiceHelper.class);

	/**
	 * Per entity number, holds properties keyed "parentEntity.property". sortPropertiesByDataMap
	 * checks whether a key is present to choose that full name. handleAcrossedProperties appends
	 * the root entity's entries to the property list and removes those listed under other
	 * entities.
	 */
	private final Map<String, Map<String, IDataEntityProperty>> acrossPropMap = new HashMap<>(16);

	/**
	 * Tree control that reBuildWholeTree redraws; its view also holds the page cache that both
	 * builders write must-input nodes into.
	 */
	private TreeView treeView;

	/**
	 * Reached only through its getter and setter; the cache-based methods keep selections in the
	 * page cache instead.
	 */
	private Map<String, Set<TreeNode>> checkedNodeMap = Maps.newHashMapWithExpectedSize(16);

	/**
	 * Maps a property full name "rootEntity.property" to another key that also counts as a match
	 * when fields are ordered by form control key or by a user sort list.
	 */
	private Map<String, String> dataRangeMap = new HashMap<>(16);

	/**
	 * 主实体
	 */
	private String mainEntityNumber;

	/**
	 * 虚拟根节点。 "全部", 及勾选的字段都在该节点下
	 */
	private TreeNode rootNode;

	/**
	 * mainEntityNumber names both the entity whose metadata is loaded and the form whose control
	 * layout orders the fields.
	 */
	public EntityTreeServiceHelper(TreeView treeView, String mainEntityNumber) {
		this.treeView = treeView;
		this.mainEntityNumber = mainEntityNumber;
	}

	/**
	 * 构建树的跟节点
	 *
	 */
	public static TreeNode buildRootNode() {
		String rootName = ResManager.loadKDString("全部", "EntityTreeServiceHelper_0", "hrmp-hies-common");
		// Id "1010" is what isRootNode tests for, and every entity node takes it as its parent id;
		// the empty parent id marks the top of the tree.
		TreeNode rootNode = new TreeNode("", "1010", rootName, true, 0);
		rootNode.setIsOpened(true);
		return rootNode;
	}

	public static Set<TreeNode> getCheckedNode(IFormView view) {
		// Returns a fresh set on every call, so changes persist only after they are written back
		// with putCheckedNode or a cache method; a blank key yields an empty set, and the JSON
		// array order is kept.
		String json = view.getPageCache().get("checkedNode");
		Set<TreeNode> treeNodes = null;
		if (StringUtils.isBlank(json)) {
			treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
		} else {
			treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
		}
		return treeNodes;
	}

	public static Set<TreeNode> putCheckedNode(IFormView view, Set<TreeNode> treeNodes) {
		// Replaces the whole cached selection and returns the same set so a caller can chain on
		// it.
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
		return treeNodes;
	}

	/**
	 * 从后台加载完所有实体树之后进行校验操作
	 *
	 * @param nodes
	 * @param checkedField
	 * @param checkedTreeNode
	 */
	public static void checkNodes(List<TreeNode> nodes, List<String> checkedField, Set<TreeNode> checkedTreeNode) {
		// Pre-order walk: a node is added when its id is in checkedField, then its children are
		// searched, so parents come before their children in the linked set. Recursion ends at a
		// null or empty child list. Example: ids ["a","b"] against an entity node "e" with fields
		// "a" and "c" adds only node "a".
		if (!CollectionUtils.isEmpty(nodes)) {
			nodes.forEach(x -> {
				if (checkedField.contains(x.getId())) {
					checkedTreeNode.add(x);
				}
				List<TreeNode> children = x.getChildren();
				checkNodes(children, checkedField, checkedTreeNode);
			});
		}

	}

	private static void unchecked(IFormView view, String fieldNumber, int targetIndex) {

		// The row is cached before it is deleted, because cacheDisableEntry reads the row at
		// targetIndex; after deleteEntryRow that index names the next row.
		cacheDisableEntry(view, fieldNumber, targetIndex);

		IDataModel model = view.getModel();
		model.deleteEntryRow("treeentryentity", targetIndex);
	}

	/**
	 * 将单据体中未进行选择的数据保存到缓存中
	 * 
	 * @param view
	 * @param fieldNumber
	 * @param targetIndex
	 */
	private static void cacheDisableEntry(IFormView view, String fieldNumber, int targetIndex) {

		// 获取单据体数据
		DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
		// The row is serialized with the entry's own type so it can be rebuilt later; a second
		// call for the same fieldNumber replaces the earlier snapshot in the "disableEntry" map.
		DynamicObject dynamicObject = view.getModel().getEntryEntity("treeentryentity").get(targetIndex);

		String jsonStr = view.getPageCache().get("disableEntry");

		Map<String, String> disableEntryMap = null;
		if (org.apache.commons.lang3.StringUtils.isNotBlank(jsonStr)) {
			disableEntryMap = (Map<String, String>) kd.bos.portal.util.SerializationUtils.fromJsonString(jsonStr,
					Map.class);
		} else {
			disableEntryMap = new HashMap<>(16);
		}

		String objectSerialization = DynamicObjectSerializeUtil.serialize(new Object[] {dynamicObject},
				dynamicObjectType);
		disableEntryMap.put(fieldNumber, objectSerialization);

		view.getPageCache().put("disableEntry", kd.bos.portal.util.SerializationUtils.toJsonString(disableEntryMap));
	}

	/**
	 * 将action缓存进行转化
	 *
	 * @param dynColl
	 * @return
	 */
	public static Map<String, Map<String, LinkedHashMap<String, Object>>> getEntityFieldMap(
			DynamicObjectCollection dynColl) {
		// root and entityMapKey carry over between loop passes: a group row (isfield false) sets
		// them, and the field rows that follow are filed under that group. Rows must therefore
		// arrive with each group row ahead of its fields. Example: a group row with childentity
		// "e", blank fieldnumber and pid 5 gives key "e.billhead:5" holding "e.billhead", and a
		// following field "name" is stored as "e.billhead.name". An entry group "ent" with pid 7
		// gives "e.ent:7" and keys such as "e.ent.qty".
		String root = "";
		String entityMapKey = "";
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityMap = new LinkedHashMap<>(16);
		for (DynamicObject dyn : dynColl) {
			Long pid = dyn.getLong("pid");
			LinkedHashMap<String, Object> data = new LinkedHashMap<>(16);
			data.put("id", dyn.getPkValue());
			data.put("pid", pid);
			String entitydescription = dyn.getString("entitydescription");
			data.put("entitydescription", entitydescription);
			// entitydescription is a JSON map whose values are LocaleString JSON; the non-empty
			// current-locale values are joined with commas into displayname. A parse failure is
			// only logged, which leaves displayname unset while the row is still processed.
			if (StringUtils.isNotEmpty(entitydescription)) {
				try {
					Map<String, String> map = (Map<String, String>) SerializationUtils
							.fromJsonString(entitydescription, Map.class);
					List<String> list = new ArrayList<>(4);
					map.values().forEach(x -> {
						LocaleString lang = SerializationUtils.fromJsonString(x, LocaleString.class);
						if (StringUtils.isNotEmpty(lang.getLocaleValue())) {
							list.add(lang.getLocaleValue());
						}
					});
					data.put("displayname", String.join(",", list));
				} catch (Throwable e) {
					LOGGER.warn(e);
				}
			}
			// 获取字段编码，及获取对应的默认值的名称
			String fieldNumber = dyn.getString("fieldnumber");
			// 获取实体编码
			String entityNumber = dyn.getString("childentity");
			// 默认值处理逻辑：不同类型的参数需要做特殊处理
			if (StringUtils.isNotBlank(dyn.get("defvalprop"))) {

				// The field's type comes from childentity's metadata. Depending on that type,
				// defvalprop holds a primary key, item values, "1" flags, epoch milliseconds or
				// LocaleString JSON.
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);

				IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
				// Within the base data branch, a QueryProp shows the loaded record's
				// "person.name"; other base data fields read the field that the entity's main
				// property map names under "name".
				if (property instanceof BasedataProp) {
					if (property instanceof QueryProp) {
						HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
								((BasedataProp) property).getBaseEntityId());

						DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
						data.put("defvalname", dynamicObject.getString("person.name"));
					} else {
						HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
								((BasedataProp) property).getBaseEntityId());

						DynamicObject dynamicObject = serviceHelper.loadSingle(dyn.get("defvalprop"));
						Map<String, Object> bdMainProp = MethodUtil
								.getBdMainProp(((BasedataProp) property).getBaseEntityId());
						String bdName = (String) bdMainProp.get("name");
						data.put("defvalname", dynamicObject.getString(bdName));
					}
				} else if (property instanceof ComboProp) {
					String comboItems = dyn.getString("defvalprop");

					ComboProp comboProp = (ComboProp) mainType.getAllFields().get(fieldNumber);

					// Each trimmed, non-empty comma-separated value goes through getItemByName,
					// and the results are joined with ";" with nulls skipped, so "a, b" is looked
					// up as "a" and "b".
					List<String> comboItem = Splitter.on(',').trimResults().omitEmptyStrings().splitToStream(comboItems)
							.map(str -> comboProp.getItemByName(str)).collect(Collectors.toList());
					data.put("defvalname", Joiner.on(";").skipNulls().join(comboItem));
				} else if (property instanceof BooleanProp) {
					String comboItems = dyn.getString("defvalprop");
					List<String> itemList = Splitter.on(",").trimResults().omitEmptyStrings()
							.splitToList(comboItems);
					StringBuilder sb = new StringBuilder();
					// Each "1" appends the yes text and any other value the no text, with no
					// separator, so "1,0" yields the two texts back to back.
					for (String s : itemList) {
						if ("1".equals(s)) {
							sb.append(ResManager.loadKDString("是", "TemplateFieldDefValConfPlugin_0", "hrmp-hies-common"));
						} else {
							sb.append(ResManager.loadKDString("否", "TemplateFieldDefValConfPlugin_1", "hrmp-hies-common"));
						}
					}
					data.put("defvalname", sb.toString());
				} else if (property instanceof DateProp) {
					// defvalprop is read as epoch milliseconds here and in the next branch.
					data.put("defvalname", HRDateTimeUtils.getDateStrWithoutMin(new Date(dyn.getLong("defvalprop"))));
				} else if (property instanceof CreateDateProp) {
					data.put("defvalname", DateUtils.dateToString(new Date(dyn.getLong("defvalprop")),
							DatePattern.YYYY_MM_DD_HH_MM_SS));
				} else if (property instanceof MuliLangTextProp) {
					LocaleString localeString = SerializationUtils
							.fromJsonString(dyn.getString("defvalprop"), LocaleString.class);
					data.put("defvalname", localeString.getLocaleValue());
				} else {
					data.put("defvalname", dyn.get("defvalprop"));
				}

			}

			data.put("defvalprop", dyn.getString("defvalprop"));
			data.put("ismustinput", dyn.getBoolean("ismustinput"));
			data.put("isimport", dyn.getBoolean("isimport"));
			data.put("isdownloadcond", dyn.getBoolean("isdownloadcond"));
			data.put("iscondgetdata", dyn.getBoolean("iscondgetdata"));
			data.put("fieldimportdesc", dyn.getString("fieldimportdesc"));
			data.put("isfield", dyn.getBoolean("isfield"));
			data.put("ischecked", dyn.getBoolean("ischecked"));
			data.put("iscusfield", dyn.getBoolean("iscusfield"));
			data.put("seq", dyn.getInt("seq"));
			data.put("imptattr", dyn.getString("imptattr"));
			data.put("exptattr", dyn.getString("exptattr"));
			data.put("issheet", dyn.getString("issheet"));
			data.put("fieldnumber", dyn.getString("fieldnumber"));
			data.put("fieldname", dyn.getString("fieldname"));
			boolean isField = dyn.getBoolean("isfield");
			// The row's data is built first, but rows with no parent id are dropped here and never
			// enter entityMap.
			if (pid == null || pid == 0) {
				// 没有父节点的数据忽略
				continue;
			}
			if (pid != null && pid != 0 && !isField) {
				root = dyn.getString("fieldnumber");
				// A blank fieldnumber marks the main entity's head group; otherwise the group is
				// the entry named by fieldnumber. A later group with the same root and pid
				// replaces the earlier one.
				root = StringUtils.isBlank(root) ? entityNumber + ".billhead" : entityNumber + "." + root;
				Map<String, LinkedHashMap<String, Object>> dataMap = new LinkedHashMap<>(16);
				dataMap.put(root, data);
				entityMapKey = root + ":" + pid;
				entityMap.put(entityMapKey, dataMap);
			} else {
				Map<String, LinkedHashMap<String, Object>> dataMap = entityMap.get(entityMapKey);
				// The "billhead" field row gets a key ending in a dot, which isNeedGenNode later
				// rejects.
				fieldNumber = "billhead".equals(fieldNumber) ? "" : fieldNumber;
				dataMap.put(root + "." + fieldNumber, data);
			}
		}
		return entityMap;
	}

	public Map<String, Set<TreeNode>> getCheckedNodeMap() {
		return checkedNodeMap;
	}

	public void setCheckedNodeMap(Map<String, Set<TreeNode>> checkedNodeMap) {
		this.checkedNodeMap = checkedNodeMap;
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(TreeNode rootNode) {
		this.rootNode = rootNode;
	}

	/**
	 * 导入时针对树的全局刷新操作
	 *
	 * @return
	 */
	public TreeNode reBuildWholeTree(boolean isImport, String searchText, boolean isInit) {

		// 获取主实体树结构
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
		// The tree is cleared and rebuilt from metadata. treeNodeClick on the root runs the
		// control's node-click handling, and the serialized tree is cached under "rootNode" for
		// resetEdit.
		treeView.deleteAllNodes();
		TreeNode rootNode = buildEntityTreeNodes(mainType, isImport, searchText, isInit);
		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.treeNodeClick("", rootNode.getId());
		treeView.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(rootNode));
		return rootNode;
	}

	/**
	 * 重新刷新结构树上的勾选情况
	 *
	 * @param view
	 */
	public void resetCheckedNode(IFormView view) {
		// Nodes cached as checked are ticked in the tree first; then the cached unchecked nodes
		// are handled from last to first.
		Set<TreeNode> treeNodes = getCheckedNode(view);
		List<TreeNode> treeNodeList = Lists.newArrayList(treeNodes);
		treeView.checkNodes(treeNodeList);

		Set<TreeNode> uncheckedTreeNodes = getUnCheckedNode(view);

		IDataModel model = view.getModel();

		ArrayList<TreeNode> nodes = new ArrayList<>(uncheckedTreeNodes);

		DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
		for (int y = nodes.size() - 1; y >= 0; y--) {

			TreeNode treeNode = nodes.get(y);
			String fieldNumber = treeNode.getId();

			// The table is searched afresh for each node because every deletion shifts the indexes
			// of later rows. A row matches when its childentity is the main entity, its
			// fieldnumber equals the node id and it passes the ischecked comparison; only the
			// first match is cached and removed.
			int i = 0, targetIndex = -1;
			DynamicObjectCollection collection = model.getEntryEntity("treeentryentity");
			Iterator<DynamicObject> iterator = collection.iterator();
			while (iterator.hasNext()) {
				DynamicObject dynamicObject = iterator.next();

				boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
				boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
				boolean isChecked = fieldNumber.equals(dynamicObject.getString("ischecked"));
				if (isEntityId && isFieldNumber && !isChecked) {
					targetIndex = i;
					break;
				}
				i += 1;
			}
			if (targetIndex != -1) {
				unchecked(view, treeNode.getId(), targetIndex);
			}
		}

		// entryEntity was fetched before the deletions and is passed to updateEntryCache once they
		// are done, after which the entry grid is redrawn.
		TemplateFormCommonUtil.deleteParentNode(view);

		view.getModel().updateEntryCache(entryEntity);
		view.updateView("treeentryentity");

		// 刷新子分录字段显示
		TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
	}

	/**
	 * 针对树结构的搜索操作
	 *
	 * @param treeView
	 * @param searchText
	 * @return
	 */
	public boolean reBuildTreeBySearchKey(TreeView treeView, Boolean isImport, String searchText) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);

		// Built with isInit false, so a search never adds must-input nodes to the checked cache.
		TreeNode rootNode = buildEntityTreeNodes(mainType, isImport, searchText, false);
		List<TreeNode> children = rootNode.getChildren();
		boolean isEmpty = true;
		// Entity nodes stay even when the search filters out all their fields, so emptiness is
		// judged by their children; with no entity nodes at all, the flag stays true.
		for (TreeNode child : children) {
			if (!CollectionUtils.isEmpty(child.getChildren())) {
				isEmpty = false;
			}
		}

		// When nothing matches, the current tree stays on screen and true is returned; otherwise
		// the filtered tree replaces it and false is returned.
		if (isEmpty) {
			treeView.getView().showTipNotification(
					ResManager.loadKDString("已完成搜索，没有找到搜索项。", "EntityTreeServiceHelper_1", "hrmp-hies-common"));
			return isEmpty;
		}
		treeView.deleteAllNodes();

		treeView.addNode(rootNode);
		treeView.focusNode(rootNode);
		treeView.treeNodeClick("", rootNode.getId());
		return isEmpty;
	}

	private boolean isRootNode(String nodeId) {
		// Compares with the id that buildRootNode assigns.
		return HRStringUtils.equals(nodeId, "1010");
	}

	/**
	 * 构建实体字段数据模型树结构
	 *
	 * @param mainEntityType
	 * @return
	 */
	public TreeNode buildEntityTreeNodes(MainEntityType mainEntityType, boolean isImport, String searchText,
			boolean isInit) {
		// 获取虚拟根节点
		TreeNode rootNode = buildRootNode();
		// 缓存的是引用对象
		final int[] index = {1};
		// A query entity contributes its main entity type and every joined entity type; any other
		// type contributes only itself.
		List<MainEntityType> entityTypes = new ArrayList<>();
		boolean isQueryEntity = false;
		if (mainEntityType instanceof QueryEntityType) {
			QueryEntityType queryType = (QueryEntityType) mainEntityType;
			entityTypes.add(queryType.getMainEntityType());
			entityTypes.addAll(queryType.getAllJoinEntityType());
			isQueryEntity = true;
		} else {
			entityTypes.add(mainEntityType);
		}
		List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);
		// Import filter items are worked out once from the top type and applied to the fields of
		// every entity.
		List<EntityItem<?>> newItems = TemplateEntityFieldUtil.filterEntityItems(mainEntityType, isImport);
		for (MainEntityType mainEntity : entityTypes) {
			for (Map.Entry<String, EntityType> entry : mainEntity.getAllEntities().entrySet()) {
				EntityType entityType = entry.getValue();
				// 过滤SubEntryEntityType，查询范围
				if (entityType instanceof SubEntryType || entityType instanceof LinkEntryType
						|| entityType instanceof NameVersionEntryType) {
					continue;
				}
				String entityNodeId = entityType.getName();
				String entityNodeName = "";
				// Without a display name, the entity node text stays empty; entries are labelled
				// through the "%s(分录)" format.
				if (entityType.getDisplayName() != null) {
					// 表单元数据对象，及分录实体对象
					if (entityType instanceof MainEntityType) {
						entityNodeName = entityType.getDisplayName().toString();
					} else {
						entityNodeName = String.format(Locale.ROOT,
								ResManager.loadKDString("%s(分录)", "TemplateFieldUtil_6", "hrmp-hies-import"),
								entityType.getDisplayName().toString());
					}
				}
				// 获取当前实体下所有需要显示的字段
				List<IDataEntityProperty> properties = entityType.getFields().values().stream().filter(
						prop -> (prop.getName() != null && ((entityType instanceof QueryEntityType && !(prop instanceof JoinProperty))
								|| TemplateEntityFieldUtil.newInstance().isPropertyImport(newItems, prop))))
						.collect(Collectors.toList());
				// A property is kept when it has a name and either belongs to a query entity
				// without being a JoinProperty or passes isPropertyImport. currSort is null here,
				// so ordering uses only the form layout and the must-input split.
				getSortProperties(mainEntityNumber, properties, null, entityType);
				// 生成各个实体类下的字段结构树
				if (!CollectionUtils.isEmpty(properties)) { // 如果实体下面没有字段，则不显示实体
					// index is a one-element array, so this loop and buildEntryFieldTreeNode share
					// one counter. With two entities of three and two fields and no search, the
					// first entity gets 1, its fields 2 to 4, the second entity 5, and its fields
					// 6 and 7.
					TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName,
							index[0]);
					index[0]++;
					entityNode.setIsOpened(true);
					buildEntryFieldTreeNode(mainEntityType.getName(), properties, entityNode, searchText, index, isInit);
					entityNodeList.add(entityNode);
				}
			}
			// 添加到跟节点上
			rootNode.setChildren(entityNodeList);
		}
		// The same list is set after each outer type, so the root ends with the entity nodes of
		// all types in order.
		return rootNode;
	}

	/**
	 * Labels are "name(id)", with "*" after the name for must-input fields, as in "Name*(name)",
	 * and the id is the bare property name. With search text, a property is shown only when its
	 * starred name or its id contains the text, ignoring case; the counter moves only for shown
	 * nodes.
	 */
	private void buildEntryFieldTreeNode(String mainEntityNumber, List<IDataEntityProperty> properties,
			TreeNode entityNode, String searchText, final int[] index, boolean isInit) {
		List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(properties.size());
		for (IDataEntityProperty property : properties) {
			boolean isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
			// 设置节点的名称
			String fldNodeName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
			String fldNodeId = property.getName();
			// 需要必录的字段需要打上对应的*
			if (isMustInputField) {
				fldNodeName += "*";
			}
			TreeNode treeNode = null;
			if (StringUtils.isBlank(searchText)) {
				treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")",
						index[0]);
				index[0]++;
				treeNode.setIsOpened(true);
				childrenNode.add(treeNode);
			} else {
				if (StringUtils.containsIgnoreCase(fldNodeName, searchText)
						|| StringUtils.containsIgnoreCase(fldNodeId, searchText)) {
					treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")",
							index[0]);
					index[0]++;
					treeNode.setIsOpened(true);
					childrenNode.add(treeNode);
				}
			}
			// On an initial build, each must-input field is merged into the checked cache, with
			// one read and one write of the page cache per field.
			if (isMustInputField && isInit) {
				// 初始化时将必录字段加入勾选缓存
				addCheckedNodeToCache(treeView.getView(), Sets.newHashSet(treeNode));
			}
		}
		entityNode.addChildren(childrenNode);
	}

	/**
	 * Same as putCheckedNode: the given set replaces the cached one.
	 */
	public void putCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * Read, merge, write; duplicates collapse according to TreeNode equality.
	 */
	public void addCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		Set<TreeNode> treeNodeSet = getCheckedNode(view);
		treeNodeSet.addAll(treeNodes);
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodeSet));
	}

	/**
	 * Removal goes by node id, so a cached node with the same id but different text or index is
	 * removed too; null entries stay.
	 */
	public void removeCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		Set<TreeNode> treeNodeSet = getCheckedNode(view);
		Set<String> nodeIds = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
		treeNodeSet.removeIf(node -> node != null && nodeIds.contains(node.getId()));
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodeSet));
	}

	/**
	 * Identical in effect to putCheckedNodeToCache.
	 */
	public void setCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		view.getPageCache().put("checkedNode", SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * Mirror of getCheckedNode for the "uncheckedNode" key.
	 */
	public Set<TreeNode> getUnCheckedNode(IFormView view) {
		String json = view.getPageCache().get("uncheckedNode");
		Set<TreeNode> treeNodes = null;
		if (StringUtils.isBlank(json)) {
			treeNodes = Sets.newLinkedHashSetWithExpectedSize(16);
		} else {
			treeNodes = Sets.newLinkedHashSet(JSON.parseArray(json, TreeNode.class));
		}
		return treeNodes;
	}

	/**
	 * Reorders properties in place in three passes: by form control order, then a stable split
	 * that moves must-input FieldProps ahead, then by currSort when one is given.
	 */
	private void getSortProperties(String rootEntityNumber, List<IDataEntityProperty> properties, Set<String> currSort,
			EntityType entityType) {
		// 将字段按照界面的排序来处理
		List<ControlAp<?>> aps = getFormMetadata(rootEntityNumber);
		// j is the next front slot. A control whose key equals a property name swaps that property
		// into slot j and stops the scan; a dataRangeMap hit swaps without stopping. Swaps do not
		// keep the order of the rest: [a,b,c] with controls c then a gives [c,b,a] and then
		// [c,a,b].
		int j = 0;
		for (ControlAp<?> ap : aps) {
			if (!(ap instanceof FieldAp)) {
				continue;
			}
			for (int i = 0; i < properties.size(); i++) {
				IDataEntityProperty prop = properties.get(i);
				if (ap.getKey().equals(prop.getName())) {
					Collections.swap(properties, i, j++);
					break;
				}
				// The full name is built from the topmost entity, found by following parents until
				// one has none.
				IDataEntityType rootEntityType = prop.getParent();
				while (rootEntityType.getParent() != null) {
					rootEntityType = rootEntityType.getParent();
				}
				String propFullName = rootEntityType.getName() + "." + prop.getName();
				if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(ap.getKey())) {
					Collections.swap(properties, i, j++);
				}
			}
		}

		// The split keeps relative order within each group: [x, m1, y, m2] with m1 and m2
		// must-input becomes [m1, m2, x, y].
		List<IDataEntityProperty> mustInputProps = new ArrayList<>();
		List<IDataEntityProperty> notMustInputProps = new ArrayList<>();
		for (IDataEntityProperty property : properties) {
			if (property instanceof FieldProp && ((FieldProp) property).isMustInput()) {
				mustInputProps.add(property);
			} else {
				notMustInputProps.add(property);
			}
		}
		mustInputProps.addAll(notMustInputProps);
		properties.clear();
		properties.addAll(mustInputProps);

		// 根据用户自定义 字段排序来生成树结构中字段的排序
		if (currSort != null) {
			sortPropertiesByDataMap(rootEntityNumber, properties, currSort, entityType);
		}
	}

	private List<ControlAp<?>> getFormMetadata(String formId) {
		// formId is read as a form number. Items are sorted in place: those without a parent come
		// first, then by parent id string, then by index, so a (no parent, index 3), b (parent
		// "p", index 1) and c (parent "p", index 0) sort as a, c, b.
		FormMetadata formMetadata = (FormMetadata)
				MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		List<ControlAp<?>> aps = formMetadata.getItems();
		Collections.sort(aps, new Comparator<ControlAp<?>>() {
			@Override
			public int compare(ControlAp<?> o1, ControlAp<?> o2) {
				int compareValue = 0;
				if (o1.getParentId() == null && o2.getParentId() == null) {
					compareValue = 0;
				} else if (o1.getParentId() == null && o2.getParentId() != null) {
					compareValue = -1;
				} else if (o1.getParentId() != null && o2.getParentId() == null) {
					compareValue = 1;
				} else {
					compareValue = o1.getParentId().compareTo(o2.getParentId());
				}
				if (compareValue != 0) {
					return compareValue;
				}
				return Integer.compare(o1.getIndex(), o2.getIndex());
			}
		});
		return aps;
	}

	private void sortPropertiesByDataMap(String rootEntityNumber, List<IDataEntityProperty> properties,
			Set<String> currSort, EntityType entityType) {
		// The set's iteration order fixes the sort order; nothing happens for an empty set.
		int j = 0;
		List<String> currSortList = new ArrayList<>(currSort);

		if (currSortList.size() > 0) {
			// 排序数据中不存在主键时，将主键补充到排序列表中
			String pkFullName = entityType.getName() + "." + entityType.getPrimaryKey().getName();
			if (!(entityType instanceof MainEntityType)) {
				pkFullName = rootEntityNumber + "." + pkFullName;
			}
			if (!currSortList.contains(pkFullName)) {
				currSortList.add(1, pkFullName);
			}

			if (entityType instanceof MainEntityType) {
				// 处理跨组织移除的字段
				handleAcrossedProperties(properties, rootEntityNumber);
			}
			// Each key pulls the first property whose full name equals it into slot j. That full
			// name is the pk name for the key field, "root.prop" otherwise, or "parent.prop" when
			// acrossPropMap lists it under the root entity. dataRangeMap hits also swap, but the
			// scan goes on.
			for (String key : currSortList) {
				for (int i = 0; i < properties.size(); i++) {
					IDataEntityProperty prop = properties.get(i);
					String propFullName = prop.getName().equals(entityType.getPrimaryKey().getName()) ? pkFullName
							: rootEntityNumber + "." + prop.getName();
					String newProp = prop.getParent().getName() + "." + prop.getName();
					if (acrossPropMap.containsKey(rootEntityNumber)
							&& acrossPropMap.get(rootEntityNumber).containsKey(newProp)) {
						propFullName = newProp;
					}
					if (key.equals(propFullName)) {
						Collections.swap(properties, i, j++);
						break;
					}
					if (dataRangeMap.containsKey(propFullName) && dataRangeMap.get(propFullName).equals(key)) {
						Collections.swap(properties, i, j++);
					}
				}
			}
		}
	}

	/**
	 * 处理跨组织移除的字段
	 *
	 * @param properties
	 */
	private void handleAcrossedProperties(List<IDataEntityProperty> properties, String rootEntityNumber) {
		// Properties listed under other entities are removed from the list by equality. The root
		// entity's non-null properties are appended at the end, where the later key pass can move
		// them.
		for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossPropMap.entrySet()) {
			String entityNumber = entry.getKey();
			if (!StringUtils.equals(rootEntityNumber, entityNumber)) { // 主实体特殊处理
				for (IDataEntityProperty property : entry.getValue().values()) {
					properties.remove(property);
				}
			} else {
				if (acrossPropMap.containsKey(rootEntityNumber)) {
					for (IDataEntityProperty property : acrossPropMap.get(rootEntityNumber).values()) {
						if (property != null) {
							properties.add(property);
						}
					}
				}
			}
		}
	}

	public void initCheckedNodeMap(IFormView view, TreeNode rootNode) {
		// Template rows come from the parent view's "tpltreeentryentity". Only field rows of the
		// main entity count, and such a row counts as checked when ischecked or isimport is set.
		// childentity must be non-null because equals is called on it.
		IDataModel model = view.getParentView().getModel();
		DynamicObjectCollection dynColl = model.getEntryEntity("tpltreeentryentity");
		List<String> checkedField = Lists.newArrayListWithExpectedSize(16);
		List<String> unCheckedField = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject dyn : dynColl) {
			String fieldNumber = dyn.getString("fieldnumber");
			String entityNumber = dyn.getString("childentity");
			boolean isEntity = entityNumber.equals(mainEntityNumber);
			boolean isChecked = dyn.getBoolean("ischecked") || dyn.getBoolean("isimport");
			boolean isField = dyn.getBoolean("isfield");
			if (isEntity && isField) {
				if (isChecked) {
					checkedField.add(fieldNumber);
				} else {
					unCheckedField.add(fieldNumber);
				}
			}
		}

		Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		Set<TreeNode> uncheckedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		List<TreeNode> children = rootNode.getChildren();

		if (!CollectionUtils.isEmpty(children)) {
			// Field numbers are matched against node ids, so they line up with trees whose ids are
			// bare property names, as buildEntityTreeNodes(MainEntityType, ...) builds them.
			checkNodes(children, checkedField, checkedTreeNode);
		}

		if (!CollectionUtils.isEmpty(children)) {
			checkNodes(children, unCheckedField, uncheckedTreeNode);
		}
		// 将勾选及未勾选的节点放入缓存
		putCheckedNodeToCache(view, checkedTreeNode);

		// Both caches are replaced outright, not merged.
		putUnCheckedNodeToCache(view, uncheckedTreeNode);

	}

	public void putUnCheckedNodeToCache(IFormView view, Set<TreeNode> treeNodes) {
		// Replaces the cached unchecked set.
		view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodes));
	}

	public void removeUnCheckedNode(IFormView view, Set<TreeNode> treeNodes) {
		// Same id-based removal as removeCheckedNodeToCache, on the "uncheckedNode" key.
		Set<TreeNode> treeNodeSet = getUnCheckedNode(view);
		Set<String> nodeIds = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toSet());
		treeNodeSet.removeIf(node -> node != null && nodeIds.contains(node.getId()));
		view.getPageCache().put("uncheckedNode", SerializationUtils.toJsonString(treeNodeSet));
	}

	/**
	 * Builds the tree from the parent view's saved rows rather than from metadata. Every group
	 * yields an entity node even with no field nodes, group order follows row order, and field
	 * node ids are "main.field", unlike those from the metadata builder.
	 */
	public TreeNode buildEntityTreeNodes(IFormView view, String mainEntityNumber, boolean isImport, String searchText) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);

		TreeNode rootNode = buildRootNode();

		final int[] index = {1};

		List<TreeNode> entityNodeList = Lists.newArrayListWithExpectedSize(16);

		DynamicObjectCollection dynColl = view.getParentView().getModel().getEntryEntity("tpltreeentryentity");
		Map<String, Map<String, LinkedHashMap<String, Object>>> entityFieldMap = getEntityFieldMap(dynColl);
		for (Map.Entry<String, Map<String, LinkedHashMap<String, Object>>> entry : entityFieldMap.entrySet()) {

			String key = entry.getKey();
			String[] split = key.split(":");
			// Drops the ":pid" suffix from the group key.
			String entryKey = split[0];

			// 导航缓存字段map
			Map<String, LinkedHashMap<String, Object>> value = entry.getValue();

			String entityNodeName, entityNodeId;
			// Any key containing "billhead" is shown as the main entity; other groups must name an
			// entry of the main entity, since the entry's type is looked up there.
			if (key.contains("billhead")) {
				entityNodeName = mainType.getDisplayName().toString();
				entityNodeId = mainEntityNumber;

			} else {
				// An entry's group root is "<entity>.<entry>"; the entry is the part after the dot.
				entryKey = entryKey.substring(entryKey.indexOf('.') + 1);
				EntityType entityType = mainType.getAllEntities().get(entryKey);
				entityNodeName = String.format(Locale.ROOT,
						ResManager.loadKDString("%s(分录)", "TemplateFieldUtil_6", "hrmp-hies-import"),
						entityType.getDisplayName().toString());
				entityNodeId = entryKey;
			}

			// 每个实体的最外层数据节点
			TreeNode entityNode = new TreeNode(rootNode.getId(), entityNodeId, entityNodeName,
					index[0]);
			index[0]++;
			entityNode.setIsOpened(true);

			// 每个实体单据体或分录下的字段
			List<TreeNode> childrenNode = Lists.newArrayListWithExpectedSize(16);
			for (Map.Entry<String, LinkedHashMap<String, Object>> fieldEntry : value.entrySet()) {

				String field = fieldEntry.getKey();
				// Only field keys, "<group root>.<field>" with exactly three dot-separated parts and no
				// ".id", get a node. "e.billhead.f" and "e.ent.f" pass. The group row "e.ent" is skipped.
				if (!isNeedGenNode(field)) {
					continue;
				}
				// The third dot-separated part is the field number, for example "f" from "e.ent.f".
				String fieldNumber = field.split("\\.")[2];
				LinkedHashMap<String, Object> fieldData = fieldEntry.getValue();
				// getEntityFieldMap always stores iscusfield as a boolean, so the unboxing gets a
				// value. Custom fields take their stored name and are never starred; other fields
				// need a property named fieldNumber on the main entity.
				Boolean isCusField = (Boolean) fieldData.get("iscusfield");
			
				// 每个字段最后的数据节点
				String fldNodeName = "", fldNodeId = "";
				boolean isMustInputField = false;
				if (isCusField) {
					fldNodeName = (String) fieldData.get("fieldname");
					fldNodeId = mainEntityNumber + "." + fieldData.get("fieldnumber");
				} else {
					IDataEntityProperty property = mainType.getAllFields().get(fieldNumber);
					// 设置节点的名称
					fldNodeName = property.getDisplayName() == null ? property.getName() : property.getDisplayName().toString();
					fldNodeId = mainEntityNumber + "." + property.getName();
					isMustInputField = TemplateEntityFieldUtil.isMustInputField(property);
					// 需要必录的字段需要打上对应的*
					if (isMustInputField) {
						fldNodeName += "*";
					}
				}
				TreeNode treeNode = null;
				if (StringUtils.isBlank(searchText)) {
					treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")",
							index[0]);
					index[0]++;
					treeNode.setIsOpened(true);
					childrenNode.add(treeNode);
				} else {
					// Unlike the metadata builder, the search here matches only the starred name,
					// not the id.
					if (StringUtils.containsIgnoreCase(fldNodeName, searchText)) {
						treeNode = new TreeNode(entityNode.getId(), fldNodeId, fldNodeName + "(" + fldNodeId + ")",
								index[0]);
						index[0]++;
						treeNode.setIsOpened(true);
						childrenNode.add(treeNode);
					}
				}

				// This adds the node to the checked cache, so every must-input field stays cached.
				if (isMustInputField) {
					// 将必录字段节点写入勾选缓存
					addCheckedNodeToCache(treeView.getView(), Sets.newHashSet(treeNode));
				}
			}
			entityNode.addChildren(childrenNode);
			entityNodeList.add(entityNode);
		}
		rootNode.setChildren(entityNodeList);
		return rootNode;
	}

	private boolean isNeedGenNode(String fieldNumber) {
		// split takes a regex, hence the escaped dot, and trailing empty parts are dropped, so
		// "e.billhead." has two parts and "e.ent.qty" has three.
		String[] split = fieldNumber.split("\\.");
		if (split.length == 3 && !fieldNumber.contains(".id")) {
			return true;
		}
		return false;
	}

	/**
	 * 重置编辑：将所有必录项重新勾选，并置为不可编辑状态
	 * 
	 * @param view
	 */
	public void resetEdit(IFormView view) {
		// 获取所有的必录项
		String mustInputField =
				TemplateFormCommonUtil.getEntityMustInputField(view.getParentView().getModel(), mainEntityNumber);
		// The must-input list is a comma-separated string, and each part is matched against node
		// ids of the cached tree.
		List<String> checkFields = Arrays.stream(mustInputField.split(",")).collect(Collectors.toList());
		// 执行必录项的勾选及勾选灰化操作
		TreeView treeView = view.getControl("treeviewap");

		// 从缓存中获取最原始的树结构
		String rootNodeStr = view.getPageCache().get("rootNode");
		// Without a tree cached by reBuildWholeTree there is nothing to match, so the method
		// returns.
		if (org.apache.commons.lang3.StringUtils.isBlank(rootNodeStr)) {
			return;
		}
		// The tree is decoded from the cache, so these nodes are copies that carry the ids and
		// parent ids the control calls need.
		TreeNode rootNode = kd.bos.portal.util.SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);

		Set<TreeNode> checkedTreeNode = Sets.newLinkedHashSetWithExpectedSize(16);
		List<TreeNode> children = rootNode.getChildren();
		if (!CollectionUtils.isEmpty(children)) {
			checkNodes(children, checkFields, checkedTreeNode);
		}

		for (TreeNode treeNode : checkedTreeNode) {
			// Each node is ticked, the check event is fired with its parent id, and the node is
			// then marked disabled and sent back to the control with updateNode.
			treeView.checkNode(treeNode);
			treeView.treeNodeCheck(treeNode.getParentid(), treeNode.getId(), true);
			treeNode.setDisabled(true);
			treeView.updateNode(treeNode);
		}
	}

}
