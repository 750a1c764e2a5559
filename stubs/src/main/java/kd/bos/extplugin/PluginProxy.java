package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * Stand-in for the platform: the extensions of an extension point, found as the class path's
 * service providers of the point's interface; callReplace calls each of them.
 */
public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String pointName) {
        PluginProxy<T> proxy = new PluginProxy<>();
        ServiceLoader.load(type).forEach(proxy.plugins::add);
        return proxy;
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        plugins.forEach(p -> results.add(call.apply(p)));
        return results;
    }
}
