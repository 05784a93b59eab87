// Part of the stand-in for the host platform (not the real host).
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The model of a form: one DynamicObject of the entity type. A field of an entry is read and written by row
 * (getValue/setValue without a row use the entry's current row); a sub-entry is the one of its parent entry's
 * current row. Changes made outside beginInit/endInit are sent to the listener as property-changed events.
 */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, String> entryParent = new HashMap<>();
    private final Map<String, Integer> currentRows = new ConcurrentHashMap<>();
    private Consumer<PropertyChangedArgs> changeListener;
    private int initLevel;

    public FormDataModel(MainEntityType type) {
        this.type = type;
        index(type, null);
        createNewData();
    }

    private void index(DynamicObjectType t, String entryKey) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                entryParent.put(p.getName(), entryKey);
                index(((EntryProp) p).getDynamicCollectionItemPropertyType(), p.getName());
            } else if (entryKey == null || !fieldEntry.containsKey(p.getName())) {
                fieldEntry.put(p.getName(), entryKey);
            }
        }
    }

    void setChangeListener(Consumer<PropertyChangedArgs> changeListener) { this.changeListener = changeListener; }

    /** The entry a field belongs to, null for a head field. */
    public String getEntryKeyOf(String fieldName) { return fieldEntry.get(fieldName); }

    public boolean isEntry(String key) { return entryParent.containsKey(key); }

    @Override
    public MainEntityType getDataEntityType() { return type; }

    @Override
    public DynamicObject getDataEntity() { return data; }

    /** Replaces the data, e.g. by a bill loaded from the store. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public void createNewData() { setDataEntity(new DynamicObject(type)); }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType et : type.getAllEntities().values()) {
            p = et.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        String entry = fieldEntry.get(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = fieldEntry.get(name);
        if (entry == null) {
            return data.get(name);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = fieldEntry.get(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = fieldEntry.get(name);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("Entry " + entry + " has no row " + row);
        }
        Object old = target.get(name);
        target.set(name, value);
        Object now = target.get(name);
        if (initLevel == 0 && changeListener != null && !Objects.equals(old, now)) {
            changeListener.accept(new PropertyChangedArgs(getProperty(name),
                    new ChangeData[] {new ChangeData(entry == null ? 0 : row, target, old, now)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryParent.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        if (parentRow == null) {
            EntryProp p = (EntryProp) getProperty(entryKey);
            return new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), null);
        }
        return parentRow.getDynamicObjectCollection(entryKey);
    }

    /** The row of an entry (as a bill's model gives it). */
    public DynamicObject getEntryEntity(String entryKey, int row) { return getEntryRowEntity(entryKey, row); }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, Math.min(rows.size(), start + count));
        return rows.subList(from, to).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r != null ? r : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) { currentRows.put(entryKey, row); }

    @Override
    public int createNewEntryRow(String entryKey) { return createNewEntryRow(entryKey, null); }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return createNewEntryRow(entryKey, Integer.MAX_VALUE, row);
    }

    @Override
    public int createNewEntryRow(String entryKey, int index, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.max(0, Math.min(index, rows.size()));
        rows.add(at, row != null ? row : new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, at);
        return at;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        int cur = getEntryCurrentRowIndex(entryKey);
        if (cur >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, Math.max(0, rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** Keeps the model's entry equal to the given rows (the rows of one of its entries). */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        String entryKey = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().getName();
        if (entryKey == null || !entryParent.containsKey(entryKey)) {
            return;
        }
        DynamicObjectCollection mine = getEntryEntity(entryKey);
        if (mine != rows) {
            java.util.List<DynamicObject> copy = new java.util.ArrayList<>(rows);
            mine.clear();
            mine.addAll(copy);
        }
        renumber(mine);
    }

    private static void renumber(DynamicObjectCollection rows) {
        DynamicObjectType t = rows.getDynamicObjectType();
        if (t != null && t.getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void beginInit() { initLevel++; }

    @Override
    public void endInit() { initLevel = Math.max(0, initLevel - 1); }
}
