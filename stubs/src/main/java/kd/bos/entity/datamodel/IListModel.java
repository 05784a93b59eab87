// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.list.IListDataProvider;

/** The model of a list page: the columns it reads and the provider that reads its rows. */
public interface IListModel {
    void setNeedKeyFields(boolean needKeyFields);

    void setListFields(List<ListField> listFields);

    IListDataProvider getProvider();
}
