// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.field;

import java.util.Map;

import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;

/** A reference to an HR person query entity. */
public class PersonField extends BasedataField {
    private String personEntityName;

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }

    @Override
    public FieldEdit createEdit() {
        PersonEdit e = new PersonEdit();
        e.setPersonEntityName(personEntityName);
        e.setDisplayProp(getDisplayProp());
        e.setEditSearchProp(getEditSearchProp());
        return e;
    }

    @Override
    public void fillMeta(Map<String, Object> meta) {
        super.fillMeta(meta);
        meta.put("personEntityName", personEntityName);
    }
}
