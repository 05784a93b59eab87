// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;

public class MulComboField extends ComboField {
    @Override
    public FieldEdit createEdit() {
        return new MulComboEdit();
    }
}
