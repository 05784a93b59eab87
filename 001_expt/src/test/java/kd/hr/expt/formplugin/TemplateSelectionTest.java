/*
 * Drives the export confirm dialog in template mode from the test bill list and checks which
 * template numbers the selection list then shows. Each test seeds the entity record and its own
 * templates, all enabled, of type EXPT and with allocation policy 0, so the current-user scope
 * never hides one.
 */
package kd.hr.expt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** Which templates the selection list offers when the confirm dialog's OK runs with exportModle Tpl. */
class TemplateSelectionTest {
    private ListView list;

    @BeforeEach
    void open() {
        DataStore.get().reset();
        Map<String, Object> entity = new LinkedHashMap<>();
        entity.put("id", "expt_test_bill");
        entity.put("number", "expt_test_bill");
        entity.put("name", "测试单据");
        DataStore.get().insert("bos_entityobject", entity);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("expt_test_bill_list");
        list = (ListView) FormView.open(p);
        list.getPageCache().put("CheckRightAppId", "hies");
        list.getPageCache().put("BillFormId", "expt_test_bill");
    }

    /**
     * importtype and source are the only properties the cases vary. Source full marks the
     * whole-bill template that TemplateServiceHelper.getFullTemplate looks up.
     */
    private static void template(String number, String importtype, String source) {
        Map<String, Object> tpl = new LinkedHashMap<>();
        tpl.put("number", number);
        tpl.put("name", number);
        tpl.put("entity", "expt_test_bill");
        tpl.put("tmpltype", "EXPT");
        tpl.put("entitytype", "SE");
        tpl.put("importtype", importtype);
        tpl.put("source", source);
        tpl.put("enable", true);
        tpl.put("allocationpolicy", "0");
        DataStore.get().insert("hies_diaetplconf", tpl);
    }

    private List<String> offered() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_exportconfirm");
        p.setCustomParam("formId", "expt_test_bill");
        p.setCustomParam("exportModle", "Tpl");
        p.setCustomParam("tmpltype", "EXPT");
        p.setCustomParam("OprCategory", "exportbyexptpl");
        // Clicking OK must open the template selection list as the last shown view. The returned
        // numbers keep that list's row order.
        list.showForm(p);
        list.getLastShownView().click("btnok");
        ListView selection = (ListView) list.getLastShownView();
        assertEquals("hies_expttplselectbyexpt", selection.getFormId());
        List<String> numbers = new ArrayList<>();
        selection.getBillList().getRows().forEach(r -> numbers.add(r.getString("number")));
        return numbers;
    }

    @Test
    void theFullTemplateJoinsWhenAllAreDeleteTemplates() {
        template("B", "delete", "normal");
        template("FULL", "new", "full");
        assertEquals(List.of("B", "FULL"), offered());
    }

    @Test
    void onlyTheFullTemplateWhenTheUserHasNone() {
        // With no user template at all, the full template is still offered on its own.
        template("FULL", "new", "full");
        assertEquals(List.of("FULL"), offered());
    }

    @Test
    void nothingWhenThereIsNeither() {
        assertEquals(List.of(), offered());
    }
}
