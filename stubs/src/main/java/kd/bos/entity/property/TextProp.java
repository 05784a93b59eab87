// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** Text; kept as a String, "" when never set. */
public class TextProp extends FieldProp {
    private int maxLenth = 255;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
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
