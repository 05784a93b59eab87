// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root, the current (clicked) node and whether a click expands it. */
public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    boolean isNodeClickExpand();

    void setNodeClickExpand(boolean expand);
}
