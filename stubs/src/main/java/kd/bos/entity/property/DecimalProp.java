// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private int scale = 10;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object createDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value == null || value instanceof BigDecimal) {
            return value == null ? BigDecimal.ZERO : value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
