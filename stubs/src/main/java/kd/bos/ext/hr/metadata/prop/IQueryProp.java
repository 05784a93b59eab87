// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.IBasedataField;

/** A reference to a query entity of the HR platform. */
public interface IQueryProp extends IBasedataField {
}
