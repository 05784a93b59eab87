/*
 * Shows a field tree that the opening form passes as JSON in the "treenodes" custom parameter, and
 * remembers the last clicked node in the page cache. On OK it returns that node to the parent as
 * {"currNodeId": node id}; both buttons close the form.
 */
package kd.hr.hies.formplugin;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 实体字段选择：展示父页面传入的字段树（treenodes），确定时返回所选节点 {"currNodeId": 节点id}
 */
public class SubEntityFieldF7Plugin extends HRDynamicFormBasePlugin implements TreeNodeClickListener {
    private static final String TREEVIEW = "treeviewap";
    private static final String CACHE_CURRNODEID = "currNodeId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parameter holds one serialized root TreeNode, which is deserialized and added as the
        // single top node.
        String nodes = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeView treeView = this.getControl(TREEVIEW);
        // Clearing first keeps a second bind from showing the tree twice.
        treeView.deleteAllNodes();
        treeView.addNode(SerializationUtils.fromJsonString(nodes, TreeNode.class));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The page cache keeps the choice between requests; each click overwrites it, so only the
        // last clicked node is returned.
        this.getPageCache().put(CACHE_CURRNODEID, (String) evt.getNodeId());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String currNodeId = this.getPageCache().get(CACHE_CURRNODEID);
        // OK with no node clicked returns nothing, and cancel never returns data; the form closes
        // in every case.
        if ("btnok".equals(((Control) evt.getSource()).getKey()) && currNodeId != null) {
            this.getView().returnDataToParent(Collections.singletonMap(CACHE_CURRNODEID, currNodeId));
        }
        this.getView().close();
    }
}
