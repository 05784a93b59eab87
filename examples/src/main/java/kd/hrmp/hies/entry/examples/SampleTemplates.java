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
        Map<String, String[]> entityFields = new LinkedHashMap<>();
        entityFields.put(Host.BILL, fields);
        return save(number, tmpltype, "SE", "normal", new String[0][], entityFields);
    }

    /** Saves a single-entity template of another entity (with a metadata file), as {@link #save(String, String, String...)}. */
    public static DynamicObject saveFor(String bill, String number, String tmpltype, String... fields) {
        Map<String, String[]> entityFields = new LinkedHashMap<>();
        entityFields.put(bill, fields);
        return save(number, tmpltype, "SE", "normal", new String[0][], entityFields);
    }

    /**
     * Saves a template of one or more entities (the first is the main entity) and returns it as stored.
     *
     * @param entitytype   "SE", "MESS" (main and related entities on one sheet) or "MEMS" (a sheet per entity)
     * @param source       "normal", or "full" for the entity's full template
     * @param relations    per related entity {entity, relationleftprop (its field), relationrightprop (the main
     *                     entity's field)}, e.g. {"hiex_billline", "hiex_billline.billnumber", "hiex_bill.number"}
     * @param entityFields entity → keys of its fields, head or entry
     */
    public static DynamicObject save(String number, String tmpltype, String entitytype, String source, String[][] relations,
                                     Map<String, String[]> entityFields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, String[]> e : entityFields.entrySet()) {
            addEntityRows(rows, e.getKey(), e.getValue());
        }
        List<Map<String, Object>> relationRows = new ArrayList<>();
        for (String[] relation : relations) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("rentity", relation[0]);
            row.put("relationleftprop", relation[1]);
            row.put("relationrightprop", relation[2]);
            relationRows.add(row);
        }
        Map<String, Object> tpl = new LinkedHashMap<>();
        tpl.put("number", number);
        tpl.put("name", "样例模板_" + number);
        tpl.put("entity", entityFields.keySet().iterator().next());
        tpl.put("tmpltype", tmpltype);
        tpl.put("entitytype", entitytype);
        tpl.put("importtype", "new");
        tpl.put("source", source);
        tpl.put("enable", true);
        tpl.put("allocationpolicy", "0");
        tpl.put("entityrelation", relationRows);
        tpl.put("tpltreeentryentity", rows);
        return DataStore.get().insert("hies_diaetplconf", tpl);
    }

    private static void addEntityRows(List<Map<String, Object>> rows, String entityNumber, String[] fields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (DataStore.get().find("bos_entityobject", entityNumber) == null) {
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("id", entityNumber);
            entity.put("number", entityNumber);
            entity.put("name", type.getDisplayName().getLocaleValue());
            DataStore.get().insert("bos_entityobject", entity);
        }
        long root = DataStore.get().nextId();
        rows.add(treeRow(root, 0L, entityNumber, entityNumber, false));
        Map<String, Long> groups = new LinkedHashMap<>();
        for (String key : fields) {
            IDataEntityProperty prop = type.getAllFields().get(key);
            if (prop == null) {
                throw new IllegalArgumentException("No field " + key + " in " + entityNumber);
            }
            String group = entityNumber.equals(prop.getParent().getName()) ? "" : prop.getParent().getName();
            Long pid = groups.get(group);
            if (pid == null) {
                pid = DataStore.get().nextId();
                groups.put(group, pid);
                rows.add(treeRow(pid, root, entityNumber, group, false));
            }
            Map<String, Object> row = treeRow(DataStore.get().nextId(), pid, entityNumber, key, true);
            row.put("fieldname", prop.getDisplayName().toString());
            row.put("ismustinput", prop instanceof FieldProp && ((FieldProp) prop).isMustInput());
            if (prop instanceof BasedataProp) {
                row.put("imptattr", "number");
                row.put("exptattr", "number,name");
            }
            rows.add(row);
        }
    }

    private static Map<String, Object> treeRow(long id, long pid, String entityNumber, String fieldNumber, boolean isField) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("pid", pid);
        row.put("childentity", entityNumber);
        row.put("fieldnumber", fieldNumber);
        row.put("isfield", isField);
        row.put("ischecked", true);
        row.put("isimport", isField);
        row.put("issheet", "0");
        return row;
    }
}
