/*
 * Tests ImportServiceHelper.getPutWhereKey, which builds the lookup key of a basedata value from
 * its JSON. The format picks the JSON key through the main property map, and the "id" entry's
 * property type decides how the id is converted.
 */
package kd.hr.impt.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

import org.junit.jupiter.api.Test;

class ImportServiceHelperTest {

    /**
     * Maps each format name to the JSON key that holds it ("number" → "fnumber"), so value() is
     * read through these names.
     */
    private static Map<String, Object> mainProps() {
        Map<String, Object> props = new HashMap<>();
        props.put("number", "fnumber");
        props.put("name", "fname");
        return props;
    }

    /**
     * Holds the id as the string "1001", so the id-format test shows whether it is converted.
     */
    private static JSONObject value() {
        JSONObject json = new JSONObject();
        json.put("fnumber", "D01");
        json.put("fname", "Sales");
        json.put("id", "1001");
        return json;
    }

    @Test
    void putWhereKeyDependsOnBaseDataFormat() {
        Map<String, Object> props = mainProps();
        assertEquals("D01", ImportServiceHelper.getPutWhereKey(value(), "number", props));
        assertEquals("Sales", ImportServiceHelper.getPutWhereKey(value(), "name", props));

        JSONObject numberName = value();
        // "$bdSplit" supplies the separator placed between number and name.
        numberName.put("$bdSplit", "##");
        assertEquals("D01##Sales", ImportServiceHelper.getPutWhereKey(numberName, "number_name", props));
        // Without a split marker the parts are joined directly; missing parts count as "".
        assertEquals("D01Sales", ImportServiceHelper.getPutWhereKey(value(), "NUMBER_NAME", props));
        JSONObject onlyNumber = new JSONObject();
        onlyNumber.put("fnumber", "D01");
        assertEquals("D01", ImportServiceHelper.getPutWhereKey(onlyNumber, "number_name", props));
    }

    @Test
    void putWhereKeyOfIdFormatFollowsPrimaryKeyType() {
        Map<String, Object> props = mainProps();
        // A LongProp primary key turns "1001" into 1001L; the TextProp below keeps the string.
        props.put("id", new LongProp());
        assertEquals(1001L, ImportServiceHelper.getPutWhereKey(value(), "id", props));
        props.put("id", new TextProp());
        assertEquals("1001", ImportServiceHelper.getPutWhereKey(value(), "id", props));
    }

    @Test
    void putWhereKeyEdgeCases() {
        // A null value JSON gives an empty string, not null.
        assertEquals("", ImportServiceHelper.getPutWhereKey(null, "number", mainProps()));
        // A format with no mapped main property gives no key.
        assertNull(ImportServiceHelper.getPutWhereKey(value(), "id", mainProps()));
    }
}
