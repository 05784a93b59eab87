// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A tree node as a plain bean (round-trips through JSON); a leaf keeps children == null. */
public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean disabled;
    private int level;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened, int level) {
        this(parentid, id, text);
        this.isOpened = isOpened;
        this.level = level;
    }

    public String getParentid() { return parentid; }

    public void setParentid(String parentid) { this.parentid = parentid; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }

    public List<TreeNode> getChildren() { return children; }

    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }

    public boolean getDisabled() { return disabled; }

    public void setDisabled(boolean disabled) { this.disabled = disabled; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** Finds the node with the id in this node and its descendants down to the given depth. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
