/*
 * Dispatches import lifecycle events to the user's import plugins by looking up the event name in
 * a static table of handlers. Each handler calls the matching plugin method on each plugin in list
 * order. An exception from one plugin stops the remaining plugins and reaches the caller. Most
 * events pass the caller's argument object unchanged. afterInitContext, afterDataTempStore and
 * afterImportComplete instead build new arguments for each plugin from the import context, and
 * afterInitContext also writes the results back. The ImportStart overload counts plugin failures
 * and records slow calls in the import monitor, while the list overload only logs slow calls.
 */
package kd.hr.impt.common.plugin;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

@ExcludeFromJacocoGeneratedReport
public class HRImpPluginEngine {

    /**
     * Used only by the list-based overload to log calls slower than 100 ms.
     */
    private static Log log = LogFactory.getLog(HRImpPluginEngine.class);

    /**
     * 插件方法集合
     */
    private final static Map<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>>() {
        private static final long serialVersionUID = -2968592180970395648L;

        {
            put("afterLoadUserPlugin", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params));
            });
            put("afterLoadStartPage", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadStartPage((AfterLoadStartPageEventArgs) params));
            });
            put("beforeShowTemplateSelectList", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params));
            });
            put("beforeTemplateValidate", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params));
            });
            put("afterTemplateValidate", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params));
            });
            put("beforeCreateHeaderColumn", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params));
            });
            put("afterParseBillData", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params));
            });
            put("beforeValidate", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeValidate((BeforeValidateEventArgs) params));
            });
            put("beforeInitValidator", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs) params));
            });
            put("beforeLoadEntity", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeLoadEntity((BeforeLoadEntityEventArgs) params));
            });
            put("afterLoadEntity", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterLoadEntity((AfterLoadEntityEventArgs) params));
            });
            put("beforeQueryRefBd", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params));
            });
            // The key starts with a capital letter, unlike most keys, so callers must pass
            // "AfterQueryRefBd" exactly.
            put("AfterQueryRefBd", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params));
            });
            put("afterValidate", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterValidate((AfterValidateEventArgs) params));
            });
            // The key starts with a capital letter, so the event name must be
            // "AfterConvertDynamicObjects" exactly.
            put("AfterConvertDynamicObjects", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterConvertDynamicObjects((AfterConvertDynamicObjectsEventArgs) params));
            });
            put("beforeCallOperation", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.beforeCallOperation((BeforeCallOperationEventArgs) params));
            });
            put("afterCallOperation", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterCallOperation((AfterCallOperationEventArgs) params));
            });
            put("afterInitContext", (plugins, params) -> {
                // Builds new arguments for each plugin, then copies them back into the context
                // before the next plugin runs, so changes pile up. For example, if the first
                // plugin sets submitOP to "submit", the second plugin is given "submit". The ext
                // option casts throw ClassCastException if a stored value has another type.
                plugins.forEach(userImportPlugin -> {
                    ImportContextArgsDto importContextArgsDto= (ImportContextArgsDto) params;
                    ImportContext importContext = importContextArgsDto.getImportContext();
                    AfterInitContextArgs afterInitContextArgs = new AfterInitContextArgs(importContextArgsDto.getImportContext());
                    afterInitContextArgs.setEntityIdToUniqueValMap(importContext.getEntityIdToUniqueValMap());
                    afterInitContextArgs.setMultiEntityDbTranSeq(importContext.getMultiEntityDbTranSeq());
                    afterInitContextArgs.setExcludeMultiEntityDbTran(importContext.getExcludeMultiEntityDbTran());
                    afterInitContextArgs.setSubmitOP((String) importContext.getExtOption().get("submitOP"));
                    afterInitContextArgs.setCallopStandExpense((Integer) importContext.getExtOption().get("callopStandExpense"));
                    afterInitContextArgs.setDisableRepeatDataValidator((Boolean)importContext.getExtOption().get("disableRepeatDataValidator"));
                    userImportPlugin.afterInitContext(afterInitContextArgs);
                    importContext.setEntityIdToUniqueValMap(afterInitContextArgs.getEntityIdToUniqueValMap());
                    importContext.setMultiEntityDbTranSeq(afterInitContextArgs.getMultiEntityDbTranSeq());
                    importContext.setExcludeMultiEntityDbTran(afterInitContextArgs.getExcludeMultiEntityDbTran());
                    importContext.getExtOption().put("submitOP",afterInitContextArgs.getSubmitOP());
                    importContext.getExtOption().put("callopStandExpense",afterInitContextArgs.getCallopStandExpense());
                    importContext.getExtOption().put("disableRepeatDataValidator",afterInitContextArgs.getDisableRepeatDataValidator());
                });
            });
            put("afterDataTempStore", (plugins, params) -> {
                // For each plugin, copies every DataSet in the source map into a new map sized to
                // the source, using the value's copy(). Plugins therefore never receive the source
                // DataSet objects or another plugin's copies. The import log comes from the
                // context, not from the source arguments.
                plugins.forEach(userImportPlugin -> {
                    AfterDataTempStoreDto sourceArgs= (AfterDataTempStoreDto) params;
                    Map<String, DataSet> dataSetMap = sourceArgs.getDatas();
                    Iterator<Map.Entry<String, DataSet>> iterator = dataSetMap.entrySet().iterator();
                    Map<String, DataSet> datas = Maps.newHashMapWithExpectedSize(dataSetMap.size());
                    while (iterator.hasNext()) {
                        Map.Entry<String, DataSet> next = iterator.next();
                        datas.put(next.getKey(),next.getValue().copy());
                    }
                    AfterDataTempStoreArgs afterDataTempStoreArgs = new AfterDataTempStoreArgs(sourceArgs.getImportContext(),
                            datas,sourceArgs.getImportContext().getImportLog());
                    userImportPlugin.afterDataTempStore(afterDataTempStoreArgs);
                });
            });
            put("afterDbTanRollback", (plugins, params) -> {
                plugins.forEach(userImportPlugin -> userImportPlugin.afterDbTanRollback((AfterDbTanRollbackEventArgs) params));
            });
            put("afterImportComplete", (plugins, params) -> {
                // Takes a snapshot of the context's counters for each plugin. Counters read
                // through get() give their value at that plugin's turn. Bill, validation and
                // success counts, the task id and the row totals are all copied.
                for (HRImportPlugin userImportPlugin : plugins) {
                    ImportContextArgsDto importContextArgsDto= (ImportContextArgsDto) params;
                    ImportContext importContext = importContextArgsDto.getImportContext();
                    AfterImportCompleteArgs afterImportCompleteArgs = new AfterImportCompleteArgs(importContextArgsDto.getImportContext());
                    afterImportCompleteArgs.setFinishedBillCount(importContext.getFinishedBillCount().get());
                    afterImportCompleteArgs.setFinishedRowCount(importContext.getFinishedRowCount());
                    afterImportCompleteArgs.setFinishedValidateBillCount(importContext.getFinishedValidateBillCount().get());
                    afterImportCompleteArgs.setSuccessedBillCount(importContext.getSuccessedBillCount().get());
                    afterImportCompleteArgs.setSuccessedValidateBillCount(importContext.getSuccessedValidateBillCount().get());
                    afterImportCompleteArgs.setTaskPkId(importContext.getTaskPkId());
                    afterImportCompleteArgs.setTotalBillCount(importContext.getTotalBillCount());
                    afterImportCompleteArgs.setTotalRowCount(importContext.getTotalRowCount());
                    userImportPlugin.afterImportComplete(afterImportCompleteArgs);
                }
            });
        }
    };

    /**
     * 触发各个导入插件事件
     */
    public static void fireImptPluginEvent(ImportStart importStart, String eventMethod, AbstractEventArgs params) {
        List<HRImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        try {
            imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        } catch (Throwable throwable) {
            // Increments the monitor's "pluginExceptionCount" by 1 for each failed dispatch. This
            // happens once per event even if several plugins ran before the failure.
            importStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
            //插件异常需要抛出！
            throw throwable;
        } finally {
            // Runs in the finally block, so slow calls are recorded even when a plugin throws. The
            // limit is strictly greater than 100 ms: 150 ms is recorded under the event name,
            // while exactly 100 ms is not.
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed > 100) {//耗时监控
                importStart.getMonitor().addExpenseStatistics(eventMethod, elapsed, false);
            }
        }
    }

    /**
     * 触发各个导入插件事件
     */
    public static void fireImptPluginEvent(List<HRImportPlugin> userPluginInstances, String eventMethod, AbstractEventArgs params) {
         if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > 100) {//耗时监控
            log.info("fireUserPluginEvent_expense:" + elapsed);
        }
    }
}
