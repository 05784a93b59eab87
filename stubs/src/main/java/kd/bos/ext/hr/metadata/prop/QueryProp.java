// Part of the stand-in for the host platform (not the real host).
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp implements IQueryProp {
}
