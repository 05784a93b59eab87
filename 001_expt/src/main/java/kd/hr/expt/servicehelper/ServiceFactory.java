/*
 * Looks up a service implementation by the interface's simple name and returns the instance that
 * TypesContainer holds for the mapped class name. The map is filled once, at class load, and holds
 * the IExportService entry.
 */
package kd.hr.expt.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.expt.mservice.ExportServiceImpl;
import kd.hr.expt.mservice.api.IExportService;
import kd.hr.hies.common.enu.HiesCommonRes;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put(IExportService.class.getSimpleName(), ExportServiceImpl.class.getName());
    }

    /**
     * Only the simple name is used, so the package of clazz plays no part in the lookup.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unmapped name throws a KDBizException whose localized message names the requested
        // service.
        if (className == null) {
            throw new KDBizException(
                    String.format(
                            Locale.ROOT,
                            ResManager.loadKDString(
                                    "%s对应的服务实现未找到",
                                    HiesCommonRes.ServiceFactory_1.resId(),
                                    "hrmp-hies-common"),
                            serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
