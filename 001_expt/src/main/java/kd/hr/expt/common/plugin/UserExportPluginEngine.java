/*
 * Creates user export plugins from comma-separated class names and dispatches named export events
 * to them. getUserPlugins runs when an ExportContext is built; fireUserPluginEvent then looks the
 * event name up in a table filled by the static block and calls the matching HRExportPlugin method
 * on each plugin in list order.
 */
package kd.hr.expt.common.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.core.init.ExportStart;
import kd.hr.hies.common.dto.AbstractEventArgs;

/**
 * 引出用户插件引擎，按事件名分发到已加载的用户插件。
 */
public class UserExportPluginEngine {

    private static final Log log = LogFactory.getLog(UserExportPluginEngine.class);

    /**
     * Maps each event name to a call of the matching plugin method, casting the arguments to that
     * event's type; it is filled once in the static block.
     */
    private static final Map<String, BiConsumer<List<HRExportPlugin>, AbstractEventArgs>> actionMappings = new HashMap<>(16);

    static {
        actionMappings.put("beforeShowConfirmMessage", (plugins, e) -> plugins.forEach(p -> p.beforeShowConfirmMessage((BeforeShowConfirmMessageEventArgs) e)));
        actionMappings.put("beforeCreateHeaderColumn", (plugins, e) -> plugins.forEach(p -> p.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) e)));
        actionMappings.put("beforeQueryPrimaryKeys", (plugins, e) -> plugins.forEach(p -> p.beforeQueryPrimaryKeys((BeforeQueryPrimaryKeysEventArgs) e)));
        actionMappings.put("afterQueryData", (plugins, e) -> plugins.forEach(p -> p.afterQueryData((AfterQueryDataEventArgs) e)));
        actionMappings.put("beforeWriteData", (plugins, e) -> plugins.forEach(p -> p.beforeWriteData((BeforeWriteDataEventArgs) e)));
        actionMappings.put("beforeQueryRefBd", (plugins, e) -> plugins.forEach(p -> p.beforeQueryRefBd((BeforeQueryRefBdEventArgs) e)));
        // This key starts with a capital A, so callers must pass AfterQueryRefBd exactly.
        actionMappings.put("AfterQueryRefBd", (plugins, e) -> plugins.forEach(p -> p.afterQueryRefBd((AfterQueryRefBdEventArgs) e)));
    }

    private UserExportPluginEngine() {
    }

    /**
     * 实例化逗号分隔的插件类名（每个类一次），非 HRExportPlugin 或无法创建的类记录日志后跳过
     */
    public static List<HRExportPlugin> getUserPlugins(String... pluginNames) {
        // A LinkedHashSet keeps first-seen order and drops repeats after trimming, so " a.B,
        // ,a.B,c.D" yields a.B then c.D; blank pieces are skipped.
        Set<String> classNames = new LinkedHashSet<>();
        for (String names : pluginNames) {
            if (StringUtils.isNotBlank(names)) {
                for (String className : names.split(",")) {
                    if (StringUtils.isNotBlank(className)) {
                        classNames.add(className.trim());
                    }
                }
            }
        }
        List<HRExportPlugin> plugins = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            // Throwable is caught so any class that cannot be loaded or created is logged and
            // skipped instead of failing the export.
            try {
                Object instance = TypesContainer.createInstance(className);
                if (instance instanceof HRExportPlugin) {
                    plugins.add((HRExportPlugin) instance);
                } else {
                    log.info("getUserPlugins {} is not an HRExportPlugin.", className);
                }
            } catch (Throwable e) {
                log.error("getUserPlugins " + className, e);
            }
        }
        return plugins;
    }

    /**
     * 以引出任务的用户插件触发事件
     */
    public static void fireUserPluginEvent(ExportStart exportStart, String actionKey, AbstractEventArgs args) {
        fireUserPluginEvent(exportStart.getExportContext().getUserPlugins(), actionKey, args);
    }

    /**
     * 事件触发函数；事件名区分大小写
     */
    public static void fireUserPluginEvent(List userPluginInstances, String actionKey, AbstractEventArgs args) {
        // With no plugins this returns before the lookup, so an unregistered event name fails with
        // a NullPointerException only when plugins exist.
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        long start = System.currentTimeMillis();
        // Plugins run one after another; an exception from one stops the rest and reaches the
        // caller.
        actionMappings.get(actionKey).accept(userPluginInstances, args);
        long expense = System.currentTimeMillis() - start;
        // Only dispatches taking longer than 100 ms are logged.
        if (expense > 100) {
            log.info("fireUserPluginEvent_expense:" + expense);
        }
    }
}
