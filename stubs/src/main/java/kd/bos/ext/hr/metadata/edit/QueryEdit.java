// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The edit of a reference to an HR query entity. */
public class QueryEdit extends BasedataEdit {
}
