// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * A tree shown on a page: its nodes, checked ids, focused and expanded nodes. Calls from plug-in code only change
 * what is shown; check() plays a user's tick and fires the listeners.
 */
public class TreeView extends Control {
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checkedIds = new LinkedHashSet<>();
    private final Map<String, TreeNode> updatedNodes = new HashMap<>();
    private final Set<String> expandedIds = new LinkedHashSet<>();
    private boolean rootVisible = true;
    private String focusNodeId;

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        if (!checkListeners.contains(l)) {
            checkListeners.add(l);
        }
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        if (!clickListeners.contains(l)) {
            clickListeners.add(l);
        }
    }

    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }

    public void deleteAllNodes() {
        nodes.clear();
        checkedIds.clear();
        updatedNodes.clear();
        focusNodeId = null;
    }

    public void addNode(TreeNode node) { nodes.add(node); }

    public List<TreeNode> getNodes() { return nodes; }

    /** Sends a new state of a node to the page (findNode gives it from then on; the added nodes stay as they are). */
    public void updateNode(TreeNode node) { updatedNodes.put(node.getId(), node); }

    public TreeNode findNode(String id) {
        if (updatedNodes.containsKey(id)) {
            return updatedNodes.get(id);
        }
        for (TreeNode n : nodes) {
            TreeNode f = n.getTreeNode(id, Integer.MAX_VALUE);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) { focusNodeId = node == null ? null : node.getId(); }

    public void treeNodeClick(String parentId, String nodeId) { focusNodeId = nodeId; }

    public void expand(String nodeId) { expandedIds.add(nodeId); }

    public void checkNode(TreeNode node) { checkedIds.add(node.getId()); }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            checkedIds.add(n.getId());
        }
    }

    public void uncheckNode(String nodeId) { checkedIds.remove(nodeId); }

    public void treeNodeCheck(String parentId, String nodeId, boolean checked) {
        if (checked) {
            checkedIds.add(nodeId);
        } else {
            checkedIds.remove(nodeId);
        }
    }

    public Set<String> getCheckedIds() { return checkedIds; }

    /** A user ticks or unticks a node: the state changes, then every check listener gets the event. */
    public void check(String nodeId, boolean checked) {
        TreeNode n = findNode(nodeId);
        treeNodeCheck(null, nodeId, checked);
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    /** A user clicks a node: it gets the focus, then every node click listener gets the event. */
    public void clickNode(String nodeId) {
        TreeNode n = findNode(nodeId);
        focusNodeId = nodeId;
        TreeNodeEvent evt = new TreeNodeEvent(this, n == null ? null : n.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(evt);
        }
    }
}
