package kd.hr.hies.formplugin.hismodel.examples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.data.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.examples.Host;

/**
 * H1 the history-model import start page, H2 the F7 filter strategies on the history-model base data hiex_hisjob:
 * mvn -o -q -pl examples exec:java -Dexec.mainClass=kd.hr.hies.formplugin.hismodel.examples.HisModelExample
 */
public final class HisModelExample {
    public static final String FORM = "hies_hisimportstart", BILL = "hiex_hisbill", JOB = "hiex_hisjob";
    public static final String[] FIELDS = {"job", HisModelF7Plugin.VERSION_FIELD};

    private HisModelExample() {
    }

    /** Opens the start page as the import page does, handing it an ext param with keys of its own. */
    public static FormView openStartPage(String extParam) {
        FormView page = FormView.open(FORM);
        page.getModel().setValue("extparam", extParam);
        return page;
    }

    /** The filters the import gives the F7 query of the bill's job fields: the looked-up numbers, current versions. */
    public static QFilter[] callerFilters() {
        return new QFilter[] {new QFilter("number", "in", Arrays.asList("J001", "J002")), new QFilter("iscurrentversion", "=", "1")};
    }

    /** Saves a bill with its effective date and opens its page (the page an entry import starts from). */
    public static FormView openBill(String bsed) {
        Map<String, Object> bill = new LinkedHashMap<>();
        bill.put("billno", "HIS-0001");
        bill.put("bsed", bsed);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(BILL);
        p.setPkId(DataStore.get().insert(BILL, bill).getPkValue());
        return FormView.open(p);
    }

    /** H2, entry import: the args the entry import hands to beforeQueryRefBd for a field of the bill's page. */
    public static BeforeQueryRefBdEventArgs entryImportArgs(FormView bill, String field) {
        BeforeQueryRefBdEventArgs a = new BeforeQueryRefBdEventArgs((String) null);
        a.setEntityId(BILL);
        a.setFieldId(field);
        a.setBaseDataName(JOB);
        a.setFilters(callerFilters());
        a.setDataModel(bill.getModel());
        a.setImportInvoke(true);
        return a;
    }

    /** H2, bill import (importInvoke true) or a call that is not an import (false, e.g. the template's choice list). */
    public static kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs billImportArgs(String field, boolean importInvoke) {
        kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs a = new kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs(null, null,
            BILL, field, JOB, callerFilters(), Set.of("id", "number", "name"));
        List<ImportBillData> bills = new ArrayList<>();
        List<Map<String, Object>> conditions = new ArrayList<>();
        Object[][] rows = {{"HIS-0002", "2023-05-01", "J001"}, {"HIS-0003", "2024-07-01", "J002"}};
        for (Object[] r : rows) {
            ImportBillData b = new ImportBillData();
            JSONObject head = new JSONObject(new LinkedHashMap<>());
            head.put("billno", r[0]);
            head.put("bsed", r[1]);
            head.put(field, Map.of("number", r[2]));
            JSONObject data = new JSONObject();
            data.put(BILL, head);
            b.setData(data);
            b.setMainEntityId(BILL);
            bills.add(b);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("data", b);
            c.put("val", Map.of("number", r[2]));
            conditions.add(c);
        }
        a.setBillDataList(bills);
        a.setSourceCondition(conditions);
        a.setImportInvoke(importInvoke);
        return a;
    }

    /** What the F7 query finds with the filters: "id number name" per row. */
    public static List<String> found(QFilter[] filters) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(JOB, "id,number,name", filters, "id")) {
            out.add(r.get("id") + " " + r.get("number") + " " + r.get("name"));
        }
        return out;
    }

    private static void print(String call, String field, boolean result, QFilter[] filters) {
        System.out.println(call + ", field " + field + ": deal() returned " + result);
        System.out.println("  filters " + Arrays.toString(filters));
        System.out.println("  found   " + found(filters));
    }

    public static void main(String[] args) {
        Host.boot();
        System.out.println("== H1 history-model import start page " + FORM);
        FormView page = openStartPage("{\"tplid\":\"1001\"}");
        page.getModel().setValue("optype", "update");
        page.click("btndownstep");
        System.out.println("optype update, btndownstep: visible " + page.getVisible() + ", enabled " + page.getEnable());
        page.click("btnstart");
        System.out.println("btnstart without update type: " + page.getMessages());
        page.getModel().setValue("updatetype", "2");
        System.out.println("user picks updatetype 2: extparam " + page.getModel().getValue("extparam"));
        page.getModel().setValue("optype", "new");
        page.click("btndownstep");
        System.out.println("optype new, btndownstep: visible " + page.getVisible() + ", updatetype "
            + page.getModel().getValue("updatetype") + ", extparam " + page.getModel().getValue("extparam"));

        System.out.println("== H2 F7 filter strategies on " + JOB + " (under base data control)");
        System.out.println("all rows " + found(null));
        HisModelF7Plugin plugin = new HisModelF7Plugin();
        FormView bill = openBill("2024-03-01");
        for (String field : FIELDS) {
            BeforeQueryRefBdEventArgs a = entryImportArgs(bill, field);
            plugin.beforeQueryRefBd(a);
            print("entry import, bill bsed 2024-03-01", field, plugin.getLastResult(), a.getFilters());
        }
        for (String field : FIELDS) {
            kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs a = billImportArgs(field, true);
            plugin.beforeQueryRefBd(a);
            print("bill import, J001 on 2023-05-01 and J002 on 2024-07-01", field, plugin.getLastResult(), a.getFilters());
        }
        for (String field : FIELDS) {
            kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs a = billImportArgs(field, false);
            plugin.beforeQueryRefBd(a);
            print("not an import call", field, plugin.getLastResult(), a.getFilters());
        }
    }
}
