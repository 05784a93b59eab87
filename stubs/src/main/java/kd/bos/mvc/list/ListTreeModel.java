// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class ListTreeModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private boolean nodeClickExpand = true;

    public ListTreeModel(TreeNode root) {
        this.root = root;
        this.currentNodeId = root.getId();
    }

    @Override
    public TreeNode getRoot() { return root; }

    @Override
    public Object getCurrentNodeId() { return currentNodeId; }

    public void setCurrentNodeId(Object nodeId) { this.currentNodeId = nodeId; }

    @Override
    public void setNodeClickExpand(boolean expand) { this.nodeClickExpand = expand; }
}
