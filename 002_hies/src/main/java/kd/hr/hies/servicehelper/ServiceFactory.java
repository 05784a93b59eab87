/*
 * Resolves a service implementation by name from a fixed static map and hands back the singleton
 * instance that TypesContainer keeps for that implementation class. The class-based overload looks
 * up by the type's simple name, so a type resolves only if that name is a map key.
 */
package kd.hr.hies.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.enu.HiesCommonRes;
import kd.hr.hies.mservice.HIESServiceImpl;

// 自定义的ServiceFactory，用来获取IHIESService服务
@ExcludeFromJacocoGeneratedReport
public class ServiceFactory {

    /**
     * Maps service name to implementation class name; filled once in the static block.
     */
    private static Map<String, String> serviceMap;

    static {
        serviceMap = new HashMap<>();
        serviceMap.put("IHIESService", HIESServiceImpl.class.getName());
    }

    public static <T> T getService(Class<T> clazz) {
        // Unchecked cast: IHIESService.class gives the key "IHIESService", which resolves to
        // HIESServiceImpl.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Unknown names throw a localized KDBizException naming the service instead of returning
        // null.
        if (className == null)
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("%s对应的服务实现未找到", HiesCommonRes.ServiceFactory_1.resId(), "hrmp-hies-common"), serviceName));
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
