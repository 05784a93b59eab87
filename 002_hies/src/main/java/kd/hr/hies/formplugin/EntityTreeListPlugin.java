/*
 * Runs a tree-list page opened inside a parent template form. It shows the fields of the main
 * entity named by the "entityId" parameter as a tree, next to an entry grid "treeentryentity", and
 * mirrors grid edits into the parent's "tpltreeentryentity" rows. The built tree is stored as JSON
 * under the page-cache key "rootNode". Later handlers read it back from there rather than from the
 * control. Checking a tree node updates entry fields through TemplateFormCommonUtil. Fields listed
 * in "cusfieldentryentity" as having default values first need a yes/no confirmation, handled in
 * confirmCallBack. The "new" and "delete" operations add custom-field rows or drop system-field
 * rows, sync the parent, and rebuild the tree.
 */
package kd.hr.hies.formplugin;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.EntityTreeServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * Receives tree check events from the embedded tree control by registering itself as the check
 * listener in initialize.
 */
public class EntityTreeListPlugin extends StandardTreeListPlugin implements TreeNodeCheckListener {
    public static final String TREEVIEW = "treeviewap";
    public static final String SEARCHAP = "searchap";

    /**
     * Shared prefix for two kinds of callback id: confirm dialogs append ":" plus comma-joined
     * field numbers, and the custom-field form's close callback uses the bare value.
     */
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";
    /**
     * Seed for generated custom-field numbers: a single space, lengthened by one space at a time
     * until no grid row uses it.
     */
    private static final String CUSFIELD_FIELDNUMBER = " ";

    /**
     * 记录树是否为搜索后的结果的缓存key
     */
    String PAGECACHE_SEARCH_MODE_KEY = "lefttree_search_mode";
    private EntityTreeServiceHelper treeHelper;
    private String mainEntityNumber;

    /**
     * Pushes an edit of one grid cell into the matching parent rows. It matches first by
     * custom-field id, and otherwise by entity plus the field number as it was before the edit.
     */
    public static void updateParentEntry(IFormView view, int rowIndex, String propertyName, Object newValue, Object oldValue) {
        DynamicObject rowEntity = view.getModel().getEntryRowEntity("treeentryentity", rowIndex);
        String entityId = rowEntity.getString("childentity");
        Long cusFieldId = rowEntity.getLong("cusfieldid");

        IDataModel parentDataModel = view.getParentView().getModel();

        DynamicObjectCollection collection = parentDataModel.getEntryEntity("tpltreeentryentity");
        boolean isTarget = false;

        // 先按自定义字段id查找，找不到再按实体和字段编码匹配自定义字段
        for (DynamicObject dynamicObject : collection) {
            // Every parent row with this id is updated, because the loop does not break after a
            // match.
            boolean isTargetId = dynamicObject.getLong("cusfieldid") == cusFieldId;
            if (isTargetId) {
                Object obj = dynamicObject.get(propertyName);
                // Localized values are copied as the child row's locale string, so all languages
                // carry over rather than only the single new value.
                if (obj instanceof OrmLocaleValue) {
                    ILocaleString localeString = rowEntity.getLocaleString(propertyName);
                    dynamicObject.set(propertyName, localeString);
                } else {
                    // The plain-value write is wrapped in beginInit/endInit on the parent model,
                    // so it is applied as initialisation of that model.
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                }

                isTarget = true;
            }
        }
        // Fallback for rows without a matching id: oldValue is compared against the parent field
        // number. For example, renaming "abc" to "abd" finds the parent custom-field row still
        // numbered "abc" under the same entity.
        if (!isTarget) {
            for (DynamicObject dynamicObject : collection) {
                boolean isEntityId = entityId.equals(dynamicObject.getString("childentity"));
                boolean isCusField = dynamicObject.getBoolean("iscusfield");
                boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(oldValue);
                if (isCusField && isEntityId && isFieldNumber) {
                    parentDataModel.beginInit();
                    dynamicObject.set(propertyName, newValue);
                    parentDataModel.endInit();
                }
            }
        }
        // Refreshes the parent grid and sends the pending actions to the parent view so the change
        // appears there.
        view.getParentView().updateView("tpltreeentryentity");
        view.sendFormAction(view.getParentView());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The main entity number fixes which metadata the tree helper and every later lookup in
        // this plugin use.
        this.mainEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
        TreeView treeView = getTreeView();
        treeHelper = new EntityTreeServiceHelper(treeView, mainEntityNumber);
        treeView.addTreeNodeCheckListener(this);
        treeView.setRootVisible(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Builds the full tree with an empty keyword, then caches it as JSON. The cached copy is
        // what checkTreeNode, treeNodeCheck and the callbacks deserialize later.
        Boolean isImport = (Boolean) this.getView().getFormShowParameter().getCustomParam("isImport");
        TreeNode treeNode = treeHelper.reBuildWholeTree(isImport, "", true);

        this.getView().getPageCache().put("rootNode", SerializationUtils.toJsonString(treeNode));
        // 初始化选中元数据字段
        treeHelper.initCheckedNodeMap(this.getView(), treeNode);
        // Order matters: the checked map is initialised from the fresh tree before the helper gets
        // it as root and re-applies the checked and edit state.
        treeHelper.setRootNode(treeNode);
        treeHelper.resetCheckedNode(this.getView());
        treeHelper.resetEdit(this.getView());

        // 查看状态下搜索框不可编辑
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        this.getView().setEnable(!OperationStatus.VIEW.toString().equals(operationStatus), SEARCHAP);

        // The tree is locked in view status by default. A non-blank "treeLockFlag" in the parent
        // page cache overrides this: "Y" locks and any other value unlocks, and the same flag also
        // hides or shows the operation column.
        boolean isTreeLock = OperationStatus.VIEW.toString().equals(operationStatus);

        // 查看取模板页面锁定字段，如果为Y则树不可编辑并隐藏操作列
        String treeLockFlag = this.getView().getParentView().getPageCache().get("treeLockFlag");
        if (StringUtils.isNotBlank(treeLockFlag)) {
            isTreeLock = "Y".equals(treeLockFlag);
            this.getView().setVisible(!isTreeLock, "operationcolumnap");
        }
        // The root and every descendant get the same disabled flag, applied by the recursion
        // below.
        TreeNode treeNodeRoot = treeHelper.getRootNode();
        treeNodeRoot.setDisabled(isTreeLock);
        List<TreeNode> children = treeNodeRoot.getChildren();
        updateChildNodes(children, isTreeLock);

    }

    /**
     * Walks the tree depth-first and sets the disabled flag on each node. A null or empty child
     * list ends the recursion.
     */
    private void updateChildNodes(List<TreeNode> nodes, boolean disabled) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(node -> {
                node.setDisabled(disabled);
                List<TreeNode> children = node.getChildren();
                updateChildNodes(children, disabled);
            });
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // The keyword search always rebuilds in import mode, unlike afterBindData, which uses the
        // "isImport" parameter.
        Boolean isImport = true;
        // 获取用户输入的关键字
        String searchText = evt.getText();
        if (HRStringUtils.isEmpty(searchText)) {

            // 关键字为空即返回全部，不论是否上次是树的搜索模式
            // 用空关键字重构整棵树，用于显示全树
            treeHelper.reBuildWholeTree(isImport, searchText, false);
            treeHelper.resetCheckedNode(this.getView());
            this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "false");
            this.getView().updateView(TREEVIEW);
        } else {
            TreeView treeView = this.getTreeView();
            // 不论当前是普通树模式还是搜索后的结果，都直接用关键字去搜索结果
            boolean notFound = treeHelper.reBuildTreeBySearchKey(treeView, isImport, searchText);
            // The view is refreshed and the flag set to "true" only when the helper reports that
            // the keyword was found. Otherwise the tree and flag are left as they were.
            if (!notFound) {
                treeHelper.resetCheckedNode(this.getView());
                this.getPageCache().put(PAGECACHE_SEARCH_MODE_KEY, "true");
                this.getView().updateView(TREEVIEW);
            }
        }
    }

    /**
     * Applies a check or uncheck to the entry fields and then saves the updated checked set. The
     * grid is refreshed only after the set has been cached.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        //获取树形控件中选中数据的集合
        Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(this.getView());
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();
        // 根据节点checked状态更新checkedNodeMap
        if ("1010".equals(nodeId)) {
            //选中所有
            TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {
                List<TreeNode> childrenLv3 = child.getChildren();
                for (TreeNode treeNode : childrenLv3) {
                    String[] split = treeNode.getId().split("\\.");
                    String fieldNumber = split[1];
                    TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(), mainEntityNumber, fieldNumber, checked);
                }
            }
        } else {
            // Any other node id goes through checkTreeNode, which may defer some fields to a
            // confirmation dialog.
            checkTreeNode(this.getView(), checkedNode, nodeId, checked);
        }
        //更新checkedNodeMap
        treeHelper.setCheckedNodeToCache(this.getView(), checkedNode);
        //更新单据体
        TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
    }


    /**
     * 根据节点id，从根节点下面搜索对应的节点(三级节点)
     */
    public TreeNode getTreeNodeById(String nodeId) {
        // Searches the cached tree, not the live control, so it reflects the tree as last built by
        // afterBindData or a rebuild.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootNode"), TreeNode.class);
        List<TreeNode> childrenLv2 = rootNode.getChildren();
        for (TreeNode child : childrenLv2) {
            String id = child.getId();
            if (id.equals(nodeId)) {
                List<TreeNode> childrenLv3 = child.getChildren();
                for (TreeNode treeNode : childrenLv3) {
                    if (nodeId.equals(treeNode.getId())) {
                        return treeNode;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 从树形结构（存在3层父子层级）找到对应的叶子节点
     *
     * @param treeNode     根节点
     * @param targetNodeId 需要查找的节点id
     * @param targetNodes  结果集合
     */
    public void search(TreeNode treeNode, String targetNodeId, List<TreeNode> targetNodes) {
        // Descends into every node with a non-null child list and compares ids only on nodes whose
        // child list is null. A node with an empty child list is therefore never matched itself.
        for (TreeNode node : treeNode.getChildren()) {
            if (node.getChildren() != null) {
                search(node, targetNodeId, targetNodes);
            } else if (node.getId().equals(targetNodeId)) {
                targetNodes.add(node);
            }
        }
    }

    /**
     * Classifies nodeId against the main entity's sub-entities. A matching key means a whole
     * entity was toggled; otherwise the id is taken as a field number.
     */
    private void checkTreeNode(IFormView view, Set<TreeNode> checkedNode, String nodeId, Boolean checked) {
        // 根据nodeId，从根节点下面搜索对应的节点
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // 拿到所有子实体，若当前被选中节点在其中，说明它是实体
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        EntityType entityType = allEntities.get(nodeId);
        List<String> toCheckDefField = Lists.newArrayListWithExpectedSize(16);
        if (Objects.isNull(entityType)) {
            String fieldNumber = nodeId;
            // 二次确认系统必定字段
            if (Boolean.TRUE.equals(checked) && isDefField(fieldNumber)) {
                String message = String.format(Locale.ROOT,
                        ResManager.loadKDString("\u5b57\u6bb5\u3010%s\u3011\u5df2\u914d\u7f6e\u540e\u53f0\u9ed8\u8ba4\u503c\uff0c\u82e5\u914d\u7f6e\u4e3a\u5bfc\u5165\u5b57\u6bb5\u4f1a\u6e05\u7a7a\u540e\u53f0\u9ed8\u8ba4\u503c\uff0c\u786e\u8ba4\u6b64\u64cd\u4f5c\uff1f", "EntityTreeListPlugin_2", "hrmp-hies-common"), fieldNumber);
                view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumber, this));
                return;
            }
            TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);

            // Only the first leaf matching the id is updated and focused. The code requires at
            // least one match in the cached tree.
            List<TreeNode> nodes = new ArrayList<>();
            search(rootNode, nodeId, nodes);
            TemplateFormCommonUtil.updateEntryField(checkedNode, nodes.get(0), view, mainEntityNumber, fieldNumber, checked);
            TreeView treeView = this.getTreeView();
            treeView.focusNode(nodes.get(0));
        } else {
            // For an entity, each field under the matching second-level node is toggled
            // immediately, except default-valued fields. Those are collected for a single combined
            // confirmation whether the node is being checked or unchecked.
            TreeNode rootNode = SerializationUtils.fromJsonString(view.getPageCache().get("rootNode"), TreeNode.class);
            List<TreeNode> childrenLv2 = rootNode.getChildren();
            for (TreeNode child : childrenLv2) {
                String id = child.getId();
                if (id.equals(nodeId)) {
                    List<TreeNode> childrenLv3 = child.getChildren();
                    for (TreeNode treeNode : childrenLv3) {
                        String fieldNumber = treeNode.getId();
                        // 字段必定字段，追加待处理最后提示
                        if (isDefField(fieldNumber)) {
                            toCheckDefField.add(fieldNumber);
                        } else {
                            // 其余逻辑正常进行（选中 / 取消）
                            TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, this.getView(), mainEntityNumber, fieldNumber, checked);
                        }
                    }
                }
            }
        }

        // Parent-node cleanup runs before the confirmation dialog opens, so it happens even if the
        // user later answers No.
        TemplateFormCommonUtil.deleteParentNode(view);
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(toCheckDefField)) {
            // 系统必定字段二次确认处理
            String fieldNumbers = Joiner.on(",").join(toCheckDefField);
            String message = String.format(Locale.ROOT,
                    ResManager.loadKDString("\u5b57\u6bb5\u3010%s\u3011\u5df2\u914d\u7f6e\u540e\u53f0\u9ed8\u8ba4\u503c\uff0c\u82e5\u914d\u7f6e\u4e3a\u5bfc\u5165\u5b57\u6bb5\u4f1a\u6e05\u7a7a\u540e\u53f0\u9ed8\u8ba4\u503c\uff0c\u786e\u8ba4\u6b64\u64cd\u4f5c\uff1f", "EntityTreeListPlugin_2", "hrmp-hies-common"), fieldNumbers);
            view.showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRMCALLBACK_SAVE + ":" + fieldNumbers, this));
        }
    }


    /**
     * Builds the set of "deffieldnumber" values from every "cusfieldentryentity" row on each call.
     * These are the fields that already have a default value configured.
     */
    private boolean isDefField(String fieldNumber) {
        Set<String> fieldNumberList = TemplateFormCommonUtil.getAllListIdSet(getModel(), "cusfieldentryentity", "deffieldnumber");
        return fieldNumberList.contains(fieldNumber);
    }

    /**
     * 确认回调事件监听，判断用户点击的确认按钮
     *
     * @param messageBoxClosedEvent 弹框事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id is matched by containment, so every id built with the prefix reaches
        // this branch.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.contains(CONFIRMCALLBACK_SAVE)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                IFormView view = this.getView();
                if (view != null) {
                    // 确认后勾选字段，清空后台默认值并移除对应的默认值行
                    String[] split = callBackId.split(":");
                    String fieldStr = split[1];
                    String[] fieldList = fieldStr.split(",");
                    for (String fieldNumber : fieldList) {
                        // The tree node is looked up before the default-value rows are scanned, so
                        // the field must exist in the cached tree.
                        TreeNode treeNode = getTargetNode(fieldNumber);

                        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("cusfieldentryentity");
                        Iterator<DynamicObject> iterator = entryEntity.iterator();
                        int i = 0;
                        // targetIndex starts at 0 and is only replaced when a default-value row
                        // matches this field number.
                        int targetIndex = 0;
                        while (iterator.hasNext()) {
                            DynamicObject dynamicObject = iterator.next();
                            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("deffieldnumber"));
                            if (isFieldNumber) {
                                targetIndex = i;
                                //获取树形控件中选中数据的集合
                                Set<TreeNode> checkedNode = EntityTreeServiceHelper.getCheckedNode(view);

                                // The confirmed field is checked, the checked set is saved, and
                                // the parent's "defvalprop" for it is set to an empty string
                                // before the grid is refreshed.
                                TemplateFormCommonUtil.updateEntryField(checkedNode, treeNode, view, mainEntityNumber, fieldNumber, true);
                                EntityTreeServiceHelper.putCheckedNode(view, checkedNode);
                                TemplateFormCommonUtil.updateParentEntry(view, mainEntityNumber, fieldNumber, "defvalprop", "");

                                TemplateFormCommonUtil.refreshChildEntryFieldDisplay(view);
                                break;
                            }
                            i++;
                        }
                        // The default-value row is removed outside the scan loop, after the
                        // iterator is no longer used.
                        view.getModel().deleteEntryRow("cusfieldentryentity", targetIndex);
                    }
                }
            } else {
                IFormView view = this.getView();
                if (view != null) {
                    // On No or close, each field from the callback id is unchecked in the tree by
                    // id, undoing the check the user had just made.
                    String[] split = callBackId.split(":");
                    String fieldStr = split[1];
                    String[] fieldList = fieldStr.split(",");
                    for (String nodeId : fieldList) {
                        // 非确认状态取消勾选当前系统字段
                        this.getTreeView().uncheckNode(nodeId);
                    }
                }

            }
        }
    }

    /**
     * Resolves a single field number to its tree node through the helper. An empty result makes
     * get() throw NoSuchElementException.
     */
    private TreeNode getTargetNode(String fieldNumber) {
        String rootNodeStr = this.getView().getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        // 记录树节点
        List<String> fieldNumberList = Lists.newArrayList(fieldNumber);
        Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
        EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
        return treeNodeList.stream().findFirst().get();
    }

    /**
     * Same lookup as getTargetNode for several field numbers. Duplicates collapse because the
     * results are first gathered in a set.
     */
    private List<TreeNode> getTargetNodeList(List<String> fieldNumberList) {
        String rootNodeStr = this.getView().getPageCache().get("rootNode");
        TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
        List<TreeNode> children = rootNode.getChildren();
        // 记录树节点
        Set<TreeNode> treeNodeList = Sets.newHashSetWithExpectedSize(1);
        EntityTreeServiceHelper.checkNodes(children, fieldNumberList, treeNodeList);
        return Lists.newArrayList(treeNodeList);
    }


    /**
     * Recurses only while a node's parent id equals the id passed in.
     */
    private void checkChildren(String nodeId, Boolean checked, TreeNode rootNode) {
        String parentId = rootNode.getParentid();
        if (parentId.equals(nodeId)) {
            List<TreeNode> children = rootNode.getChildren();
            for (TreeNode treeNode : children) {
                checkChildren(treeNode.getId(), checked, treeNode);
            }
        }
    }

    /**
     * 获取内嵌树控件，TreeViewAp为内嵌树控件的key
     *
     * @return TreeView类型的控件
     */
    private TreeView getTreeView() {
        return this.getView().getControl(TREEVIEW);
    }

    /**
     * 执行操作前事件，这里主要用来判断单据体选中行是否为字段。
     *
     * @param args 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the first selected row is inspected. With no selection, the operation goes ahead
        // unchanged.
        EntryGrid entryGrid = this.getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }

        int rowNum = selectRows[0];
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        boolean isField = dynamicObject.getBoolean("isfield");
        // 如果所选中的数据是实体 ，则不能进行删除等操作
        if (!isField) {
            // Rows with "isfield" false are entity rows, so any operation started on them is
            // cancelled.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        IFormView view = this.getView();
        IDataModel parentModel = this.getView().getParentView().getModel();
        // Template type "IMPT", in any letter case, makes the tree rebuild after a delete use
        // import mode.
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
        String operationStatus = (String) this.getView().getFormShowParameter().getCustomParam("operationStatus");
        if (OperationStatus.VIEW.toString().equals(operationStatus)) {
            return;
        }

        // "new" adds a blank custom field named "" whose number is the shortest run of spaces not
        // yet used in the grid.
        if (args.getOperateKey().equals("new")) {
            String cusFieldName = "";
            // 自定义字段, 编码以空格顺延
            String cusFieldNumber = getCusFieldNumber();
            createEntry(cusFieldNumber, cusFieldName);
        } else if (args.getOperateKey().equals("delete")) {

            EntryGrid entryGrid = this.getControl("treeentryentity");
            // 获取当前选中行
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int rowNum = selectRows[0];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
            boolean isCusField = dynamicObject.getBoolean("iscusfield");
            String selectFieldNumber = dynamicObject.getString("fieldnumber");
            if (isCusField) {
                // The custom-field id is read before the row is deleted. It is the key used to
                // find the matching parent row.
                long cusFieldId = dynamicObject.getLong("cusfieldid");
                view.getModel().deleteEntryRow("treeentryentity", rowNum);

                // Falls back to entity plus field number when no parent row carries the id.
                int fieldIndex = getParentEntryIndex(mainEntityNumber, selectFieldNumber, cusFieldId);
                parentModel.deleteEntryRow("tpltreeentryentity", fieldIndex);
                view.getParentView().updateView("tpltreeentryentity");
                view.sendFormAction(view.getParentView());
            } else {
                // The must-input list is a comma-separated string. Blanks are trimmed and empty
                // parts dropped, so "a, b,," becomes [a, b].
                String entityMustInputField = TemplateFormCommonUtil.getEntityMustInputField(this.getView().getParentView().getModel(), mainEntityNumber);
                List<String> mustInputFieldList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(entityMustInputField);

                // 系统字段，如果取消的是同步字段则不允许删除
                if (mustInputFieldList.contains(selectFieldNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5b57\u6bb5\u4f5c\u4e3a\u6570\u636e\u552f\u4e00\u66ff\u6362\u503c\uff0c\u4e0d\u53ef\u5220\u9664\u3002", "EntityTreeListPlugin_3", "hrmp-hies-common"));
                    return;
                }
                // 取消勾选并标记为不导入
                DynamicObject dyn = view.getModel().getEntryEntity("treeentryentity").get(rowNum);
                dyn.set("ischecked", false);
                dyn.set("isimport", false);
                // 主表数据同步
                TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"), selectFieldNumber, "ischecked", false);
                TemplateFormCommonUtil.updateParentEntry(view, dyn.getString("childentity"), selectFieldNumber, "isimport", false);

                // cacheDisableEntry receives the row index while the row still exists, so it must
                // run before deleteEntryRow.
                TemplateFormCommonUtil.cacheDisableEntry(view, selectFieldNumber, rowNum);

                view.getModel().deleteEntryRow("treeentryentity", rowNum);

                // 重构树并重置勾选状态
                TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false);
                treeHelper.initCheckedNodeMap(this.getView(), treeNode);
                treeHelper.setRootNode(treeNode);
                treeHelper.resetCheckedNode(this.getView());
                treeHelper.resetEdit(this.getView());
            }
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        } else if (args.getOperateKey().equals("moveentryup") || args.getOperateKey().equals("moveentrydown")) {
            TemplateFormCommonUtil.refreshChildEntryFieldDisplay(this.getView());
        }
    }

    /**
     * Example: with rows numbered " " and "  " already present, the loop tries both, then returns
     * three spaces.
     */
    private String getCusFieldNumber() {
        // 自定义字段, 编码以空格顺延
        StringBuilder sb = new StringBuilder(CUSFIELD_FIELDNUMBER);
        while (exists(sb.toString())) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Compares against every "fieldnumber" in the grid. A null number never equals the candidate.
     */
    private boolean exists(String fieldNumber) {
        DynamicObjectCollection dynColl = this.getView().getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dyn : dynColl) {
            String dynFieldNumber = dyn.getString("fieldnumber");
            if (fieldNumber.equals(dynFieldNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 新增一行数据
     */
    private void createEntry(String fieldNumber, String fieldName) {
        IFormView view = this.getView();
        IDataModel parentModel = this.getView().getParentView().getModel();
        String tmpltype = (String) parentModel.getValue("tmpltype");
        boolean isImportTpl = "IMPT".equalsIgnoreCase(tmpltype);
        EntryGrid entryGrid = this.getControl("treeentryentity");
        // 获取当前选中行
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        int rowNum = selectRows[0];

        String cusfieldName = ResManager.loadKDString("(\u81ea\u5b9a\u4e49\u5b57\u6bb5)", "EntityTreeListPlugin_0", "hrmp-hies-common");
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();
        // One generated id is used as both "id" and "cusfieldid" in the child and parent rows.
        // updateParentEntry and getParentEntryIndex later pair the two rows by this value.
        Long id = DBServiceHelper.genLongIds("tpltreeentryentity", 1)[0];
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        dynamicObject.set("id", id);
        dynamicObject.set("cusfieldid", id);
        dynamicObject.set("fieldnumber", fieldNumber);
        dynamicObject.set("tplentityname", cusfieldName);
        dynamicObject.set("childentity", mainEntityNumber);
        dynamicObject.set("fieldname", fieldName);
        dynamicObject.set("isfield", true);
        dynamicObject.set("ischecked", true);
        dynamicObject.set("iscusfield", true);
        dynamicObject.set("isimport", true);
        dynamicObject.set("imptattr", "");

        DynamicObject selectedRow = this.getModel().getEntryRowEntity("treeentryentity", rowNum);
        String selectFieldNumber = selectedRow.getString("fieldnumber");
        dynamicObject.set("pid", selectedRow.get("pid"));
        // The field values are set both on the template object and on the row that
        // createNewEntryRow returns, so the inserted row holds them whatever the insert copied.
        int newEntryRow = this.getModel().createNewEntryRow("treeentryentity", rowNum + 1, dynamicObject);

        DynamicObject newObject = this.getModel().getEntryEntity("treeentryentity").get(newEntryRow);
        newObject.set("fieldnumber", fieldNumber);
        newObject.set("tplentityname", cusfieldName);
        newObject.set("cusfieldid", id);
        newObject.set("childentity", mainEntityNumber);
        newObject.set("fieldname", fieldName);
        newObject.set("ischecked", true);
        newObject.set("isfield", true);
        newObject.set("iscusfield", true);
        newObject.set("isimport", true);
        newObject.set("imptattr", "");
        entryGrid.selectRows(newEntryRow);

        // 父页面单据体新增
        int fieldIndex = getParentEntryIndex(mainEntityNumber, selectFieldNumber);

        DynamicObjectType pDynamicObjectType =
                view.getParentView().getModel().getEntryEntity("tpltreeentryentity").getDynamicObjectType();
        DynamicObject pDynamicObject = new DynamicObject(pDynamicObjectType);
        pDynamicObject.set("id", id);
        pDynamicObject.set("cusfieldid", id);
        pDynamicObject.set("fieldnumber", fieldNumber);
        pDynamicObject.set("childentity", mainEntityNumber);
        pDynamicObject.set("fieldname", fieldName);
        pDynamicObject.set("isfield", true);
        pDynamicObject.set("ischecked", true);
        pDynamicObject.set("iscusfield", true);
        pDynamicObject.set("isimport", true);
        pDynamicObject.set("imptattr", "");

        DynamicObject pEntity = this.getView().getParentView().getModel().getEntryRowEntity("tpltreeentryentity", fieldIndex);
        pDynamicObject.set("pid", pEntity.get("pid"));
        int pEntryRow = this.getView().getParentView().getModel().createNewEntryRow("tpltreeentryentity", fieldIndex + 1, pDynamicObject);

        DynamicObject pNewObject = this.getView().getParentView().getModel().getEntryEntity("tpltreeentryentity").get(pEntryRow);
        pNewObject.set("fieldnumber", fieldNumber);
        pNewObject.set("cusfieldid", id);
        pNewObject.set("childentity", mainEntityNumber);
        pNewObject.set("fieldname", fieldName);
        pNewObject.set("ischecked", true);
        pNewObject.set("isfield", true);
        pNewObject.set("iscusfield", true);
        pNewObject.set("isimport", true);
        pNewObject.set("imptattr", "");

        view.getParentView().updateView("tpltreeentryentity");
        view.sendFormAction(view.getParentView());

        // 重构树并重置勾选状态
        TreeNode treeNode = treeHelper.reBuildWholeTree(isImportTpl, "", false);
        treeHelper.initCheckedNodeMap(this.getView(), treeNode);
        treeHelper.setRootNode(treeNode);
        treeHelper.resetCheckedNode(this.getView());

        entryGrid.selectRows(newEntryRow);
    }


    /**
     * Opens the custom-field form as a 440 by 330 modal. Its close callback uses the bare prefix,
     * which closedCallBack matches exactly.
     */
    private void showCusFieldConfForm() {
        // 初始化MVC需要的参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要打开的目标表单的ID
        showParameter.setFormId("hies_cusfieldconf");
        // 初始化open style
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 初始化css样式
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("440");
        styleCss.setHeight("330");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 关闭后由closedCallBack处理返回数据
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRMCALLBACK_SAVE));
        this.getView().showForm(showParameter);
    }


    /**
     * 左侧单据体的字段编码或字段名称改变后，同步到父页面单据体
     *
     * @param args 数据改变后事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the first change in the change set is forwarded, with its row index, old and new
        // value.
        String propertyName = args.getProperty().getName();
        String entryEntity = args.getProperty().getParent().getName();
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        int row = changeSet[0].getRowIndex();
        IFormView view = this.getView();
        // Only number and name edits in "treeentryentity" are mirrored. Edits to other properties
        // stay local to this grid.
        if (("fieldnumber".equals(propertyName) || "fieldname".equals(propertyName)) && "treeentryentity".equals(entryEntity)) {
            updateParentEntry(view, row, propertyName, newValue, oldValue);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Accepts return data only as a Map. It expects "fieldname" as an OrmLocaleValue and
        // "fieldnumber" as a String, and passes the name's string form to createEntry.
        if (HRStringUtils.equals(CONFIRMCALLBACK_SAVE, closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> data = (Map<String, Object>) returnData;
                OrmLocaleValue fieldName = (OrmLocaleValue) data.get("fieldname");
                String fieldNumber = (String) data.get("fieldnumber");
                createEntry(fieldNumber, fieldName.toString());
            }
        }
    }

    /**
     * Returns the position of the first parent row for this entity and field number, stopping at
     * the first match. If no row matches, the result is 0.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber) {
        DynamicObjectCollection collection = getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        int i = 0;
        int targetIndex = 0;
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
            boolean isFieldNumber = fieldNumber.equals(dynamicObject.getString("fieldnumber"));
            if (isEntityId && isFieldNumber) {
                targetIndex = i;
                break;
            }
            i++;
        }
        return targetIndex;


    }

    /**
     * Runs two passes over the parent rows with separate iterators. The first pass matches by
     * custom-field id. Only if that finds nothing does the second pass match custom-field rows by
     * entity and number, with 0 as the result when neither pass matches.
     */
    private int getParentEntryIndex(String mainEntityNumber, String fieldNumber, Long cusFieldId) {
        DynamicObjectCollection collection = getView().getParentView().getModel().getEntryEntity("tpltreeentryentity");


        Iterator<DynamicObject> idIterator = collection.iterator();
        Iterator<DynamicObject> iterator = collection.iterator();

        int i = 0;
        int targetIndex = 0;
        boolean isTarget = false;
        while (idIterator.hasNext()) {
            DynamicObject dynamicObject = idIterator.next();
            boolean isTargetId = dynamicObject.getLong("cusfieldid") == cusFieldId;
            if (isTargetId) {
                targetIndex = i;
                isTarget = true;
                break;
            }
            i++;
        }
        if (!isTarget) {
            // The counter is reset because the first pass left it at the collection size.
            i = 0;
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = iterator.next();
                boolean isEntityId = mainEntityNumber.equals(dynamicObject.getString("childentity"));
                boolean isCusField = dynamicObject.getBoolean("iscusfield");
                boolean isFieldNumber = dynamicObject.getString("fieldnumber").equals(fieldNumber);
                if (isCusField && isEntityId && isFieldNumber) {
                    targetIndex = i;
                    break;
                }
                i++;
            }
        }
        return targetIndex;
    }
}
