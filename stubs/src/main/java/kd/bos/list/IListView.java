// Part of the stand-in for the host platform (not the real host).
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

/** A list page. */
public interface IListView extends IFormView {
    IListModel getListModel();
}
