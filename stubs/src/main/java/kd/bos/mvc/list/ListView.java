// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * A (tree) list page, opened for a form whose "form" section has "kind": "list". It lists the objects of the entity
 * named by "entity" (default: the form number) in the grid "billlistap", with the tree "treeview" whose root has id
 * "rootId" (default "0"). Acts: clickNode, selectListRows, showBill, exportList, refresh (also by the operation
 * "refresh").
 */
public class ListView extends FormView implements ITreeListView, kd.bos.list.IListView {
    private final ListModel listModel = new ListModel();
    private final ListTreeModel treeModel;
    private final String listEntity;
    private final List<QFilter> treeFilters = new ArrayList<>();

    public ListView(FormShowParameter parameter) {
        super(parameter);
        String entity = formMeta.getString("entity");
        String billFormId = parameter instanceof kd.bos.list.ListShowParameter ? ((kd.bos.list.ListShowParameter) parameter).getBillFormId() : null;
        this.listEntity = billFormId != null ? billFormId : entity != null ? entity : parameter.getFormId();
        String rootId = formMeta.getString("rootId");
        this.treeModel = new ListTreeModel(new TreeNode("", rootId != null ? rootId : "0", formMeta.getString("rootText")));
    }

    /** A list view also hands out the proxy that fires the list events on its plug-ins. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == FormViewPluginProxy.class ? (T) new AbstractListViewPluginProxy(this) : super.getService(type);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<StandardTreeListPlugin> event) {
        fire(p -> {
            if (p instanceof StandardTreeListPlugin) {
                event.accept((StandardTreeListPlugin) p);
            }
        });
    }

    @Override
    protected void openPage() {
        super.openPage();
        if (isClosed()) {
            return;
        }
        EventObject e = new EventObject(this);
        fireTree(p -> p.initializeTree(e));
        getTreeView().addNode(treeModel.getRoot());
        refresh();
    }

    public ListTreeModel getTreeModel() { return treeModel; }

    @Override
    public kd.bos.entity.datamodel.IListModel getListModel() { return listModel; }

    public String getListEntity() { return listEntity; }

    @Override
    public TreeView getTreeView() { return ensure("treeview", TreeView.class); }

    public BillList getBillList() { return ensure("billlistap", BillList.class); }

    private <T extends kd.bos.form.control.Control> T ensure(String key, Class<T> type) {
        T c = getControl(key);
        if (c == null) {
            try {
                c = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            c.setKey(key);
            createControlIndex(Collections.singletonList(c));
        }
        return c;
    }

    /** Reads the rows again: setFilter, the current node's tree filter, the data provider (beforeCreateListDataProvider). */
    public void refresh() {
        SetFilterEvent filterEvent = new SetFilterEvent(this);
        fireList(p -> p.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(filterEvent.getCustomQFilters());
        filters.addAll(treeFilters);
        if (parameter instanceof kd.bos.list.ListShowParameter) {
            filters.addAll(((kd.bos.list.ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        kd.bos.form.control.Control fc = getControl("filtercontainerap");
        if (fc instanceof kd.bos.filter.FilterContainer) {
            filters.addAll(((kd.bos.filter.FilterContainer) fc).getConditions());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(listEntity);
        provider.setQFilters(filters);
        getBillList().setRows(provider.getData(0, Integer.MAX_VALUE));
        getBillList().setQueryFilters(filters, null);
        listModel.setProvider(provider);
    }

    /** A user clicks a tree node: treeNodeClick, refreshNode (its children join the tree), buildTreeListFilter, then the rows are read again. */
    public void clickNode(String nodeId) {
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, Integer.MAX_VALUE);
        treeModel.setCurrentNodeId(nodeId);
        TreeNodeEvent click = new TreeNodeEvent(getTreeView(), node == null ? null : node.getParentid(), nodeId);
        fireTree(p -> p.treeNodeClick(click));
        RefreshNodeEvent refresh = new RefreshNodeEvent(getTreeView(), nodeId);
        fireTree(p -> p.refreshNode(refresh));
        if (node != null && refresh.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(refresh.getChildNodes()));
        }
        BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(getTreeView(), nodeId);
        fireTree(p -> p.buildTreeListFilter(build));
        treeFilters.clear();
        treeFilters.addAll(build.getQFilters());
        refresh();
    }

    /** A user selects rows of the list (indexes among the rows shown). */
    public void selectListRows(int... rows) { getBillList().selectRows(rows); }

    /** A user opens the bill of a row: beforeShowBill may change the parameter, then the bill form opens. */
    public void showBill(int row) {
        DynamicObject o = getBillList().getRows().get(row);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(listEntity);
        p.setPkId(o.getPkValue());
        p.setStatus(kd.bos.bill.OperationStatus.EDIT);
        p.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        fireList(l -> l.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    /** A user exports the list: the rows shown (or the selected ones) after afterQueryOfExport. */
    public DynamicObject[] exportList() {
        ListSelectedRowCollection sel = getBillList().getSelectedRows();
        List<DynamicObject> rows = new ArrayList<>();
        if (sel.isEmpty()) {
            rows.addAll(getBillList().getRows());
        } else {
            sel.forEach(r -> rows.add(getBillList().getRows().get(r.getRowKey())));
        }
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, rows.toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(e));
        return e.getQueryValues();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() { return getBillList().getSelectedRows(); }

    @Override
    protected void executeOperation(String type, JSONObject op, OperationResult result) {
        if ("refresh".equals(type)) {
            refresh();
        } else if ("delete".equals(type)) {
            delete(result);
        } else {
            super.executeOperation(type, op, result);
        }
    }

    /**
     * The list's delete: removes the selected objects, except system-preset ones (issyspreset), which fail with their
     * ids in the validate result; the rows are read again and the selection is kept for afterDoOperation.
     */
    private void delete(OperationResult result) {
        ListSelectedRowCollection sel = getBillList().getSelectedRows();
        List<Object> pks = new ArrayList<>();
        for (kd.bos.entity.datamodel.ListSelectedRow r : sel) {
            DynamicObject o = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), listEntity);
            if (o != null && o.containsProperty("issyspreset") && o.getBoolean("issyspreset")) {
                result.getValidateResult().getErrorPkIds().add(r.getPrimaryKeyValue());
            } else {
                pks.add(r.getPrimaryKeyValue());
            }
        }
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(
            kd.bos.entity.EntityMetadataCache.getDataEntityType(listEntity), pks.toArray());
        result.getSuccessPkIds().addAll(pks);
        result.setSuccess(result.getValidateResult().getErrorPkIds().isEmpty());
        refresh();
        getBillList().setSelectedRows(sel);
    }
}
