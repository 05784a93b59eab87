// Part of the stand-in for the host platform (not the real host).
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends Field<RadioGroupField> {
}
