// Part of the stand-in for the host platform (not the real host).
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormShowParameter;

/** What opens a list: the list form, the entity it lists (billFormId) and how it is opened. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean showTitle = true;
    private boolean hasRight;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter(null, null);
    private ListUserOption listUserOption;

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }

    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }

    public ListUserOption getListUserOption() { return listUserOption; }
}
