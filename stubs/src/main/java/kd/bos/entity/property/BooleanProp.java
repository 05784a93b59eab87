// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object createDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value == null || value instanceof Boolean) {
            return value == null ? Boolean.FALSE : value;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
