// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
