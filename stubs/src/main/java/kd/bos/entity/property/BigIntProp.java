// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** A big integer; kept as a Long. */
public class BigIntProp extends IntegerProp {

    @Override
    public Object createDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value, Object oldValue) {
        return LongProp.toLong(value);
    }
}
