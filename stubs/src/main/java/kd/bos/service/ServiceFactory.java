// Part of the stand-in for the host platform (not the real host).
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

/** The host's own services by (simple interface) name; register adds or replaces one. */
public final class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("IInteService", (IInteService) () -> {
            List<EnabledLang> langs = new ArrayList<>();
            for (String n : System.getProperty("kd.stub.enabledLangs", "zh_CN,en_US").split(",")) {
                Lang l = Lang.from(n.trim());
                langs.add(new EnabledLang(l.name(), l.getCaption()));
            }
            return langs;
        });
        register("IBaseDataService", new BaseDataService());
    }

    private ServiceFactory() {
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) SERVICES.get(type.getSimpleName());
    }

    /** Base-data control of the host, called by name through DispatchServiceHelper.invokeBOSService. */
    public static class BaseDataService {
        /**
         * Plain stand-in for the host's base-data control: every record of a base data is usable by any org (id != 0),
         * unless the setting "kd.stub.baseDataRule.&lt;entity&gt;" holds a rule "property op value" the usable records meet.
         */
        public QFilter getBaseDataFilter(String entityNumber, Long orgId) {
            String rule = System.getProperty("kd.stub.baseDataRule." + entityNumber);
            return rule == null || rule.trim().isEmpty() ? new QFilter("id", "!=", 0L) : QFilter.of(rule);
        }
    }
}
