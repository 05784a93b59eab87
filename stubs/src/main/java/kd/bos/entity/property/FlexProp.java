// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** A flex field: a reference to a combination of values, grouped by a base property. */
public class FlexProp extends BasedataProp {
    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
