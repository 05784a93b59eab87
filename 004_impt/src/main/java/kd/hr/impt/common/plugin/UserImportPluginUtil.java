package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.impt.common.dto.ImportContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 引入插件工具类：实例化页面参数和模板上登记的引入插件
 */
public class UserImportPluginUtil {

    private static final Log LOGGER = LogFactory.getLog(UserImportPluginUtil.class);

    private UserImportPluginUtil() {
    }

    /**
     * Instantiates the plug-in classes named (comma separated) by the page's importPlugin and then
     * by the template's plugin field, each class once. A class that cannot be created or is not an
     * HRImportPlugin is logged and skipped. When any plug-in loads, afterLoadUserPlugin fires with
     * args built from importContext, or from extParam and customParams without a context.
     *
     * @param tplAllEntitys the template's entities, for the log
     */
    public static List<HRImportPlugin> getHRImportPlugin(String importPlugin, String tplPlugin, ImportContext importContext,
                                                         String extParam, ConcurrentHashMap<String, Object> customParams,
                                                         List<String> tplAllEntitys) {
        LOGGER.info("getHRImportPlugin_entitys:{} importPlugin:{} tplPlugin:{}", tplAllEntitys, importPlugin, tplPlugin);
        Set<String> classNames = new LinkedHashSet<>();
        for (String plugins : new String[]{importPlugin, tplPlugin}) {
            if (StringUtils.isNotBlank(plugins)) {
                for (String className : plugins.split(",")) {
                    if (StringUtils.isNotBlank(className)) {
                        classNames.add(className.trim());
                    }
                }
            }
        }
        List<HRImportPlugin> userPlugins = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                Object instance = TypesContainer.createInstance(className);
                if (instance instanceof HRImportPlugin) {
                    userPlugins.add((HRImportPlugin) instance);
                } else {
                    LOGGER.error("getHRImportPlugin {} is not an HRImportPlugin.", className);
                }
            } catch (Throwable e) {
                LOGGER.error("getHRImportPlugin {} createInstance error.", className, e);
            }
        }
        if (!userPlugins.isEmpty()) {
            AfterLoadUserPluginEventArgs args = importContext != null ? new AfterLoadUserPluginEventArgs(importContext)
                    : new AfterLoadUserPluginEventArgs(extParam, customParams);
            args.setUserPlugin(userPlugins);
            // A copy is iterated, so a plug-in changing the list it is given does not disturb the loop.
            HRImpPluginEngine.fireImptPluginEvent(new ArrayList<>(userPlugins), "afterLoadUserPlugin", args);
        }
        return userPlugins;
    }
}
