// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class DecimalField extends Field<DecimalField> {
    @Override
    public FieldEdit createEdit() {
        return new DecimalEdit();
    }
}
