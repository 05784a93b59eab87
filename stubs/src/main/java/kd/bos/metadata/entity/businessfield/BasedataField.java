// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<BasedataField> {
    private String baseEntityId;
    private String displayProp;
    private String editSearchProp;
    private String numberProp;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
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

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    @Override
    public FieldEdit createEdit() {
        return new BasedataEdit();
    }

    @Override
    public void fillMeta(Map<String, Object> meta) {
        meta.put("baseEntityId", baseEntityId);
        meta.put("displayProp", displayProp);
    }
}
