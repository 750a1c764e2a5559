/*
 * Builds the plugin proxy through which extensions of IAutoSetManuVersionParamEntryExt, registered
 * under that interface's full class name, are called.
 */
package kd.bd.mpdm.business.manuversion;

import kd.bos.extplugin.PluginProxy;

/**
 * 自动带出生产版本的参数扩展
 */
public class AutoSetManuVersionParamEntryHelper {

    /**
     * 扩展点 IAutoSetManuVersionParamEntryExt 的扩展
     */
    public static PluginProxy<IAutoSetManuVersionParamEntryExt> genExtPluginxy() {
        return PluginProxy.create(IAutoSetManuVersionParamEntryExt.class, IAutoSetManuVersionParamEntryExt.class.getName());
    }
}
