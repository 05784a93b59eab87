// Part of the stand-in for the host platform (not the real host).
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
