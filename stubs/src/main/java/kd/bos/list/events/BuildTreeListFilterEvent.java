// Part of the stand-in for the host platform (not the real host).
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Asks for the list filter of the tree node clicked; setCancel(true) drops the host's own node filter. */
public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() { return nodeId; }

    public void addQFilter(QFilter filter) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() { return qFilters; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
