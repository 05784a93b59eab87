/*
 * Dispatches export plugin events by name: a static map ties each event key to a lambda that casts
 * the arguments to that event's type and calls the matching hook on every plugin in list order.
 * All events but afterInitContext pass one argument object to every plugin, so each plugin sees
 * what earlier ones changed. Callers pass either the starter, whose plugin list is used, or the
 * list itself, in which case slow dispatches are logged.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.common.plugin.EntryAbstractEventArgs;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;

/**
 * @description 入职导出用户插件引擎，按事件名分发到已加载的用户插件。
 */

public class UserEntryExportPluginEngine {

    /**
     * 日志器
     */
    private static Log log = LogFactory.getLog(UserEntryExportPluginEngine.class);


    /**
     * 导出用户插件行为映射
     */
    private static Map<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>> actionMappings = new HashMap<String, BiConsumer<List<HREntryExportPlugin>, EntryAbstractEventArgs>>() {


        private static final long serialVersionUID = 5376674423517533044L;

        {
            /**
             * 系统加载用户插件后事件
             */
            put("afterLoadUserPlugin", (userPlugins, eventArgs) -> userPlugins
                    .forEach(userExportPlugin -> {
                        userExportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) eventArgs);
                    }));
            /**
             * 初始化上下文后事件，可以通过此事件修改文件名。
             */
            put("afterInitContext", (userPlugins, eventArgs) -> {
                // Each plugin gets fresh arguments seeded from the starter's current values, so it
                // sees earlier plugins' changes; if the first plugin sets the file name to a.xlsx,
                // the second starts from a.xlsx.
                for (HREntryExportPlugin userExportPlugin : userPlugins) {
                    AfterInitContextDto dto = (AfterInitContextDto) eventArgs;
                    AfterInitContextArgs args = new AfterInitContextArgs(dto.getContext());
                    args.setFileName(dto.getContext().getDownLoadFileName());
                    args.setF7formatCfg(dto.getContext().getF7formatCfg());
                    args.setDisplayBdSheets(dto.getContext().getDisplayBdSheets());
                    userExportPlugin.afterInitContext(args);
                    // All three values are copied back after each plugin, whether or not it
                    // changed them, which is what lets the next iteration start from them.
                    dto.getContext().setDownLoadFileName(args.getFileName());
                    dto.getContext().setDisplayBdSheets(args.getDisplayBdSheets());
                    dto.getContext().setF7formatCfg(args.getF7formatCfg());
                }
            });
            /**
             * 创建模板字段列前事件
             */
            put("beforeCreateHeaderColumn", (userPlugins, eventArgs) -> userPlugins
                    .forEach(userExportPlugin -> {
                        userExportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) eventArgs);
                    }));
            /**
             * 基础资料查询前事件
             */
            put("beforeQueryRefBd", (userPlugins, eventArgs) -> userPlugins
                    .forEach(userExportPlugin -> {
                        userExportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) eventArgs);
                    }));
            /**
             * 基础资料查询后事件
             */
            put("AfterQueryRefBd", (userPlugins, eventArgs) -> userPlugins
                    .forEach(userExportPlugin -> {
                        // Registered under AfterQueryRefBd with a capital A; HashMap lookup is
                        // case-sensitive, so callers must use that exact spelling.
                        userExportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) eventArgs);
                    }));

            /**
             * 写入数据前事件，可以修改数据写入行为
             */
            put("beforeWriteData", (userPlugins, eventArgs) -> userPlugins
                    .forEach(userExportPlugin -> {
                        userExportPlugin.beforeWriteData((BeforeWriteDataEventArgs) eventArgs);
                    }));
        }
    };

    /**
     * Uses the plugin list held by the starter; with no plugins it returns before the event key is
     * looked up. Unlike the list overload, it does not time the call.
     */
    public static void fireUserPluginEvent(EntryExpStarter context, String actionKey, EntryAbstractEventArgs args) {
        List<HREntryExportPlugin> userPluginInstances = context.getUserPluginInstances();
        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        // An error thrown by a plugin stops the remaining plugins and reaches the caller
        // unchanged.
        try {

            actionMappings.get(actionKey).accept(userPluginInstances, args);


        } catch (Throwable error) {

            throw error;
        }
    }

    /**
     * @param actionKey 触发的事件
     * @param args      事件对应的参数
     * @description 事件触发函数
     */
    public static void fireUserPluginEvent(List<HREntryExportPlugin> userPluginInstances, String actionKey, EntryAbstractEventArgs args) {

        if (CollectionUtils.isEmpty(userPluginInstances)) {
            return;
        }
        // Times the whole dispatch across all plugins, not each plugin; only runs above 100 ms are
        // logged, so 150 ms logs fireUserPluginEvent_expense:150.
        long start = System.currentTimeMillis();
        actionMappings.get(actionKey).accept(userPluginInstances, args);
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed > 100) {
            log.info("fireUserPluginEvent_expense:" + elapsed);
        }

    }
}
