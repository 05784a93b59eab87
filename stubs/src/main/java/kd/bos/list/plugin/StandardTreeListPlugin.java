// Part of the stand-in for the host platform (not the real host).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

/**
 * Base of tree-list plug-ins. A search box's enter (FormView.searchEnter) reaches search; on a list view a node
 * click fires treeNodeClick, refreshNode and buildTreeListFilter.
 */
public abstract class StandardTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {
    public void initializeTree(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    @Override
    public void search(SearchEnterEvent e) {
    }

    public ITreeModel getTreeModel() {
        return getView() instanceof ListView ? ((ListView) getView()).getTreeModel() : null;
    }

    public ITreeListView getTreeListView() { return (ITreeListView) getView(); }
}
