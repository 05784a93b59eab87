// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() { return listDataProvider; }

    public void setListDataProvider(ListDataProvider listDataProvider) { this.listDataProvider = listDataProvider; }
}
