package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import kd.bos.stub.Operations;

/**
 * Stand-in for the platform: calls a service of an application by name. The services of this
 * project ("bd", "mpdm") are its own classes; a service of another application is its plain
 * stand-in class in kd.bos.stub.service. The method is found by name and argument count and runs
 * on a new instance unless static; the call is recorded in the operation trace.
 */
public class DispatchServiceHelper {

    private static final Map<String, String> SERVICES = Map.of(
            "bd/mpdm/IAutoSetManuVersionService", "kd.bd.mpdm.business.manuversion.AutoSetManuVersionService",
            "mpscmm/msplan/IPlanScopeService", "kd.bos.stub.service.PlanScopeService");

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String name = SERVICES.get(cloud + "/" + app + "/" + service);
        if (name == null) {
            throw new IllegalArgumentException("no service " + cloud + "/" + app + "/" + service);
        }
        Operations.trace("service " + cloud + "/" + app + " " + service + "." + method);
        try {
            for (Method m : Class.forName(name).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : Operations.create(name);
                    return m.invoke(target, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no method " + service + "." + method);
    }
}
