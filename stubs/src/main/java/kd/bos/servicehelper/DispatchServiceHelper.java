// Part of the stand-in for the host platform (not the real host).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

/** Calls a micro-service in this process: the service object is looked up, then the method of that name is invoked. */
public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** Loads factoryPackage.ServiceFactory, asks its static getService(String) for serviceName and calls methodName. */
    public static Object invokeService(String factoryPackage, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        try {
            // This stub looks up and calls the service inside this process and never reads appId,
            // whereas the host platform uses appId to route the call to that app's service, which
            // may run on another node.
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("ServiceNotFound", "service factory " + factoryPackage + " not found"));
        }
        return invoke(service, serviceName, methodName, args);
    }

    /** Calls a host service registered in kd.bos.service.ServiceFactory. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        // appId is ignored here too: the service comes only from the in-process registry.
        return invoke(ServiceFactory.getService(serviceName), serviceName, methodName, args);
    }

    private static Object invoke(Object service, String serviceName, String methodName, Object[] args) {
        if (service == null) {
            throw new KDException(new ErrorCode("ServiceNotFound", "service " + serviceName + " not found"));
        }
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && fits(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(service, a);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                } catch (IllegalAccessException e) {
                    throw new KDException(e, new ErrorCode("ServiceInvoke", methodName));
                }
            }
        }
        throw new KDException(new ErrorCode("MethodNotFound", "method " + serviceName + "." + methodName + " not found"));
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable t = e.getTargetException();
        return t instanceof RuntimeException ? (RuntimeException) t : new KDException(t, new ErrorCode("ServiceInvoke", String.valueOf(t.getMessage())));
    }
}
