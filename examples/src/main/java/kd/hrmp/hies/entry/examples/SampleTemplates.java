package kd.hrmp.hies.entry.examples;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * Saves templates of the sample bill {@code hiex_bill} in {@code hies_diaetplconf}, as the template
 * form would store them. The field tree ({@code tpltreeentryentity}) has the shape the template
 * jobs read: a root row (pid 0, fieldnumber = the entity), under it one group row per part of the
 * bill (the head with a blank fieldnumber, each entry with its key), and under each group the
 * ticked fields ({@code isfield}, {@code isimport}; basedata fields import and export by number).
 */
public final class SampleTemplates {

    private SampleTemplates() {
    }

    /**
     * Saves a single-entity template of the sample bill and returns it as stored.
     *
     * @param number   the template's number (also its name, "样例模板_" + number)
     * @param tmpltype "IMPT" (import) or "EXPT" (export)
     * @param fields   keys of the bill's fields, head or entry, e.g. "textfield", "job"
     */
    public static DynamicObject save(String number, String tmpltype, String... fields) {
        return saveFor(Host.BILL, number, tmpltype, fields);
    }

    /** Saves a single-entity template of another entity (with a metadata file), as {@link #save(String, String, String...)}. */
    public static DynamicObject saveFor(String bill, String number, String tmpltype, String... fields) {
        if (DataStore.get().find("bos_entityobject", bill) == null) {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", bill);
            entity.put("number", bill);
            entity.put("name", "样例单据");
            DataStore.get().insert("bos_entityobject", entity);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(bill);
        List<Map<String, Object>> rows = new ArrayList<>();
        long root = DataStore.get().nextId();
        rows.add(treeRow(bill, root, 0L, bill, false));
        Map<String, Long> groups = new LinkedHashMap<>();
        for (String key : fields) {
            IDataEntityProperty prop = type.getAllFields().get(key);
            if (prop == null) {
                throw new IllegalArgumentException("No field " + key + " in " + bill);
            }
            String group = bill.equals(prop.getParent().getName()) ? "" : prop.getParent().getName();
            Long pid = groups.get(group);
            if (pid == null) {
                pid = DataStore.get().nextId();
                groups.put(group, pid);
                rows.add(treeRow(bill, pid, root, group, false));
            }
            Map<String, Object> row = treeRow(bill, DataStore.get().nextId(), pid, key, true);
            row.put("fieldname", prop.getDisplayName().toString());
            row.put("ismustinput", prop instanceof FieldProp && ((FieldProp) prop).isMustInput());
            if (prop instanceof BasedataProp) {
                row.put("imptattr", "number");
                row.put("exptattr", "number,name");
            }
            rows.add(row);
        }
        Map<String, Object> tpl = new LinkedHashMap<>();
        tpl.put("number", number);
        tpl.put("name", "样例模板_" + number);
        tpl.put("entity", bill);
        tpl.put("tmpltype", tmpltype);
        tpl.put("entitytype", "SE");
        tpl.put("importtype", "new");
        tpl.put("source", "normal");
        tpl.put("enable", true);
        tpl.put("allocationpolicy", "0");
        tpl.put("tpltreeentryentity", rows);
        return DataStore.get().insert("hies_diaetplconf", tpl);
    }

    private static Map<String, Object> treeRow(String bill, long id, long pid, String fieldNumber, boolean isField) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("pid", pid);
        row.put("childentity", bill);
        row.put("fieldnumber", fieldNumber);
        row.put("isfield", isField);
        row.put("ischecked", true);
        row.put("isimport", isField);
        row.put("issheet", "0");
        return row;
    }
}
