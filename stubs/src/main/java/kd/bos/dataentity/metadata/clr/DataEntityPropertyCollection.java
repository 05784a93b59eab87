// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** The properties of a type in their order, also reachable by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private transient IDataEntityType owner;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props, IDataEntityType owner) {
        super(props);
        this.owner = owner;
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props, IDataEntityType owner, boolean readOnly) {
        this(props, owner);
    }

    public IDataEntityProperty get(String name) {
        if (name == null) {
            return null;
        }
        for (IDataEntityProperty p : this) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        for (IDataEntityProperty p : this) {
            if (name.equalsIgnoreCase(p.getName())) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
