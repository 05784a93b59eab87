// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.IListDataProvider;

/** The model of a list page: the columns to read and the provider of the last read. */
public class ListModel implements IListModel {
    private boolean needKeyFields;
    private List<ListField> listFields = new ArrayList<>();
    private IListDataProvider provider;

    @Override
    public void setNeedKeyFields(boolean needKeyFields) { this.needKeyFields = needKeyFields; }

    @Override
    public void setListFields(List<ListField> listFields) { this.listFields = listFields; }

    @Override
    public IListDataProvider getProvider() { return provider; }

    public void setProvider(IListDataProvider provider) { this.provider = provider; }
}
