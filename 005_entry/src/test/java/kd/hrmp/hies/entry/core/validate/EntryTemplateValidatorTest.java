package kd.hrmp.hies.entry.core.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Header check of an uploaded entry template (upload step of the entry import): row 0 names the
 * main entity after '#', row 1 the entry key, row 3 the field keys; data follows row 4 (or 5).
 */
class EntryTemplateValidatorTest {

    static final String BILL = "entt_bill", ENTRY = "entryentity";
    static final String GRID = "{\"entryentity\":{\"cs\":[\"seq\",\"textfield\",\"intfield\",\"combofield\",\"job\"],"
        + "\"cwg\":[],\"cv\":{}}}";

    private IFormView view;

    /** The bill's page as a background task sees it, with the user's grid setting of the entry. */
    static IFormView billView() {
        DataStore.get().reset();
        UserConfigServiceHelper.setSetting(RequestContext.getOrCreate().getCurrUserId(), BILL, GRID);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(BILL);
        p.setSettingKey(BILL);
        return FormView.create(p);
    }

    @BeforeEach
    void open() {
        view = billView();
    }

    private String validate(String formId, String entryKey, List<String> keys, boolean merge, int dataRow,
                            List<String> ignore, Collection<String> seen) {
        Map<Integer, Collection<String>> data = new HashMap<>();
        data.put(0, List.of("分录测试单 # " + formId, "新增并更新"));
        data.put(1, List.of("明细#" + entryKey));
        data.put(2, List.of("说明"));
        data.put(3, keys);
        data.put(4, List.of("标题"));
        for (int r = 5; r < 17; r++) {
            data.put(r, r == dataRow ? List.of("x") : List.of());
        }
        return new EntryTemplateValidator("明细", BILL, ENTRY, merge, "number_name", new HashMap<>(), view)
            .validate(data, ignore, seen);
    }

    private String validate(String formId, String entryKey, List<String> keys) {
        return validate(formId, entryKey, keys, false, 5, null, new ArrayList<>());
    }

    private static final List<String> GOOD = List.of("entryentity_id", "textfield", "intfield", "combofield", "job");

    @Test
    void otherEntryKeyIsReportedOnRow2() {
        String msg = validate(BILL, "subentry", GOOD);
        assertEquals("工作表“明细”第2行：分录标识与当前分录不一致：subentry。", msg);
    }

    @Test
    void missingMustInputAndUnknownKeysAreReportedOnRow4() {
        List<String> keys = List.of("entryentity_id", "intfield", "bogus", "job");
        String msg = validate(BILL, ENTRY, keys);
        assertTrue(msg.contains("第4行：缺少以下必录字段：textfield（文本）。"), msg);
        assertTrue(msg.contains("第4行：当前分录中不存在以下字段：bogus。"), msg);
        // A plug-in's ignore list lifts both checks for its fields.
        assertEquals("", validate(BILL, ENTRY, keys, false, 5, List.of("textfield", "bogus"), new ArrayList<>()));
    }

    @Test
    void templateWithoutDataRowsIsRejected() {
        assertEquals("没有可引入的数据。", validate(BILL, ENTRY, GOOD, false, 16, null, new ArrayList<>()));
        // With a grouped-title row, row 5 is a title row and data starts at row 6.
        assertEquals("没有可引入的数据。", validate(BILL, ENTRY, GOOD, true, 5, null, new ArrayList<>()));
        assertEquals("", validate(BILL, ENTRY, GOOD, true, 6, null, new ArrayList<>()));
    }
}
