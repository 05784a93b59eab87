/*
 * Drives HRImpPluginEngine.fireImptPluginEvent with anonymous HRImportPlugin instances set on a
 * bare ImportContext. The first test expects each plug-in's AfterInitContextArgs to be filled from
 * the context's extension options and copied back after each call, so a later plug-in sees an
 * earlier one's edits. The second test expects a plug-in's exception to reach the caller unchanged
 * after it is counted in the starter's monitor trace.
 */
package kd.hr.impt.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

import org.junit.jupiter.api.Test;

class HRImpPluginEngineTest {

    @Test
    void afterInitContextWritesEachPluginsChangesBackInOrder() {
        ImportContext context = new ImportContext(null);
        // Seeded with 5 so the trace is visible: the first plug-in adds 1, and both the second
        // plug-in and the context should then hold 6.
        context.getExtOption().put("callopStandExpense", 5);
        List<String> seen = new ArrayList<>();
        HRImportPlugin first = new HRImportPlugin() {
            @Override
            public void afterInitContext(AfterInitContextArgs args) {
                args.setSubmitOP("submit");
                args.setCallopStandExpense(args.getCallopStandExpense() + 1);
            }
        };
        HRImportPlugin second = new HRImportPlugin() {
            @Override
            public void afterInitContext(AfterInitContextArgs args) {
                // Records what the second plug-in is handed; a single "submit:6" entry shows the
                // first plug-in's changes were passed on.
                seen.add(args.getSubmitOP() + ":" + args.getCallopStandExpense());
            }
        };
        context.setUserPluginInstances(List.of(first, second));
        // The plug-ins take AfterInitContextArgs, yet an ImportContextArgsDto is fired here; the
        // assertions rely on the engine building each plug-in's arguments from it.
        HRImpPluginEngine.fireImptPluginEvent(new ImportStart(context), "afterInitContext", new ImportContextArgsDto(context));

        assertEquals(List.of("submit:6"), seen);
        assertEquals("submit", context.getExtOption().get("submitOP"));
        assertEquals(6, context.getExtOption().get("callopStandExpense"));
        // An option no plug-in set is still written back, as null.
        assertTrue(context.getExtOption().containsKey("disableRepeatDataValidator"));
        assertNull(context.getExtOption().get("disableRepeatDataValidator"));
    }

    @Test
    void pluginFailureIsCountedAndRethrown() {
        ImportContext context = new ImportContext(null);
        context.setUserPluginInstances(List.of(new HRImportPlugin() {
            @Override
            public void beforeTemplateValidate(BeforeTemplateValidateEventArgs args) {
                throw new IllegalStateException("boom");
            }
        }));
        ImportStart start = new ImportStart(context);
        assertThrows(IllegalStateException.class, () -> HRImpPluginEngine.fireImptPluginEvent(start, "beforeTemplateValidate",
                new BeforeTemplateValidateEventArgs(null)));
        // One failure should add exactly one, stored as a Long, under this key of the trace's
        // other counts.
        assertEquals(1L, start.getMonitor().getImportTrace().getOther().get("otherTotalCount_pluginExceptionCount"));
    }
}
