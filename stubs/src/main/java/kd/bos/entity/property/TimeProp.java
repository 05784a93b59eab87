// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** Time of day; kept as the number of seconds since midnight (Integer). */
public class TimeProp extends FieldProp {

    @Override
    public Object convert(Object value, Object oldValue) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new java.math.BigDecimal(s).intValue();
    }
}
