// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends TreeNodeEvent {
    private List<TreeNode> childNodes;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source, null, nodeId);
    }

    public List<TreeNode> getChildNodes() { return childNodes; }

    public void setChildNodes(List<TreeNode> childNodes) { this.childNodes = childNodes; }
}
