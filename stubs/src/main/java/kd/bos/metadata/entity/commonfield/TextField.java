// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.TextEdit;
import kd.bos.form.field.FieldEdit;

public class TextField extends Field<TextField> {
    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
