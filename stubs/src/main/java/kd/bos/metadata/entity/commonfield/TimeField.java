// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.TimeEdit;
import kd.bos.form.field.FieldEdit;

public class TimeField extends Field<TimeField> {
    @Override
    public FieldEdit createEdit() {
        return new TimeEdit();
    }
}
