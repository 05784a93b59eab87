// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.edit;

/** The edit of a person field: which person entity it lists and which list form picks it. */
public class PersonEdit extends QueryEdit {
    private String personEntityName;
    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private String listModel;

    public String getPersonEntityName() {
        return personEntityName;
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public String getListModel() {
        return listModel;
    }

    public void setListModel(String listModel) {
        this.listModel = listModel;
    }
}
