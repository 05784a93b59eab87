// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** A field that may serve as a primary key. */
public class PKFieldProp extends FieldProp {
}
