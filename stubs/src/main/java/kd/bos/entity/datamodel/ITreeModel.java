// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root, the current (clicked) node and whether a click expands it. */
public interface ITreeModel {
    TreeNode getRoot();

    Object getCurrentNodeId();

    void setNodeClickExpand(boolean expand);
}
