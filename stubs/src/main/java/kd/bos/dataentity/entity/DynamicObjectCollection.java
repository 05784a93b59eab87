// Part of the stand-in for the host platform (not the real host).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or link rows): each row added gets this collection's owner as its parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private transient DynamicObjectType itemType;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    private DynamicObject adopt(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        return super.add(adopt(row));
    }

    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, adopt(row));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        return super.set(index, adopt(row));
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
