// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object createDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value == null || value instanceof Integer) {
            return value == null ? 0 : value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0 : new java.math.BigDecimal(s).intValue();
    }
}
