/*
 * Calls the import library's public API directly on a sample template and prints each result. The
 * template is saved once from `FIELDS` and reused. I1 generates workbooks (standard and preview)
 * and shows that a template without fields is rejected. I2 fills the standard workbook and checks
 * its header, first as is and then with one key renamed. I3 inserts the stored bill HIEX-0001,
 * then runs the new-or-update analysis and `ExistsValidator` over hand-built parsed bills. I4
 * loads `ImptDemoPlugin` into an import run and fires two events through `HRImpPluginEngine`. I5
 * grows an `ImportQueue` step by step and records the thread count that
 * `ValidateDataFlowSuggester` suggests after each step.
 */
package kd.hrmp.hies.entry.examples;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;

import kd.bos.cache.CacheFactory;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.url.UrlService;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.ExistsValidator;
import kd.hr.impt.core.validate.TemplateValidator;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;

/**
 * Plays the caller of 004_impt's public calls on the sample bill (I1 template workbook, I2 header check, I3 base data
 * and new-or-update, I4 plug-in events, I5 thread suggestion):
 * mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hrmp.hies.entry.examples.ImptExample
 */
public final class ImptExample {
    /**
     * Field keys of the import template; `fillData` later looks up `billno`, `textfield` and
     * `job.number` in the generated key row.
     */
    static final String[] FIELDS = {"billno", "textfield", "integerfield", "combofield", "job"};

    private ImptExample() {
    }

    public static void main(String[] args) throws Exception {
        Host.boot();
        DynamicObject tpl = SampleTemplates.save("HIEX_IMPT", "IMPT", FIELDS);

        System.out.println("I1 genStandardTpl of template " + tpl.getString("number"));
        Workbook wb = standardTemplate(tpl);
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Host.print("  sheet " + wb.getSheetName(i) + (wb.isSheetHidden(i) ? " (hidden)" : ""), Host.texts(wb.getSheetAt(i)));
        }
        // The preview is generated for a separate export template with the single parameter
        // source=preView.
        String url = ExcelTemplateGenerate.genPreView(SampleTemplates.save("HIEX_EXPT", "EXPT", "billno", "textfield", "job"),
            params("source", "preView"));
        Workbook preview = read(url);
        Host.print("I1 genPreView of an export template: " + fileName(url), Host.texts(preview.getSheetAt(0)));
        // A template saved with no fields is expected to throw `KDBizException`; if it does not,
        // nothing is printed.
        try {
            standardTemplate(SampleTemplates.save("HIEX_EMPTY", "IMPT"));
        } catch (KDBizException e) {
            System.out.println("I1 template without fields: " + e.getMessage());
        }

        // Two data rows; only the first carries a bill number.
        fillData(wb, new Object[] {"billno", "HIEX-0001", "textfield", "赵六", "job.number", "J001"},
            new Object[] {"textfield", "钱七", "job.number", "J002"});
        System.out.println("I2 validate filled workbook: \"" + validateHeader(tpl, wb) + "\"");
        // This changes the workbook itself, so later readers of its header, such as
        // `existsValidator`, see `integerfeld` too.
        renameKey(wb, "integerfield", "integerfeld");
        System.out.println("I2 validate with a key renamed: \"" + validateHeader(tpl, wb) + "\"");

        // With HIEX-0001 stored, the analysis can match the first parsed bill through its `billno`
        // unique key.
        DataStore.get().insert(Host.BILL, bill("HIEX-0001"));
        List<ImportBillData> bills = parsedBills();
        Map<Object, DynamicObject> stored = ImportServiceHelper.analysisSimpleDataNewOrUpdate(bills,
            new ImportContext(tpl).getTplFieldConfig(), uniqueKeys(), new HashSet<>(), new HashSet<>(),
            false, new ImportStart(new ImportContext(tpl)));
        // `stored` is keyed by whatever the analysis matched; the per-bill op type and pk are read
        // back from `bills`, which the call fills in.
        System.out.println("I3 analysisSimpleDataNewOrUpdate, stored bills matched: " + stored.keySet());
        System.out.println("  " + opTypes(bills));
        // A new context and newly built bills make the check start from op type `updateandnew`
        // again, untouched by the analysis above.
        ImportContext context = new ImportContext(tpl);
        List<ImportBillData> checked = parsedBills();
        // The validator writes into the context's import log, which `rowErrors` reads next.
        existsValidator(context, wb).validate(checked, context.getImportLog());
        System.out.println("I3 ExistsValidator, job cells after the check:");
        checked.forEach(b -> b.getData().getJSONObject(Host.BILL).getJSONArray(Host.ENTRY)
            .forEach(r -> System.out.println("  row " + ((JSONObject) r).get("$excelIndex") + " " + ((JSONObject) r).get("job"))));
        System.out.println("  " + opTypes(checked));
        System.out.println("  row errors: " + rowErrors(context));

        ImportStart start = pluginRun(tpl, ImptDemoPlugin.class.getName());
        BeforeValidateEventArgs before = new BeforeValidateEventArgs(start.getImportContext(), parsedBills());
        // A third bill whose head is an empty object has no `billno`, so `ImptDemoPlugin` drops
        // it: 3 are handed in and 2 should remain.
        before.getBillDatas().add(new ImportBillData());
        before.getBillDatas().get(2).setData(JSONObject.parseObject("{\"" + Host.BILL + "\":{}}"));
        System.out.println("I4 plug-ins named in importPlugin: " + start.getImportContext().getUserPluginInstances().stream()
            .map(x -> x.getClass().getName()).collect(Collectors.toList()));
        HRImpPluginEngine.fireImptPluginEvent(start, "beforeValidate", before);
        System.out.println("I4 beforeValidate: 3 bills handed in, " + before.getBillDatas().size() + " kept by the plug-in");
        try {
            // `ImptDemoPlugin.afterValidate` always throws; the catch only runs if the engine lets
            // that exception through, and then the monitor's trace is printed.
            HRImpPluginEngine.fireImptPluginEvent(start, "afterValidate", new AfterValidateEventArgs(start.getImportContext()));
        } catch (IllegalStateException e) {
            System.out.println("I4 afterValidate threw \"" + e.getMessage() + "\"; monitor: "
                + start.getMonitor().getImportTrace().getOther());
        }

        ImportQueue<ImportBillData> queue = new ImportQueue<>();
        // The maximum is two above the configured worker thread limit.
        int max = MCConfigConstant.getWorkerMaxThread() + 2;
        // The suggester and `suggest` share `queue`; `suggest` sets its length before each run.
        ValidateDataFlowSuggester suggester = new ValidateDataFlowSuggester(new ImportStart(new ImportContext(tpl)), max, queue);
        System.out.println("I5 ValidateDataFlowSuggester, maximum " + max + ", queue length -> threads: " + suggest(suggester, queue));
    }

    /** I1: the template download of the import start page, read back from the URL it gives. */
    public static Workbook standardTemplate(DynamicObject tpl) throws Exception {
        // The template's pk and the bill form go in as tplId and formId; the second argument is
        // passed as null.
        Map<String, Object> p = params("tplId", tpl.getPkValue());
        p.put("formId", Host.BILL);
        return read(ExcelTemplateGenerate.genStandardTpl(p, null));
    }

    static Map<String, Object> params(String key, Object value) {
        Map<String, Object> p = new HashMap<>();
        p.put(key, value);
        return p;
    }

    /**
     * Reads all bytes behind the URL into an in-memory XSSF workbook; `IOException` is rethrown
     * unchecked.
     */
    public static Workbook read(String url) {
        try {
            return new XSSFWorkbook(new ByteArrayInputStream(UrlService.readBytes(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String fileName(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getFile(url).getName();
    }

    /** Writes data rows from row 6 on (below the hidden column-count row), each value under its key of row 3. */
    public static void fillData(Workbook wb, Object[]... rows) {
        // Keys come from text row 3, and writing starts at row index 6. Values must be Strings or
        // the cast fails. A trailing key without a value is skipped by `i + 1 < length`. A key
        // missing from row 3 gives index -1, which `createCell` rejects.
        Sheet sheet = wb.getSheetAt(0);
        List<String> keys = Host.texts(sheet).get(3);
        int r = 6;
        for (Object[] values : rows) {
            Row row = sheet.createRow(r++);
            for (int i = 0; i + 1 < values.length; i += 2) {
                row.createCell(keys.indexOf((String) values[i])).setCellValue((String) values[i + 1]);
            }
        }
    }

    public static void renameKey(Workbook wb, String key, String newKey) {
        Row row = wb.getSheetAt(0).getRow(3);
        // The key is located by its text in row 3, and a new cell with the new text replaces the
        // old one in that column.
        int col = Host.texts(wb.getSheetAt(0)).get(3).indexOf(key);
        row.removeCell(row.getCell(col));
        row.createCell(col).setCellValue(newKey);
    }

    /** I2: the upload check as the import start page runs it: the visible sheets, row by row, column index to text. */
    public static String validateHeader(DynamicObject tpl, Workbook wb) {
        // Sheet name → one map per text row. A map holds column index → text and leaves out empty
        // cells, so indexes stay those of the sheet; hidden sheets are skipped entirely.
        MultiValueMap<String, Map<Integer, String>> data = new LinkedMultiValueMap<>();
        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            if (!wb.isSheetHidden(i)) {
                for (List<String> cells : Host.texts(wb.getSheetAt(i))) {
                    Map<Integer, String> row = new LinkedHashMap<>();
                    for (int c = 0; c < cells.size(); c++) {
                        if (!cells.get(c).isEmpty()) {
                            row.put(c, cells.get(c));
                        }
                    }
                    data.add(wb.getSheetName(i), row);
                }
            }
        }
        // The validator gets the first sheet's name, the template number, two nulls, the template
        // and the bill form; its returned text is what `main` prints.
        return new TemplateValidator(wb.getSheetName(0), tpl.getString("number"), null, null, tpl, Host.BILL).validate(data, tpl);
    }

    /**
     * The stored bill: one entry row with textfield 张三 and job id 101.
     */
    static Map<String, Object> bill(String billno) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("textfield", "张三");
        entry.put("job", 101L);
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billno", billno);
        bill.put(Host.ENTRY, List.of(entry));
        return bill;
    }

    /**
     * Two bills as the parser hands them on (rows numbered as Excel shows them): the stored HIEX-0001 with a known and
     * an unknown job, and a new HIEX-0002.
     */
    public static List<ImportBillData> parsedBills() {
        List<ImportBillData> bills = new ArrayList<>();
        // `parsed(7, …, "J001", "J999")` gives entry rows 7 and 8 (行7, 行8) with start 7 and end 8;
        // the second bill covers row 9 alone.
        bills.add(parsed(7, "HIEX-0001", "J001", "J999"));
        bills.add(parsed(9, "HIEX-0002", "J002"));
        return bills;
    }

    private static ImportBillData parsed(int firstRow, String billno, String... jobs) {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < jobs.length; i++) {
            JSONObject job = new JSONObject();
            job.put("number", jobs[i]);
            JSONObject row = new JSONObject();
            row.put("textfield", "行" + (firstRow + i));
            row.put("job", job);
            row.put("$excelIndex", firstRow + i);
            entries.add(row);
        }
        JSONObject head = new JSONObject();
        head.put("billno", billno);
        head.put("$excelIndex", firstRow);
        head.put(Host.ENTRY, entries);
        JSONObject data = new JSONObject();
        data.put(Host.BILL, head);
        ImportBillData bill = new ImportBillData();
        bill.setData(data);
        // Every parsed bill starts as `updateandnew`, leaving the analysis to decide between new
        // and update.
        bill.setOpType("updateandnew");
        bill.setMainEntityId(Host.BILL);
        bill.setSheetName("样例单据");
        bill.setStartIndex(firstRow);
        bill.setEndIndex(firstRow + jobs.length - 1);
        return bill;
    }

    static Map<String, List<String>> uniqueKeys() {
        // Bills are matched on `billno` of the bill entity only.
        return Map.of(Host.BILL, List.of("billno"));
    }

    /** I3: the validator as the validate manager sets it up, with the cells of the template's header rows. */
    public static ExistsValidator existsValidator(ImportContext context, Workbook wb) {
        // Text row 3 holds the field keys and row 4 their display names; row 4 must be at least as
        // long as row 3.
        List<List<String>> header = Host.texts(wb.getSheetAt(0));
        Map<String, String> cellIndex = new HashMap<>();
        Map<String, String> cellName = new HashMap<>();
        for (int c = 0; c < header.get(3).size(); c++) {
            // Column labels are generated 1-based, so column index 0 is passed as 1.
            String column = ExcelTemplateGenerate.getColumnLabel(c + 1);
            // Key → column label and column label → display name, which the validator uses to
            // point errors at cells.
            cellIndex.put(header.get(3).get(c), column);
            cellName.put(column, header.get(4).get(c));
        }
        DataValidateParams params = new DataValidateParams(false);
        params.setTpl(context.getTpl());
        params.setImportStart(new ImportStart(context));
        params.setBaseDataContainer(new BaseDataContainer());
        params.setUniqueKeyFieldsMap(uniqueKeys());
        params.setTplFieldDefValue(new JSONObject());
        params.setEntity2DataRuleScript(HashBasedTable.create());
        // Both maps are registered under the template's entity number.
        String entity = context.getTpl().getString("entity.number");
        params.setCellIndexOfEntities(Map.of(entity, cellIndex));
        params.setCellNameIndexOfEntities(Map.of(entity, cellName));
        ExistsValidator validator = new ExistsValidator();
        validator.setDataValidateParams(params);
        return validator;
    }

    /** Each bill's number, op type and matched stored bill: "HIEX-0001 -> update 10000019". */
    static List<String> opTypes(List<ImportBillData> bills) {
        return bills.stream().map(b -> b.getData().getJSONObject(Host.BILL).getString("billno") + " -> " + b.getOpType()
            + " " + b.getPkId()).collect(Collectors.toList());
    }

    public static List<String> rowErrors(ImportContext context) {
        List<String> out = new ArrayList<>();
        // The log is nested sheet → row → entry; each entry is flattened to "sheet row n:
        // message".
        context.getImportLog().getRowErrors().forEach((sheet, rows) -> rows.forEach((row, log) -> out.add(sheet + " row " + row + ": " + log.getMsg())));
        return out;
    }

    /** I4: an import run whose user plug-ins are the classes named in the page's importPlugin. */
    public static ImportStart pluginRun(DynamicObject tpl, String importPlugin) {
        ImportContext context = new ImportContext(tpl);
        // Plug-ins come from the page's `importPlugin` names together with the template's own
        // `plugin` field, for the bill entity.
        context.setUserPluginInstances(UserImportPluginUtil.getHRImportPlugin(importPlugin, tpl.getString("plugin"), context,
            null, context.getCustomParams(), List.of(Host.BILL)));
        return new ImportStart(context);
    }

    /** I5: the suggestion after each run while the queue grows: "length:threads". */
    public static List<String> suggest(ValidateDataFlowSuggester suggester, ImportQueue<ImportBillData> queue) {
        List<String> out = new ArrayList<>();
        // The suggestion before any run is recorded as "start".
        out.add("start:" + suggester.getSuggestThreads());
        // Queue lengths 0, 0, 0, 3000, 3000, 10: the queue is cleared and refilled to each length,
        // then the suggester runs once and its count is recorded.
        for (int length : Arrays.asList(0, 0, 0, 3000, 3000, 10)) {
            queue.getQueue().clear();
            while (queue.getQueue().size() < length) {
                queue.getQueue().add(new ImportBillData());
            }
            suggester.runDataFlowSuggest();
            out.add(queue.getQueue().size() + ":" + suggester.getSuggestThreads());
        }
        return out;
    }
}
