// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** A long number (the "id" primary key is one); kept as a Long, 0 when never set. */
public class LongProp extends PKFieldProp {
    private boolean refId;

    public LongProp() {
    }

    public LongProp(boolean refId) {
        this.refId = refId;
    }

    @Override
    public Object createDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        return toLong(value);
    }

    static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return toLong(((kd.bos.dataentity.entity.DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        return s.isEmpty() ? 0L : new java.math.BigDecimal(s).longValue();
    }
}
