/*
 * Checks the history-model import start page and the F7 plug-in for history-model base data, each
 * on a freshly booted Host. The start page test changes optype, presses the next-step button and
 * reads which update-type panels show, then checks that the chosen updatetype is merged into the
 * extparam JSON next to the keys it already held. The F7 test feeds entry-import arguments for a
 * bill dated 2024-03-01 to HisModelF7Plugin and checks its returned flag and the records its
 * filters find.
 */
package kd.hr.hies.formplugin.hismodel.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.examples.Host;

/** H1 the history-model import start page and H2 the F7 strategies, driven as the example does. */
class HisModelJobsTest {

    @BeforeEach
    void boot() {
        Host.boot();
    }

    @Test
    void h1StartPageOffersUpdateTypesAndMergesTheChoiceIntoExtParam() {
        // The page starts with an extparam holding tplid 1001, which must survive every merge
        // below.
        FormView page = HisModelExample.openStartPage("{\"tplid\":\"1001\"}");
        page.getModel().setValue("optype", "updateandnew");
        // With updateandnew the next step shows both update-type panels, and starting without an
        // update type gives an error.
        page.click("btndownstep");
        assertEquals(Map.of("flexupdatetype", true, "flexupdatetype2", true), page.getVisible());
        page.click("btnstart");
        assertEquals("[error: 请选择更新策略]", page.getMessages().toString());
        // Choosing update type 2 rewrites extparam at once, keeping tplid beside it.
        page.getModel().setValue("updatetype", "2");
        assertEquals(Map.of("tplid", "1001", "updatetype", "2"), JSON.parseObject((String) page.getModel().getValue("extparam")));
        // Switching to new hides both panels and resets updatetype to "0", which extparam picks up
        // as well.
        page.getModel().setValue("optype", "new");
        page.click("btndownstep");
        assertEquals(Map.of("flexupdatetype", false, "flexupdatetype2", false), page.getVisible());
        assertEquals("0", page.getModel().getValue("updatetype"));
        assertEquals(Map.of("tplid", "1001", "updatetype", "0"), JSON.parseObject((String) page.getModel().getValue("extparam")));
    }

    @Test
    void h2EntryImportGetsWhatIsInForceOnTheBillsEffectiveDate() {
        FormView bill = HisModelExample.openBill("2024-03-01");
        HisModelF7Plugin plugin = new HisModelF7Plugin();
        BeforeQueryRefBdEventArgs business = HisModelExample.entryImportArgs(bill, "job");
        // For the business field the plug-in's last result is false and its filters find record
        // 201, job J001.
        plugin.beforeQueryRefBd(business);
        assertFalse(plugin.getLastResult());
        assertEquals(List.of("201 J001 高级工程师"), HisModelExample.found(business.getFilters()));
        BeforeQueryRefBdEventArgs version = HisModelExample.entryImportArgs(bill, HisModelF7Plugin.VERSION_FIELD);
        // For the version field the result is true and the second filter keeps non-current
        // versions, which find version record 212 of the same job.
        plugin.beforeQueryRefBd(version);
        assertTrue(plugin.getLastResult());
        assertEquals("iscurrentversion = '0'", version.getFilters()[1].toString());
        assertEquals(List.of("212 J001 高级工程师"), HisModelExample.found(version.getFilters()));
    }
}
