// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDataModel;

/** The model of a bill form (entity type "bill" or "base"). */
public class BillModel extends FormDataModel {
    public BillModel(MainEntityType type) {
        super(type);
    }
}
