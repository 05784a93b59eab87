// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** An administrative division; kept as its id text. */
public class AdminDivisionProp extends FieldProp {
}
