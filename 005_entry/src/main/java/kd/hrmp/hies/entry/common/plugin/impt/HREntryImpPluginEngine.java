/*
 * Dispatches a named import event to a list of entry import plugins. A static map links each event
 * name to a lambda that casts the shared argument object to that event's type and calls the
 * matching plugin method on every plugin in list order. Both fire methods skip everything when the
 * plugin list is empty. Otherwise they look up the lambda, run it, and log the elapsed time when
 * it exceeds 100 ms.
 */
package kd.hrmp.hies.entry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryImportContext;
import kd.hrmp.hies.entry.core.init.EntryImportStarter;

public class HREntryImpPluginEngine {
    /**
     * Used only for the slow-dispatch timing message in the fire methods.
     */
    private static Log log = LogFactory.getLog(HREntryImpPluginEngine.class);


    // 事件名与插件事件分发逻辑的映射
    private static final Map<String,BiConsumer<List<HREntryImportPlugin>,EntryAbstractEventArgs>> imptPluginMappings =
           new HashMap<String,BiConsumer<List<HREntryImportPlugin>,EntryAbstractEventArgs>>(){
        // Needed because the anonymous subclass inherits Serializable from HashMap.
        private static final long serialVersionUID = -2968592180970395648L;
        {
            put("afterLoadUserPlugin", (plugins,params) ->
                    plugins.forEach( userImportPlugin ->
                            userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs)params)));
            // Unlike the other events, params must be an AfterInitContextDto. For each plugin, a
            // fresh AfterInitContextArgs is created and loaded with the context's unique fields,
            // format config and ignored fields. After the plugin call, those three values are
            // written back to the context, so each plugin sees the values left by the one before
            // it.
            put("afterInitContext", (plugins,params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    AfterInitContextDto dto = (AfterInitContextDto)params;
                    EntryImportContext importContext = dto.getImportContext();
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
                    args.setUniqueFields(importContext.getUniqueFields());
                    args.setF7formatCfg(importContext.getF7formatCfg());
                    args.setIgnoreValidateField(importContext.getIgnoreValidateField());
                    userImportPlugin.afterInitContext(args);
                    importContext.setUniqueFields(args.getUniqueFields());
                    importContext.setF7formatCfg(args.getF7formatCfg());
                    importContext.setIgnoreValidateField(args.getIgnoreValidateField());
                }
            });
            // These lambdas pass one shared args object to every plugin, so later plugins see
            // earlier plugins' changes. A params object of the wrong type throws
            // ClassCastException and stops the remaining plugins.
            put("beforeTemplateValidate", (plugins, params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params)));
            put("afterTemplateValidate", (plugins, params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params)));
            put("beforeCreateTemplate", (plugins, params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeCreateTemplate((BeforeCreateTemplateEventArgs) params)));
            put("beforeCreateHeaderColumn", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params)));
            put("afterParseBillData", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params)));
            put("beforeValidate", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeValidate((BeforeValidateEventArgs) params)));
            put("beforeInitValidator", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs)params)));
            put("beforeQueryRefBd", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs)params)));
            put("AfterQueryRefBd", (plugins,params) -> {
                for (HREntryImportPlugin userImportPlugin : plugins) {
                    userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params);
                }
            });
            put("afterValidate", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.afterValidate((AfterValidateEventArgs)params)));
            put("beforeBackFillData", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.beforeBackFillData((BeforeBackFillDataEventArgs)params)));
            put("afterBackFillData", (plugins,params) ->
                    plugins.forEach(userImportPlugin ->
                            userImportPlugin.afterBackFillData((AfterBackFillDataEventArgs)params)));
        }
    };

    /**
     * A null or empty plugin list returns at once, before the event name is looked up. With
     * plugins present, an event name missing from the map makes get return null, and the call
     * throws a NullPointerException.
     */
    public static void fireImptPluginEvent(EntryImportStarter importStart, String eventMethod ,EntryAbstractEventArgs params){
        List<HREntryImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if(CollectionUtils.isEmpty(userPluginInstances)) {return;}
        long start = System.currentTimeMillis();
        // An exception from any plugin propagates out of this call, and the timing log below is
        // skipped.
        imptPluginMappings.get(eventMethod).accept(userPluginInstances,params);
        long elapsed = System.currentTimeMillis() - start;
        // For example, a dispatch taking 150 ms logs "fireImptPluginEvent_expense:150", while
        // exactly 100 ms logs nothing.
        if(elapsed > 100L){
            log.info("fireImptPluginEvent_expense:" + elapsed);
        }
    }


    /**
     * Same dispatch, but it takes the plugin list directly. This lets callers fire events before
     * any import starter or context holds the list.
     */
    public static void fireImptPluginEvent(List<HREntryImportPlugin> userPluginInstances, String eventMethod ,EntryAbstractEventArgs params){
        if(CollectionUtils.isEmpty(userPluginInstances)) {return;}
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances,params);
        long elapsed = System.currentTimeMillis() - start;
        if(elapsed > 100L){
            log.info("fireImptPluginEvent_expense:" + elapsed);
        }
    }
}
