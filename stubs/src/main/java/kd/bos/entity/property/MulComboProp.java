// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

/** Multi-select drop-down; kept as ",A,B," style text. */
public class MulComboProp extends ComboProp {
}
