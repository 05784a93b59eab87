package kd.hr.impt.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import org.apache.commons.lang3.StringUtils;

/**
 * Import helpers over a template (hies_diaetplconf).
 */
public final class ImportUtil {

    private ImportUtil() {
    }

    /**
     * The template's field rows by entity: childentity → fieldnumber → tree row (imptattr, isimport,
     * ismustinput ...). Rows without a fieldnumber are left out.
     */
    public static Map<String, Map<String, DynamicObject>> getTplFieldConfig(DynamicObject tpl) {
        Map<String, Map<String, DynamicObject>> config = new HashMap<>();
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (DynamicObject row : rows) {
            String fieldNumber = row.getString("fieldnumber");
            if (StringUtils.isNotBlank(fieldNumber)) {
                config.computeIfAbsent(row.getString("childentity"), k -> new HashMap<>()).put(fieldNumber, row);
            }
        }
        return config;
    }

    /**
     * The part of a key before its first '.': "dept.number" gives "dept", "dept" stays "dept".
     */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return null;
        }
        int index = key.indexOf('.');
        return index < 0 ? key : key.substring(0, index);
    }
}
