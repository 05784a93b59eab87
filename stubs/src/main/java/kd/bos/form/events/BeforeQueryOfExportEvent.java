// Part of the stand-in for the host platform (not the real host).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.orm.query.QFilter;

/** Fired on a list's plug-ins before the rows of an export are read. */
public class BeforeQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String selectFields;
    private String orderBy;
    private QFilter[] qFilters;

    public BeforeQueryOfExportEvent(Object source, String selectFields, String orderBy, QFilter[] qFilters) {
        super(source);
        this.selectFields = selectFields;
        this.orderBy = orderBy;
        this.qFilters = qFilters;
    }
}
