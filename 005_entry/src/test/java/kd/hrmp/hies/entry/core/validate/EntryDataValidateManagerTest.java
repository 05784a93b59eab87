/*
 * Rows queued on the starter's parser queue are validated synchronously: setUp rebuilds the import
 * context before each test, row() enqueues data in call order, and validate() marks parsing ended,
 * runs EntryDataValidateManager.call on the test thread and reads the sheet's row errors back from
 * the import log. Messages are built from the column letter, the column title and the 1-based
 * Excel row, so the two cell maps in setUp decide every expected text.
 */
package kd.hrmp.hies.entry.core.validate;

import static kd.hrmp.hies.entry.core.validate.EntryTemplateValidatorTest.BILL;
import static kd.hrmp.hies.entry.core.validate.EntryTemplateValidatorTest.ENTRY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Row checks of the entry import's validator thread: parsed rows go through the parser queue to
 * EntryDataValidateManager, whose built-in validators log each bad cell on its 1-based Excel row.
 */
class EntryDataValidateManagerTest {

    private EntryImportContext ctx;
    private EntryImportStarter starter;

    /** The context as EntryExcelImportTask and the parser leave it for the validator. */
    @BeforeEach
    void setUp() {
        // billView resets the data store and stores the user's grid setting for the entry, so each
        // test starts from the same records.
        IFormView view = EntryTemplateValidatorTest.billView();
        ctx = new EntryImportContext();
        ctx.setRc(RequestContext.get());
        ctx.setImportLog(new ImportLog());
        ctx.setTaskid("entt-task");
        ctx.setEntryKey(ENTRY);
        ctx.setMainFormId(BILL);
        ctx.setSheetName("明细");
        ctx.setOrgMap(new HashMap<>());
        ctx.setExtOption(new HashMap<>());
        ctx.setDefaultBaseinfoformat("number_name");
        ctx.setEntityType(MetadataServiceHelper.getDataEntityType(BILL));
        ctx.setFormView(view);
        ctx.setBdFieldMainPropName(ExportEntryDataHelper.getEntryBdMainProp(view, ENTRY));
        ctx.setCurrentEntryFields(ExportEntryDataHelper.getCurrentEntryField(view, ENTRY));
        // Field keys map to column letters, and letters map to titles, so a missing textfield on
        // row 7 becomes "B7" with title "文本".
        ctx.setCellIndexOfEntities(Map.of("entryentity_id", "A", "textfield", "B", "intfield", "C", "combofield", "D",
            "job", "E", "mltext.zh_CN", "F"));
        ctx.setCellNameIndexOfEntities(Map.of("B", "文本", "C", "整数", "D", "等级", "E", "职位"));
        starter = new EntryImportStarter(ctx);
    }

    /**
     * kv alternates field key and value; an odd count throws on kv[i + 1]. Start and end index
     * both equal the Excel row, which is the row number the error message shows.
     */
    private ImportBillData row(int excelRow, Object... kv) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        ImportBillData b = new ImportBillData();
        // Map.of is immutable, so the entry map is copied into a HashMap to keep the data
        // writable.
        b.setData(new JSONObject(new HashMap<>(Map.of(ENTRY, json))));
        b.setSheetName("明细");
        b.setStartIndex(excelRow);
        b.setEndIndex(excelRow);
        b.setMainEntityId(BILL);
        starter.getParserQueue().add(b);
        return b;
    }

    /**
     * The text must contain "##", or p[1] throws; "$bdSplit" records that separator with the
     * parts.
     */
    private static JSONObject job(String numberName) {
        String[] p = numberName.split("##");
        return new JSONObject(new HashMap<>(Map.of("number", p[0], "name", p[1], "$bdSplit", "##")));
    }

    /** Runs the validator thread's loop to its end (the parser has finished); returns row to message. */
    private Map<Integer, String> validate() throws Exception {
        starter.setEnd(true);
        new EntryDataValidateManager(starter, "1").call();
        assertFalse(starter.isStoped(), "the validator failed and ended the import");
        Map<Integer, String> out = new TreeMap<>();
        // A sheet with no errors yields an empty map instead of null, and the TreeMap orders the
        // result by row.
        ctx.getImportLog().getRowErrors().getOrDefault("明细", new ConcurrentHashMap<>())
            .forEach((r, log) -> out.put(r, log.getMsg()));
        return out;
    }

    @Test
    void eachBadCellIsLoggedOnItsRowWithItsCode() throws Exception {
        // Row 6 is the only fully valid row; rows 7 to 12 each break one rule.
        ImportBillData good = row(6, "textfield", "张三", "intfield", 5, "combofield", "甲等", "job", job("J001##工程师"));
        row(7, "intfield", 3);
        row(8, "textfield", "李四", "combofield", "丙等");
        row(9, "textfield", "王五", "job", job("J999##无此职位"));
        row(10, "textfield", "赵六", "job", job("J002##经理"));
        row(11, "textfield", "钱七", "intfield", "x1");
        row(12, "textfield", "超过五个字的文本");
        Map<Integer, String> errors = validate();

        assertFalse(errors.containsKey(6), errors.toString());
        // The back-fill reads the matched record's id from the cell's JSON.
        assertEquals(101L, ((Number) good.getData().getJSONObject(ENTRY).getJSONObject("job").get("id")).longValue());
        assertEquals("单元格B7“文本”：必录项不能为空。", errors.get(7));
        assertEquals("单元格D8“等级”：“丙等”不是可选的值。", errors.get(8));
        assertTrue(errors.get(9).startsWith("单元格E9“职位”：") && errors.get(9).endsWith("在系统中不存在、不可用或无权限。"),
            errors.get(9));
        assertTrue(errors.get(10).startsWith("单元格E10“职位”：") && errors.get(10).endsWith("存在多条数据，无法确定。"),
            errors.get(10));
        assertEquals("单元格C11“整数”：“x1”格式不正确。", errors.get(11));
        assertEquals("单元格B12“文本”：“超过五个字的文本”的长度须在[0,5]之间。", errors.get(12));
        // Exactly rows 7 to 12 fail, one message each.
        assertEquals(6, errors.size());
    }

    @Test
    void ignoredFieldsAreNotChecked() throws Exception {
        // Without the ignore list, row 7 would fail on the missing textfield, the malformed
        // intfield and the mltext value, and listing "mltext" covers its "mltext.zh_CN" column
        // too.
        ctx.setIgnoreValidateField(List.of("textfield", "intfield", "mltext"));
        row(7, "intfield", "x1", "mltext", new JSONObject(Map.of("zh_CN", "多于三个字")));
        assertEquals(Map.of(), validate());
    }
}
