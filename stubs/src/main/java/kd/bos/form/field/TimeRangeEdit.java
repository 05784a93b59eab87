// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.field;

/** A range edit bound to two fields, named by the metadata attributes "startDateFieldKey" and "endDateFieldKey". */
public class TimeRangeEdit extends FieldEdit {
    public String getStartDateFieldKey() { return (String) getMeta().get("startDateFieldKey"); }

    public String getEndDateFieldKey() { return (String) getMeta().get("endDateFieldKey"); }
}
