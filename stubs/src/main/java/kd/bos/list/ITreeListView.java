// Part of the stand-in for the host platform (not the real host).
package kd.bos.list;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IFormView {
    TreeView getTreeView();
}
