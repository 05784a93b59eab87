/*
 * Calls the template and import services directly rather than through pages, each test on a booted
 * Host with an IMPT template saved from ImptExample.FIELDS. The i1 cases check the workbook
 * generated from a template, preview file naming, the error for a template without fields, the
 * field description flag on an update template, and masking of entry values in
 * ExportTplDataConverter. The i3 cases check the validator that fills base data ids and chooses
 * new or update per bill, lookups by name within an org's controlled range, and that
 * analysisComposeDataNewOrUpdate keeps the requested import mode.
 */
package kd.hrmp.hies.entry.examples;

import static kd.hrmp.hies.entry.examples.ImptExample.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.business.template.ExportTplDataConvertParam;
import kd.hr.impt.business.template.ExportWriterBuilder;
import kd.hr.impt.business.template.ExportTplDataConverter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/** 004_impt's calls I1 (template workbook) and I3 (base data and new-or-update) played as ImptExample plays them. */
class ImptJobsTest {
    /**
     * The IMPT template saved before each test and used by most cases.
     */
    private DynamicObject tpl;

    @BeforeEach
    void template() {
        Host.boot();
        tpl = SampleTemplates.save("HIEX_IMPT", "IMPT", ImptExample.FIELDS);
    }

    @Test
    void i1TemplateWorkbookAndPreview() throws Exception {
        Workbook wb = ImptExample.standardTemplate(tpl);
        List<List<String>> rows = Host.texts(wb.getSheetAt(0));
        assertEquals("样例单据#hiex_bill", rows.get(0).get(0));
        // Base data is split into number and name columns, so job becomes job.number and job.name
        // on row 3.
        assertEquals(List.of("billno", "textfield", "integerfield", "combofield", "job.number", "job.name"), rows.get(3));
        assertEquals("*文本", rows.get(4).get(1));
        // Sheet 1 is hidden and holds the choice values, such as the levels and job numbers.
        assertTrue(wb.isSheetHidden(1));
        assertTrue(Host.texts(wb.getSheetAt(1)).toString().contains("乙等, J002"));

        Map<String, Object> p = new HashMap<>();
        p.put("source", "preView");
        // With source preView the file name starts with the export prefix, the template name and
        // its number HIEX_EXPT.
        String url = ExcelTemplateGenerate.genPreView(SampleTemplates.save("HIEX_EXPT", "EXPT", "billno", "job"), p);
        assertTrue(ImptExample.fileName(url).startsWith("引出数据_样例模板_HIEX_EXPT_"), ImptExample.fileName(url));
        assertEquals(List.of("billno", "job.number", "job.name"), Host.texts(ImptExample.read(url).getSheetAt(0)).get(3));

        // A template with no field rows is rejected with the message that every entity needs at
        // least one field.
        KDBizException e = assertThrows(KDBizException.class,
            () -> ImptExample.standardTemplate(SampleTemplates.save("HIEX_EMPTY", "IMPT")));
        assertEquals("每个实体都必须至少配置一个引入/引出字段。", e.getMessage());
    }

    @Test
    void i1UpdateTemplateWithEntryIdHasDescriptions() {
        DynamicObject upd = SampleTemplates.save("HIEX_UPD", "IMPT", "billno", "textfield");
        upd.set("importtype", "update");
        DynamicObjectCollection rows = upd.getDynamicObjectCollection("tpltreeentryentity");
        DynamicObject id = rows.addNew();
        // The new row's pid points at the entry's row, and its field number is the entry's id
        // field.
        id.set("pid", rows.stream().filter(r -> Host.ENTRY.equals(r.getString("fieldnumber"))).findFirst().get().getLong("id"));
        id.set("childentity", Host.BILL);
        id.set("fieldnumber", Host.ENTRY + ".id");
        List<ExportHeaderWriterFormat> formats = new ExportWriterBuilder().build(upd,
            BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null), params("userPlugins", List.of()));
        // With the entry id row on an update template, the first header format has field
        // descriptions.
        assertTrue(formats.get(0).isHasFieldimportdesc());
    }

    @Test
    void i1EntryValuesAreMaskedLikeHeadValues() throws Exception {
        ExportDataWriterFormat head = new ExportDataWriterFormat();
        head.setEnityName(Host.BILL);
        head.setMainEntityName(Host.BILL);
        // ColumnSeq places billno in column 0 and the entry's textfield in column 1; the entry
        // format hangs off the head's next list.
        head.getFields().put("billno", Map.of("PropType", "TextProp", "InputType", "text", "ColumnSeq", 0));
        ExportDataWriterFormat entry = new ExportDataWriterFormat();
        entry.setEnityName(Host.ENTRY);
        entry.getFields().put("textfield", Map.of("PropType", "TextProp", "InputType", "text", "ColumnSeq", 1));
        head.getNext().add(entry);
        ExportTplDataConvertParam param = new ExportTplDataConvertParam(
            new DynamicObject[] {DataStore.get().insert(Host.BILL, ImptExample.bill("HIEX-0001"))}, head,
            new ExportSheetStyle(new XSSFWorkbook()), tpl, new FieldControlRules(Set.of("billno", "textfield")), null, false);
        param.setSensitiveArgs(new SensitiveArgs(this));
        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        ExportTplDataConverter.convert(param, rows);
        // billno HIEX-0001 has nine characters and comes back as nine asterisks; the entry value
        // is masked too, like the head's.
        assertEquals(List.of("*********", "**"), List.of(rows.get(0).get(0).get("val"), rows.get(0).get(1).get("val")));
    }

    @Test
    void i3BaseDataIdsFilledAndStoredBillUpdated() throws Exception {
        // Stored first so the first parsed bill matches it and becomes an update carrying its pk.
        Object stored = DataStore.get().insert(Host.BILL, ImptExample.bill("HIEX-0001")).getPkValue();
        ImportContext context = new ImportContext(tpl);
        List<ImportBillData> bills = ImptExample.parsedBills();
        // The validator resolves job J001 to id 101, leaves J999's id null and reports that cell
        // on two rows.
        ImptExample.existsValidator(context, ImptExample.standardTemplate(tpl)).validate(bills, context.getImportLog());

        assertEquals("update", bills.get(0).getOpType());
        assertEquals(stored, bills.get(0).getPkId());
        assertEquals("new", bills.get(1).getOpType());
        JSONObject known = bills.get(0).getData().getJSONObject(Host.BILL).getJSONArray(Host.ENTRY).getJSONObject(0);
        assertEquals(101L, known.getJSONObject("job").getLongValue("id"));
        assertNull(bills.get(0).getData().getJSONObject(Host.BILL).getJSONArray(Host.ENTRY).getJSONObject(1)
            .getJSONObject("job").get("id"));
        assertEquals(List.of("样例单据 row 7: 单元格E8“职位编码”：“J999”在系统中不存在、不可用或无权限。",
            "样例单据 row 8: 单元格E8“职位编码”：“J999”在系统中不存在、不可用或无权限。"), ImptExample.rowErrors(context));
    }

    @Test
    void i3LaterRowsFindTheirUseOrgInTheOrgFormat() throws Exception {
        DataStore.get().insert("bos_org", Map.of("number", "O1", "name", "组织一"));
        DataStore.get().insert("bos_org", Map.of("number", "O2", "name", "组织二"));
        // An org-scoped bill whose job is imported by name instead of number.
        DynamicObject orgTpl = SampleTemplates.saveFor("hiex_orgbill", "HIEX_ORG", "IMPT", "billno", "org", "job");
        orgTpl.getDynamicObjectCollection("tpltreeentryentity").stream().filter(r -> "job".equals(r.getString("fieldnumber")))
            .forEach(r -> r.set("imptattr", "name"));
        ImportContext context = new ImportContext(orgTpl);
        List<ImportBillData> bills = List.of(orgBill(7, "O1", "经理"), orgBill(8, "O2", "工程师"));
        // Two jobs are named 工程师; the controlled range of every org holds only J001 (id 301).
        System.setProperty("kd.stub.baseDataRule.hiex_ctljob", "number = J001");
        try {
            // The property is set only around validate and cleared in finally, so a failure cannot
            // leave it set for later tests.
            ImptExample.existsValidator(context, ImptExample.standardTemplate(orgTpl)).validate(bills, context.getImportLog());
        } finally {
            System.clearProperty("kd.stub.baseDataRule.hiex_ctljob");
        }
        assertEquals(List.of(), ImptExample.rowErrors(context));
        // Two jobs are named 工程师, yet the second bill gets 301, the one within O2's range, and no
        // row errors are raised.
        assertEquals(301L, bills.get(1).getData().getJSONObject("hiex_orgbill").getJSONObject("job").getLongValue("id"));
    }

    /**
     * One bill of a single Excel row: start, end and $excelIndex all take row, with org looked up
     * by number and job by name.
     */
    private static ImportBillData orgBill(int row, String org, String job) {
        ImportBillData bill = new ImportBillData();
        bill.setData(JSONObject.parseObject("{\"hiex_orgbill\":{\"billno\":\"B" + row + "\",\"org\":{\"number\":\"" + org
            + "\"},\"job\":{\"name\":\"" + job + "\"},\"$excelIndex\":" + row + "}}"));
        bill.setOpType("new");
        bill.setMainEntityId("hiex_orgbill");
        bill.setSheetName("样例组织单据");
        bill.setStartIndex(row);
        bill.setEndIndex(row);
        return bill;
    }

    @Test
    void i3ComposeAnalysisKeepsTheImportMode() {
        DataStore.get().insert(Host.BILL, ImptExample.bill("HIEX-0001"));
        ImportContext context = new ImportContext(tpl);
        // With updateandnew the stored HIEX-0001 becomes update and the other bill new, with no
        // row errors.
        List<ImportBillData> bills = composed("updateandnew");
        ImportServiceHelper.analysisComposeDataNewOrUpdate(bills, context.getTplFieldConfig(), ImptExample.uniqueKeys(),
            new HashSet<>(), new HashSet<>(), false, new ImportStart(context));
        assertEquals(List.of("update", "new"), List.of(bills.get(0).getOpType(), bills.get(1).getOpType()));
        assertEquals(List.of(), ImptExample.rowErrors(context));

        // In delete mode both bills stay delete, though only one is stored; a fresh context keeps
        // errors from the run above out.
        List<ImportBillData> deletes = composed("delete");
        ImportServiceHelper.analysisComposeDataNewOrUpdate(deletes, context.getTplFieldConfig(), ImptExample.uniqueKeys(),
            new HashSet<>(), new HashSet<>(), false, new ImportStart(new ImportContext(tpl)));
        assertEquals(List.of("delete", "delete"), List.of(deletes.get(0).getOpType(), deletes.get(1).getOpType()));
    }

    /** The parsed bills as a template of the bill and its lines hands them on, with no line rows. */
    private static List<ImportBillData> composed(String opType) {
        List<ImportBillData> bills = ImptExample.parsedBills();
        bills.forEach(b -> {
            b.setOpType(opType);
            // An empty line array under hiex_billline, so each bill has no line rows.
            b.getData().put("hiex_billline", new JSONArray());
        });
        return bills;
    }
}
