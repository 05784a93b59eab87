/*
 * Resolves a service interface to a shared implementation by looking up the interface's simple
 * name in a static name-to-class-name map, then asking TypesContainer for the singleton registered
 * under that class name; unknown names raise a localized KDBizException.
 */
package kd.hrmp.hies.entry.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hies.common.enu.HiesCommonRes;
import kd.hrmp.hies.entry.mservice.EntryServiceImpl;
import kd.hrmp.hies.entry.mservice.api.IEntryService;

public class ServiceFactory {
  /**
   * Keys are simple class names only, so the package of the requested interface plays no part in
   * the match.
   */
  private static Map<String, String> serviceMap = new HashMap<>();

  static {
    serviceMap.put(IEntryService.class.getSimpleName(), EntryServiceImpl.class.getName());
  }

  public static <T> T getService(Class<T> clazz) {
    // Unchecked cast: IEntryService resolves to an EntryServiceImpl instance, which the caller
    // receives typed as IEntryService.
    return (T) getService(clazz.getSimpleName());
  }

  public static Object getService(String serviceName) {
    String className = serviceMap.get(serviceName);
    if (className == null) {
      throw new KDBizException(
          String.format(
              Locale.ROOT,
              ResManager.loadKDString(
                  "%s对应的服务实现未找到",
                  HiesCommonRes.ServiceFactory_1.resId(),
                  "hrmp-hies-common",
                  new Object[0]),
              serviceName));
    }
    // Repeated calls with the same name return the one singleton instance rather than new objects.
    return TypesContainer.getOrRegisterSingletonInstance(className);
  }
}
