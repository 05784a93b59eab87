// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.edit;

/** The edit of a person field: which person entity it lists and which list form picks it. */
public class PersonEdit extends QueryEdit {
    private String personEntityName;
    private String billFormId;
    private String displayProp;
    private String editSearchProp;
    private String listModel;

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public void setListModel(String listModel) {
        this.listModel = listModel;
    }
}
