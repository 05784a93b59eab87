// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.FieldEdit;

public class IntegerField extends Field<IntegerField> {
    @Override
    public FieldEdit createEdit() {
        return new IntegerEdit();
    }
}
