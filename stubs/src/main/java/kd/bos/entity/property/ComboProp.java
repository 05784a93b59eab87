// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field; kept as the item value (a String). */
public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item whose value is given (null when there is none). */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }

    @Override
    public Object createDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        return value == null ? null : value.toString();
    }
}
