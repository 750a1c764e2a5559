package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import kd.bos.stub.Operations;

/**
 * Stand-in for the platform: calls a service of an application. Each service of another application
 * has one stand-in class, kd.bos.stub.&lt;app&gt;.&lt;service&gt;, and each service of this project
 * ("bd", "mpdm") is its own class named below; the public method of the called name and number of
 * arguments does the work on the in-memory store. The call is traced.
 */
public class DispatchServiceHelper {

    private static final Map<String, String> OWN_SERVICES = Map.of(
            "IAutoSetManuVersionService", "kd.bd.mpdm.business.manuversion.AutoSetManuVersionService",
            "OrderBookDateService", "kd.bd.mpdm.business.mftorder.OrderBookDateService");

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Operations.trace("service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName + Arrays.deepToString(args));
        try {
            Class<?> service = Class.forName("mpdm".equals(appId) ? OWN_SERVICES.getOrDefault(serviceName, serviceName)
                    : "kd.bos.stub." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName, e);
        }
    }
}
