/*
 * Builds the export plugin list for an entity: class names registered as defaults for the entity
 * come first, then the comma-separated operation plugins, each created by class name and kept only
 * if it is an HREntryExportPlugin. Duplicate or empty names are skipped, and creation failures are
 * logged, not thrown. When any plugins result, they receive the afterLoadUserPlugin event before
 * the list is returned.
 */
package kd.hrmp.hies.entry.common.plugin.expt;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hrmp.hies.entry.business.DefaultEntryExportPluginService;
import kd.hrmp.hies.entry.core.init.EntryExpStarter;

/**
 * @description 导出用户插件工具类，负责加载默认插件和操作配置的插件。
 */
public class UserEntryExportPluginUtil {

    /**
     * 日志器
     */
    private static final Log logger = LogFactory.getLog(UserEntryExportPluginUtil.class);


    public static List<HREntryExportPlugin> getHREntryExportPlugin(String opPlugins, EntryExpStarter entryExpStarter) {

        List<String> defaultPlugins = DefaultEntryExportPluginService.getDefaultPlugins(entryExpStarter.getEntityId());
        logger.info("getHREntryExportPlugin_entityId:{} defaultPlugins:{} opPlugins:{}", entryExpStarter.getEntityId(), defaultPlugins, opPlugins);
        List<HREntryExportPlugin> userPluginInstances = initPlugin(defaultPlugins,
                opPlugins,
                HREntryExportPlugin.class);
        if (CollectionUtils.isNotEmpty(userPluginInstances)) {
            // Iterates over a copy while the arguments carry the returned list, so a plugin that
            // adds or removes entries through getUserPlugin changes the result without disturbing
            // the loop.
            List<HREntryExportPlugin> copyUserPluginInstances = userPluginInstances.stream().collect(Collectors.toList());
            AfterLoadUserPluginEventArgs args = new AfterLoadUserPluginEventArgs(entryExpStarter);
            args.setUserPlugin(userPluginInstances);
            //通知插件已加载完成
            UserEntryExportPluginEngine.fireUserPluginEvent(copyUserPluginInstances,
                    "afterLoadUserPlugin",
                    args);
        }

        return userPluginInstances;

    }

    private static <T> List<T> initPlugin(List<String> defaultPlugins, String opPlugins, Class<T> cls) {
        List<T> userPluginInstances = new LinkedList<>();
        List<String> userPluginClassList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(defaultPlugins)) {
            defaultPlugins.forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        if (StringUtils.isNotEmpty(opPlugins)) {
            // split keeps empty pieces and does not trim, so "a.B,,a.C,a.B" yields a.B, an empty
            // name that is skipped later, and a.C; names already loaded as defaults are skipped
            // too.
            Arrays.stream(opPlugins.split(",")).distinct().forEach(classPath -> setPluginInstance(userPluginInstances, userPluginClassList, classPath, cls));
        }
        return userPluginInstances;
    }

    @SuppressWarnings("unchecked")
    private static <T> void setPluginInstance(List<T> userPluginInstances, List<String> userPluginClassList, String classPath, Class<T> cls) {
        if (StringUtils.isEmpty(classPath)) {
            return;
        }
        if (userPluginClassList.contains(classPath)) {
            return;
        }
        // The name is recorded before creation, so a class that fails to instantiate is not
        // retried if it appears again.
        userPluginClassList.add(classPath);
        try {
            Object instance = TypesContainer.createInstance(classPath);
            // initPlugin is only called with HREntryExportPlugin.class, so this check holds, and
            // instances of other types are dropped silently.
            if (cls.getSimpleName().equalsIgnoreCase(HREntryExportPlugin.class.getSimpleName())) {
                if (instance instanceof HREntryExportPlugin)
                    userPluginInstances.add((T) instance);
            }
        } catch (Throwable ex) {
            logger.error("setPluginInstances {} createInstance error.", classPath, ex);
        }
    }
}
