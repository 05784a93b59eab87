// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;

public class DateTimeField extends Field<DateTimeField> {
    @Override
    public FieldEdit createEdit() {
        return new DateTimeEdit();
    }
}
