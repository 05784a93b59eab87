// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;

public class DateField extends DateTimeField {
    @Override
    public FieldEdit createEdit() {
        return new DateEdit();
    }
}
