package kd.hrmp.hies.entry.business;

import java.util.List;

/**
 * Entry export plugins loaded for every export of an entity, before the plugins named by the
 * dialog's exportPlugin parameter. Registered as "export.&lt;entity number&gt;=class1,class2" in
 * hies-entry-plugins.properties (see DefaultEntryImportPluginService).
 */
public class DefaultEntryExportPluginService {

    public static List<String> getDefaultPlugins(String entityId) {
        return DefaultEntryImportPluginService.getRegisteredPlugins("export", entityId);
    }
}
