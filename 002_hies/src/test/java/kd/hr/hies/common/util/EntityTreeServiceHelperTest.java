package kd.hr.hies.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reopening a template shows the saved default values of its fields by their captions.
 */
class EntityTreeServiceHelperTest {

    @Test
    void comboAndBooleanDefaultsShowTheirCaptions() {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        addRow(rows, 7L, false, "", null);
        addRow(rows, 8L, true, "status", "B,X,A");
        addRow(rows, 8L, true, "active", "1,0");

        Map<String, LinkedHashMap<String, Object>> head =
                EntityTreeServiceHelper.getnEntityMap(rows).get("hies_testbill.billhead:7");

        // Unknown combo values are dropped, the others joined with ";" in the saved order.
        assertEquals("已提交;暂存", head.get("hies_testbill.billhead.status").get("defvalname"));
        // Only "1" reads as yes.
        assertEquals("是否", head.get("hies_testbill.billhead.active").get("defvalname"));
    }

    private static void addRow(DynamicObjectCollection rows, long pid, boolean isField, String fieldNumber, String defVal) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("pid", pid);
        row.set("isfield", isField);
        row.set("childentity", "hies_testbill");
        row.set("fieldnumber", fieldNumber);
        row.set("defvalprop", defVal);
        rows.add(row);
    }
}
