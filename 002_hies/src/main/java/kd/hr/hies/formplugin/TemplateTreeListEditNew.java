/*
 * Drives a tree list of import/export template configurations: a lazily loaded tree of cloud, app
 * and entity nodes on the left filters the template list on the right. Only clouds and apps that
 * own an entity bound by some template appear, worked out by getEntityCloudIdList and reused by
 * getCloudNodes and getAppNodesBy. refreshNode loads each level on expand, and buildTreeListFilter
 * turns the clicked node into an entity filter. treeNodeClick caches the clicked entity's number
 * in the page cache, which the new-template button then passes to the add form. On export,
 * afterQueryOfExport fills display names into each template's field rows, and after a partly
 * failed batch delete only the failed rows stay selected.
 */
package kd.hr.hies.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.TreeListBizAppsPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.TemplateConfService;
import kd.hr.hies.business.upgrade.UpdateTplDataService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Methods called here but not declared in the class, such as isTopNode, getBillIdInCloud,
 * getBillIdInApp, getTreeModel and getSelectedRows, come from TreeListBizAppsPlugin or its
 * ancestors.
 */
public class TemplateTreeListEditNew extends TreeListBizAppsPlugin {
    /**
     * Used in three ways: as the template field holding the bound entity, as the prefix of
     * "entity_id" read during export, and as the custom parameter key set in beforeShowBill.
     */
    private static final String BIZOBJECT = "entity";
    private static final String NEW = "tblnew";
    private static final String COPY = "tblcopy";
    private static final String ASSIGN = "assign";
    private static final String OP_REFRESH = "refresh";

    /**
     * Custom parameter key under which the new-template form receives the entity number cached by
     * treeNodeClick.
     */
    private static final String BINDENTITYID = "bindEntityId";
    /**
     * Shared action id for both forms opened in itemClick, so closing either one makes
     * closedCallBack refresh the list.
     */
    private static final String CLOSECALLBACK_SAVE="closeCallBack_save";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default list data provider before the list is built, so every list query
        // goes through TemplateListDataProvider.
        args.setListDataProvider(new TemplateListDataProvider());
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only the new-template button is registered here; itemClick also handles the assign key,
        // and beforeItemClick handles copy and assign.
        this.addClickListeners(NEW);
        // The standard new, edit and delete buttons are hidden; new templates are created only
        // through the custom new-template item.
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
        // Both UpdateTplDataService update routines run each time the list initializes, before any
        // tree or list data is loaded.
        UpdateTplDataService.updateTplF7FieldFormatConfig();
        UpdateTplDataService.updateTplEntitydescription();
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        ITreeModel treeModel = this.getTreeModel();
        TreeNode root = treeModel.getRoot();
        root.setIsOpened(true);
        // The root opens straight onto the cloud level; each cloud comes back with an empty
        // children list, so its apps are fetched later by refreshNode.
        root.setChildren(this.getCloudNodes());
        // Hidden again after the inherited tree setup, so that setup cannot bring the standard
        // buttons back.
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    public void itemClick(ItemClickEvent evt) {
        BillShowParameter parameter = new BillShowParameter();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case NEW:
                parameter.setFormId("hies_diaetplconf_new");
                parameter.setCaption(ResManager.loadKDString("新增引入引出模板", "TemplateTreeListEdit_9", "hrmp-hies-common"));
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                // Holds the number of the entity node last clicked in the tree, or nothing after
                // an app, cloud or root click; when present, the new form opens already bound to
                // that entity.
                String bindEntityId = pageCache.get("_IMPORTTEMPLATETREELIST_BIZOBJID_");
                if(StringUtils.isNotBlank(bindEntityId)){
                    parameter.setCustomParam(BINDENTITYID,bindEntityId);
                }
                parameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SAVE));
                this.getView().showForm(parameter);
                break;
            case ASSIGN:
                ListSelectedRowCollection selectedRows=getSelectedRows();
                // Takes the first selected row without checking; beforeItemClick has already
                // cancelled the click unless exactly one non-preset template is selected.
                ListSelectedRow selectedRow=selectedRows.get(0);
                Object primaryKeyValue=selectedRow.getPrimaryKeyValue();

                BillShowParameter showParameter=new BillShowParameter();
                showParameter.setFormId("hies_diaetplconf");
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("分配使用人","TemplateTreeListEdit_7", "hrmp-hies-common"));
                showParameter.setPkId(primaryKeyValue);

                StyleCss styleCss=new StyleCss();
                styleCss.setWidth("1000");
                styleCss.setHeight("600");
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // Opens the same configuration form in edit mode, but as a 1000 by 600 modal
                // marked with btn=assign so the form can switch to its user-assignment behaviour.
                showParameter.setCustomParam("btn","assign");
                showParameter.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_SAVE));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }
    public void beforeItemClick(BeforeItemClickEvent evt) {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case COPY:
                // Copy is blocked only when nothing is selected; any number of selected rows
                // passes through.
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的模板。","TemplateTreeListEdit_6", "hrmp-hies-common"));
                    evt.setCancel(true);
                }
                break;
            case ASSIGN:
                // Assign is checked in three steps, in this order: at least one row, then no more
                // than one row, then the template must not be system preset; the breaks stop at
                // the first failure so only one tip shows.
                if (selectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择模板。","TemplateTreeListEdit_11", "hrmp-hies-common"));
                    evt.setCancel(true);
                    break;
                }
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。","TemplateTreeListEdit_12", "hrmp-hies-common"));
                    evt.setCancel(true);
                    break;
                }
                Object primaryKeyValue=selectedRows.get(0).getPrimaryKeyValue();
                // Loads the full template to read its preset flag; presets cannot have users
                // assigned.
                DynamicObject template=TemplateConfService.load(primaryKeyValue);
                if(template.getBoolean("issyspreset")){
                    this.getView().showTipNotification(ResManager.loadKDString("预置模板不支持操作。","TemplateTreeListEdit_8", "hrmp-hies-common"));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取云节点
     *
     * @return 云节点集合
     */
    private List<TreeNode> getCloudNodes() {
        // 获取所有云
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("hbss_cloud");
        // Reads the cloud field of every hbss_cloud record sorted by index; that sort order later
        // decides the order of cloud nodes in the tree.
        DynamicObject[] hrClouds = cloudHelper.queryOriginalArray("cloud", new QFilter[0], "index");
        Pair<Set<Object>, Set<Object>> pair=getEntityCloudIdList();
        // Left holds the ids of clouds and right the ids of apps that own an entity bound by some
        // template.
        Set<Object> cloudIds=pair.getLeft(); Set<Object> appIds=pair.getRight();
        //过滤掉没有实体的云
        Object[] hrCloudIds = Arrays.stream(hrClouds).filter(el -> {
            String pkValue = el.getString("cloud");
            return cloudIds.contains(pkValue);
        }).map(el -> el.getString("cloud")).toArray();
        // 从云树里筛选出自己的云节点
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(Arrays.copyOf(hrCloudIds, hrCloudIds.length, String[].class), appIds.toArray(new String[0]),null,"app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null) {
            return new ArrayList<>();
        }
        // 调整云的顺序，按照hrCloudIds的数组顺序进行组装
        List<TreeNode> cloudOrderNodes = new ArrayList<>();
        for (Object cloudId : hrCloudIds) {
            // 找出树节点的云
            for (TreeNode cloudNode : clouds) {
                if (cloudId.equals(cloudNode.getId())) {
                    cloudNode.setChildren(new ArrayList<>());
                    cloudOrderNodes.add(cloudNode);
                }
            }
        }
        return cloudOrderNodes;
    }

    //查询数据里的实体所属的云、应用
    public Pair<Set<Object>,Set<Object>> getEntityCloudIdList(){
        // Both sets stay empty when no template exists, which leaves the tree with no cloud nodes.
        Set<Object> cloudIdSet=new HashSet<>(16);
        Set<Object> appIdSet=new HashSet<>(16);

        // Walks three hops: every template's bound entity id, then each entity's business app from
        // bos_entityobject, then each app's cloud from bos_devportal_bizapp; templates with no
        // bound entity and entities with no app are skipped.
        DynamicObject[] objects=BusinessDataServiceHelper.load("hies_diaetplconf", BIZOBJECT, new QFilter[0]);
        if(!ArrayUtils.isEmpty(objects)){
            Set<Object> entityIdSet=Arrays.stream(objects).filter(o->Objects.nonNull(o.getDynamicObject(BIZOBJECT))).map(o->o.getDynamicObject(BIZOBJECT).getPkValue()).collect(Collectors.toSet());

            DynamicObject[] appObjects=BusinessDataServiceHelper.load("bos_entityobject", "bizappid", new QFilter[]{new QFilter("id","in",entityIdSet)});
            appIdSet=Arrays.stream(appObjects).filter(o->Objects.nonNull(o.getDynamicObject("bizappid"))).map(o->o.getDynamicObject("bizappid").getPkValue()).collect(Collectors.toSet());

            DynamicObject[] cloudObjects=BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud", new QFilter[]{new QFilter("id","in",appIdSet)});
            cloudIdSet= Arrays.stream(cloudObjects).map(o->o.getDynamicObject("bizcloud").getPkValue()).collect(Collectors.toSet());
        }
        return Pair.of(cloudIdSet,appIdSet);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Keeps only templates whose entity matches one of the importable, non-template entity
        // numbers from getBillNumbers.
        e.addCustomQFilter(new QFilter(BIZOBJECT,"in", this.getBillNumbers()));

        //获取公共的引入引出模板
        e.addCustomQFilter(new QFilter("source","in",Arrays.asList("normal","")));
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Looks the node up at most 20 levels deep and adds the node's entity filter; cancelling
        // the event stops the default tree-list filter from being built on top of it.
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode node = root.getTreeNode(nodeId, 20);
        QFilter filter = this.getFilter(node);
        e.addQFilter(filter);
        e.setCancel(true);
    }

    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        TreeNode root = this.getTreeModel().getRoot();
        // Called when a node is expanded or refreshed; the children come from getChildNodes, and
        // the node is expanded in the view only when it was found in the tree model.
        TreeNode parent = root.getTreeNode(nodeId, 20);
        List<TreeNode> childNodes = this.getChildNodes(root, parent);
        e.setChildNodes(childNodes);
        if (parent != null) {
            this.getTreeListView().getTreeView().expand(nodeId);
        }
    }

    private List<TreeNode> getChildNodes(TreeNode root, TreeNode parent) {
        // The root yields the ordered cloud nodes; other nodes branch on their data, where cloud
        // and app nodes carry "cloud" and "app".
        if (kd.bos.dataentity.utils.StringUtils.equals(parent.getId(), root.getId())) {
            return this.getCloudNodes();
        } else {
            String key = (String) parent.getData();
            switch (key) {
                case "cloud":
                    return this.getAppNodesBy(parent.getId());
                case "app":
                    // An app node lists the entities of its master app together with every app
                    // that shares that master, as resolved by getAppIdsBy.
                    return this.getBillNodesBy(this.getAppIdsBy(parent.getId()));
                // Entity nodes carry their entity number as data, so they fall to the default
                // branch and get no children.
                case "number":
                default:
                    return new ArrayList<>();
            }
        }
    }

    protected List<TreeNode> getBillNodesBy(List<String> appIds) {
        String fields = "id, number, name, bizappid";
        // Candidate entities must be base, bill or query-list models, not templates, open to
        // import, and inside the given apps.
        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);
        QFilter appIdFilter = new QFilter("bizappid", "in", appIds);
        QFilter entityIdFilter = null;
        // Limits the entities further to those bound by some template; when no template exists,
        // entityIdFilter stays null and only the other conditions narrow the query.
        DynamicObject[] diaeTplObjects = BusinessDataServiceHelper.load("hies_diaetplconf", BIZOBJECT, new QFilter[0]);
        if (!ArrayUtils.isEmpty(diaeTplObjects)) {
            Set<Object> entityIdSet = Arrays.stream(diaeTplObjects)
                    .filter(o -> Objects.nonNull(o.getDynamicObject(BIZOBJECT)))
                    .map(o -> o.getDynamicObject(BIZOBJECT).getPkValue())
                    .collect(Collectors.toSet());
            entityIdFilter = new QFilter("id", "in", entityIdSet);
        }

        QFilter[] filters = new QFilter[]{modelTypeFilter, isTemplateFilter, enableImportFilter, appIdFilter, entityIdFilter};
        // RunModeServiceHelper adds its blacklist condition on the dentityid field to the filter
        // array before the query.
        filters = RunModeServiceHelper.getEntityIdBlacklistFilters(filters, "dentityid");
        DynamicObject[] objects = BusinessDataServiceHelper.load("bos_entityobject", fields, filters);
        List<TreeNode> billNodes = new ArrayList<>(objects.length);

        for (DynamicObject object : objects) {
            String nodeId = object.getString("id");
            String name = object.getLocaleString("name").toString();
            // Each entity node hangs under its app by bizappid_id and stores the entity number as
            // data, which treeNodeClick later caches for the new form.
            String parentId = object.getString("bizappid_id");
            String data = object.getString("number");
            TreeNode node = this.createTreeNode(nodeId, name, parentId, data);
            billNodes.add(node);
        }

        return billNodes;
    }

    private TreeNode createTreeNode(String nodeId, String name, String parentId, String data) {
        TreeNode node = new TreeNode();
        node.setText(name);
        node.setParentid(parentId);
        node.setId(nodeId);
        node.setData(data);
        return node;
    }

    public List<TreeNode> getAppNodesBy(String cloudNodeId) {
        Pair<Set<Object>,Set<Object>> entityCloudIdList=this.getEntityCloudIdList();
        Set<Object> appIds=entityCloudIdList.getRight();
        // Asks for the runtime tree of this one cloud, limited to apps that own a template-bound
        // entity, then picks the node matching cloudNodeId out of the returned clouds.
        TreeNode root = (TreeNode) BizAppServiceHelp.getRuntimeSubsysTree(new String[]{cloudNodeId},appIds.toArray(new String[0]),null,"app");
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds != null && !clouds.isEmpty()) {
            List<TreeNode> currCloud = clouds.stream().filter(cloud -> cloud.getId().equals(cloudNodeId)).collect(Collectors.toList());
            List<TreeNode> apps = currCloud.get(0).getChildren();
            if (apps != null && !apps.isEmpty()) {
                for (TreeNode app : apps) {
                    if (app != null) {
                        // Clearing each app's children makes its entities load only on expand,
                        // through getChildNodes and getBillNodesBy.
                        app.setChildren(new ArrayList<>(0));
                    }
                }
                return apps;
            } else {
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    private List<String> getAppIdsBy(String appId) {
        DynamicObjectCollection allApps = BizAppServiceHelp.getAllBizApps();
        // Finds the app by id; when its type is "0" its own id is used as the master id, otherwise
        // its masterid field is used.
        String masterId = allApps.stream().filter(obj -> kd.bos.dataentity.utils.StringUtils.equals(appId, obj.getString("id"))).findFirst().map(app -> {
            String appType = app.getString("type");
            return kd.bos.dataentity.utils.StringUtils.equals("0", appType) ? app.getString("id") : app.getString("masterid");
        }).orElse("");
        // Example: for master M with apps X and Y whose masterid is M, asking for X returns [M, X,
        // Y] in getAllBizApps order; an unknown id or a blank master gives an empty list.
        return kd.bos.dataentity.utils.StringUtils.isBlank(masterId) ? new ArrayList<>() : allApps.stream().filter(obj -> {
            String otherAppId = obj.getString("id");
            String otherMasterId = obj.getString("masterid");
            return kd.bos.dataentity.utils.StringUtils.equals(masterId, otherAppId) || kd.bos.dataentity.utils.StringUtils.equals(masterId, otherMasterId);
        }).map(obj -> obj.getString("id")).collect(Collectors.toList());
    }

    private QFilter getFilter(TreeNode node) {
        String nodeId = node.getId();
        // The top node gets no filter, so the list shows every template that passes setFilter.
        if (this.isTopNode(nodeId)) {
            return null;
        } else {
            String key = (String) node.getData();
            switch (key) {
                case "cloud":
                    return new QFilter("entity", "in", this.getBillIdInCloud(nodeId));
                case "app":
                    return new QFilter("entity", "in", this.getBillIdInApp(nodeId));
                // Entity nodes store their number as data, so they reach the default branch, which
                // matches the template's entity against the node id.
                case "number":
                default:
                    return new QFilter("entity", "=", nodeId);
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillOperationStatus billStatus = e.getParameter().getBillStatus();
        // Every open other than add-new is switched to view mode, both in the form status and the
        // bill status.
        if (!OperationStatus.ADDNEW.name().equals(billStatus.name())) {
            e.getParameter().setStatus(OperationStatus.VIEW);
            e.getParameter().setBillStatus(BillOperationStatus.VIEW);
        }

        BillShowParameter param = e.getParameter();
        BusinessDataServiceHelper.loadSingle(e.getParameter().getPkId(),"hies_diaetplconf");
        String currentNodeId = super.getTreeModel().getCurrentNodeId().toString();
        String rootId = super.getTreeModel().getRoot().getId();
        // Only when an entity node is current, that is, a node that is not the root and whose id
        // has neither "cloud_" nor "app_" in it, does the bill get that node id as its entity and
        // an empty tree parent id.
        if (!currentNodeId.contains("cloud_") && !currentNodeId.contains("app_") && !rootId.equals(currentNodeId)) {
            param.setCustomParam( "tree_parent_id", null);
            param.setCustomParam(BIZOBJECT, currentNodeId);
        }
    }
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        this.getTreeModel().setNodeClickExpand(false);
        String nodeId = treenodeevent.getNodeId().toString();
        // Searches at most 10 levels deep, while buildTreeListFilter and refreshNode search up to
        // 20.
        TreeNode node = this.getTreeModel().getRoot().getTreeNode(nodeId, 10);
        // The cached entity number is always cleared first, so a click on a node not found in the
        // tree or with no data leaves no stale binding for the new-template button.
        this.getPageCache().remove("_IMPORTTEMPLATETREELIST_BIZOBJID_");
        if( node != null && node.getData() != null ) {
            String nodeData = (String)node.getData();
            // Only a node with a null children list whose data is neither app nor cloud keeps its
            // data; cloud and app nodes always have a children list set, so they cache null.
            if (node.getChildren() != null || "app".equals(nodeData) || "cloud".equals(nodeData)) {
                nodeData = null;
            }

            this.getPageCache().put("_IMPORTTEMPLATETREELIST_BIZOBJID_", nodeData);
        }

        super.treeNodeClick(treenodeevent);
    }


    public static boolean checkPagePermission(String permissionItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Checks the current user's function permission on bas_manageprinttpl with org id 0; only
        // a result of exactly 1 counts as allowed.
        int checkResult= PermissionServiceHelper.checkFunctionPermission(userId,0L,"bas_manageprinttpl",permissionItemId);
        return checkResult == 1;
    }
    private List<String> getBillNumbers() {
        String fields="number";
        String orderby = "bizappid asc";

        QFilter modelTypeFilter = new QFilter("modeltype", "in", Arrays.asList("BaseFormModel", "BillFormModel", "QueryListModel"));
        QFilter isTemplateFilter = new QFilter("istemplate", "=", Boolean.FALSE);
        QFilter enableImportFilter = new QFilter("enableimport", "=", Boolean.TRUE);

        // Lists numbers of base, bill and query-list entities that allow import and are not
        // templates, ordered by app; setFilter uses the list to restrict templates.
        DataSet ds=ORM.create().queryDataSet("bos_entityobject", "bos_entityobject",fields, new QFilter[]{modelTypeFilter,enableImportFilter,isTemplateFilter}, orderby);
        List<String> billNumbers=new ArrayList<>();
        try{
            Iterator<Row> rows = ds.iterator();
            while(rows.hasNext()) {
                Row row = rows.next();
                billNumbers.add(row.getString("number"));
            }} finally {
            // The DataSet is closed in finally so its query resources are released even when
            // reading a row throws.
            ds.close();
        }
        return billNumbers;
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // 辅助填动态属性
        DynamicObject[] datas = e.getQueryValues();
        for (DynamicObject data : datas) {
            // Each exported template row is enriched from the metadata of the entity it is bound
            // to; rows with a blank entity id are passed over unchanged.
            String bizObjectId = data.getString(BIZOBJECT + "_id");
            try {
                if (StringUtils.isNotBlank(bizObjectId)) {
                    MainEntityType mainEntityType=EntityMetadataCache.getDataEntityType(bizObjectId);
                    Map<String, IDataEntityProperty> properties = mainEntityType.getAllFields();
                    Map<String, EntityType> entities = mainEntityType.getAllEntities();
                    // Rows are enriched only when the bound entity's field map has a
                    // treeentryentity key; otherwise the template's field rows export as stored.
                    IDataEntityProperty dataEntityProperty=properties.get("treeentryentity");
                    if(dataEntityProperty!=null){
                        DynamicObjectCollection arr = data.getDynamicObjectCollection("treeentryentity");
                        for (DynamicObject row : arr) {
                            String fieldKey = row.getString("entitynumber");
                            IDataEntityProperty prop = properties.get(fieldKey);
                            // Each step runs only when the export row type has the target
                            // property, so exports that leave out entityname or exportprop columns
                            // are skipped here.
                            if (row.getDynamicObjectType().getProperty("entityname") != null) {
                                setEntityName(row, entities, prop, fieldKey);
                            }
                            if (row.getDynamicObjectType().getProperty("exportprop") != null) {
                                String exportprop = row.getString("exportprop");
                                if (StringUtils.isNotBlank(exportprop)) {
                                    setExportPropName(row, entities, prop, exportprop);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure stops the whole export; the message is prefixed with the entity id,
                // and a formatted stack trace replaces the plain message only for
                // non-KDBizException errors when the system parameter asks to show stack traces.
                String errMsg = !(ex instanceof KDBizException) && SystemParamServiceHelper.isShowStackTrace() ? ListExporter.formatException(ex) : ex.getMessage();
                throw new RuntimeException(String.format(ResManager.loadKDString("(对象标识：%s) ",  "TemplateTreeListEdit_3", "hrmp-hies-common"),bizObjectId) + errMsg);
            }
        }
    }

    private void setExportPropName(DynamicObject row, Map<String, EntityType> entities, IDataEntityProperty prop, String exportpropStr) {
        List<String> propNames = new ArrayList<>();
        // A field that is not a basedata field cannot export sub-properties, so its exportprop is
        // cleared and no exportpropname is written.
        if (!(prop instanceof IBasedataField)) {
            row.set("exportprop", null);
            return;
        }

        // Item-class and flex fields have no fixed basedata type, so only the plain substrings
        // "name" and "number" in the stored value are recognised and mapped to the generic name
        // and number labels.
        if (prop instanceof ItemClassProp || prop instanceof FlexProp) {
            if (exportpropStr.contains("name")) {
                propNames.add(new LocaleString(ResManager.loadKDString("名称",  "TemplateTreeListEdit_4", "hrmp-hies-common")).toString());
            }
            if (exportpropStr.contains("number")) {
                propNames.add(new LocaleString(ResManager.loadKDString("编码",  "TemplateTreeListEdit_5", "hrmp-hies-common")).toString());
            }
        } else {
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
            // The stored value is a comma-separated list of property names; the set drops
            // duplicates and is then used to mark which names were matched.
            Set<String> exportProps = new HashSet<>(Arrays.asList(StringUtils.split(exportpropStr, ',')));
            DataEntityPropertyCollection properties = type.getProperties();

            for (IDataEntityProperty refProp : properties) {
                // Matched names are removed from the set, so after the loop only names that are
                // not exportable properties of the basedata type remain; labels follow the type's
                // property order, not the stored order.
                if (!(refProp instanceof AttachmentProp) && refProp instanceof IFieldHandle && ((IFieldHandle) refProp).isExportable() && exportProps.remove(refProp.getName())) {
                    LocaleString disp = refProp.getDisplayName();
                    propNames.add(disp != null && StringUtils.isNotBlank(disp.toString()) ? disp.toString() : refProp.getName());
                }
            }

            // A leftover "name" or "number" is put at the front under the type's name or number
            // property label; number is inserted last, so it ends up before name. Example:
            // "name,number" with neither matched gives the number label then the name label.
            if (exportProps.contains("name")) {
                String displayProp = type.getNameProperty();
                propNames.add(0, this.getPropDisplayName(properties, displayProp, new LocaleString(ResManager.loadKDString("名称",  "TemplateTreeListEdit_4", "hrmp-hies-common"))).toString());
            }
            if (exportProps.contains("number")) {
                String numberProp = type.getNumberProperty();
                propNames.add(0, this.getPropDisplayName(properties, numberProp, new LocaleString(ResManager.loadKDString("编码",  "TemplateTreeListEdit_5", "hrmp-hies-common"))).toString());
            }
        }

        // When no label was found the exportprop value itself is cleared, while exportpropname
        // below is still written, as an empty string.
        if (propNames.isEmpty()) {
            row.set("exportprop", null);
        }

        if (row.getDynamicObjectType().getProperty("exportpropname") != null) {
            row.set("exportpropname", String.join(",", propNames));
        }
    }

    private Object getPropDisplayName(DataEntityPropertyCollection properties, String propKey, LocaleString defaultDisplay) {
        // Falls back to the given default label when the type has no such property key or the key
        // is not in its property collection.
        if (propKey == null) {
            return defaultDisplay;
        } else {
            IDataEntityProperty prop = properties.get(propKey);
            if (prop != null) {
                return this.getPropDisplayName(prop);
            }
        }

        return defaultDisplay;
    }

    private void setEntityName(DynamicObject row, Map<String, EntityType> entities, IDataEntityProperty prop, String fieldKey) {
        if (prop != null) {
            row.set("entityname", this.getPropDisplayName(prop));
        } else {
            // For a key that is not a field, the name is chosen in this order: a sub-entity's
            // display name, the header label for "billhead", the internal-code label for "id" or
            // keys ending in ".id", the parent-code label for keys ending in ".pid"; any other key
            // leaves entityname unchanged.
            EntityType entityType = entities.get(fieldKey);
            if (entityType != null) {
                row.set("entityname", this.getEntityDisplayName(entityType));
            } else if ("billhead".equals(fieldKey)) {
                row.set("entityname", ResManager.loadKDString("单据头",  "TemplateTreeListEdit_0", "hrmp-hies-common"));
            } else if (!"id".equals(fieldKey) && !fieldKey.endsWith(".id")) {
                if (fieldKey.endsWith(".pid")) {
                    row.set("entityname", ResManager.loadKDString("上级内码",  "ITemplateTreeListEdit_2", "hrmp-hies-common"));
                }
            } else {
                row.set("entityname", ResManager.loadKDString("内码",  "TemplateTreeListEdit_1", "hrmp-hies-common"));
            }
        }
    }

    private Object getEntityDisplayName(EntityType entityType) {
        LocaleString display = entityType.getDisplayName();
        // A missing or blank display name falls back to the entity's key name, so the exported
        // column is never blank when metadata exists.
        return display != null && !StringUtils.isBlank(display.toString()) ? display.toString() : entityType.getName();
    }

    private Object getPropDisplayName(IDataEntityProperty prop) {
        LocaleString display = prop.getDisplayName();
        // Same fallback for fields: a missing or blank display name yields the field key.
        return display != null && !StringUtils.isBlank(display.toString()) ? display.toString() : prop.getName();
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSECALLBACK_SAVE.equals(actionId)) {
            // Both the new-template tab and the assign modal close with this action id, and either
            // one triggers a list refresh so saved changes appear.
            this.getView().invokeOperation(OP_REFRESH);
        }
    }

    /**
     * 表格批量操作时，如果有部分数据删除失败，则选中操作失败的数据
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only a failed delete operation with the "delete" key and a non-null result reaches the
        // reselection logic.
        if (formOperate instanceof Delete) {
            if (StringUtils.equals("delete", operateKey)
                    && args.getOperationResult() != null
                    && !args.getOperationResult().isSuccess()) {

                BillList billList = this.getView().getControl("billlistap");

                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                final int selectedSize = selectedRows.size();
                // With a single selected row there is nothing to narrow down, so the selection is
                // left as it is.
                if (selectedSize == 1) {
                    return;
                }

                Set<Object> errorPkIds = args.getOperationResult().getValidateResult().getErrorPkIds();
                final int errRowSize = errorPkIds.size();
                // When every selected row failed, no row was removed, so the current selection
                // already matches the failures.
                if (selectedSize == errRowSize) {
                    return;
                }

                // Rows are sorted by row key so that successCount counts only the successful rows
                // above the current one.
                List<ListSelectedRow> sortSelectedRowKeys = selectedRows.stream()
                        .sorted(Comparator.comparing(ListSelectedRow::getRowKey))
                        .collect(Collectors.toList());

                List<Integer> finalRowKey = new ArrayList<>(8);
                int successCount = 0;
                // Example: rows 0 to 3 selected, rows 1 and 3 fail. Row 0 succeeds, so the count
                // becomes 1 and row 1 maps to 0; row 2 succeeds, so the count becomes 2 and row 3
                // maps to 1. Rows 0 and 1 are then selected.
                for (int i = 0; i < sortSelectedRowKeys.size(); i++) {
                    ListSelectedRow selectedRow = sortSelectedRowKeys.get(i);
                    int rowKey = selectedRow.getRowKey();
                    if (errorPkIds.contains(selectedRow.getPrimaryKeyValue())) {
                        // 选中报错的数据并处理索引变动：前面有几个成功了，就要减几
                        finalRowKey.add(rowKey - successCount);
                    } else {
                        successCount++;
                    }
                }

                // The shifted keys point at the failed rows in the list after the deleted rows are
                // gone, and selectRows marks them there.
                int[] errRowKeys = finalRowKey.stream().mapToInt(Integer::intValue).toArray();
                billList.selectRows(errRowKeys);

            }
        }
    }
}
