/*
 * Looks up the default plug-in class names of an entity in a classpath properties file; the import
 * and export services share getRegisteredPlugins and differ only in the key prefix they pass.
 */
package kd.hrmp.hies.entry.business;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * Entry import plugins loaded for every import of an entity, before the plugins named by the
 * dialog's importPlugin parameter. They are registered in the classpath file
 * hies-entry-plugins.properties as "import.&lt;entity number&gt;=class1,class2".
 */
public class DefaultEntryImportPluginService {
    private static final Log LOGGER = LogFactory.getLog(DefaultEntryImportPluginService.class);
    private static final String CONFIG = "hies-entry-plugins.properties";

    public static List<String> getDefaultPlugins(String entityId) {
        return getRegisteredPlugins("import", entityId);
    }

    /**
     * The file is read again on every call. For type import and entity e1, key "import.e1" with
     * value " a.B, ,c.D " gives [a.B, c.D], as parts are trimmed and empty ones dropped. Empty
     * results are Collections.emptyList(), which cannot be modified; a found list is a new
     * ArrayList.
     */
    static List<String> getRegisteredPlugins(String type, String entityId) {
        if (StringUtils.isEmpty(entityId)) {
            return Collections.emptyList();
        }
        Properties config = new Properties();
        // Resolved through the current thread's context class loader; a missing file means no
        // default plug-ins.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG)) {
            if (in == null) {
                return Collections.emptyList();
            }
            config.load(in);
        } catch (IOException e) {
            // A read failure is logged and treated like a missing file, so the import goes on with
            // only the explicitly named plug-ins.
            LOGGER.error("getRegisteredPlugins read " + CONFIG + " failed.", e);
            return Collections.emptyList();
        }
        String plugins = config.getProperty(type + "." + entityId);
        if (StringUtils.isBlank(plugins)) {
            return Collections.emptyList();
        }
        return Arrays.stream(plugins.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
