// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** A reference whose base entity is chosen by another field (the type field). */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
