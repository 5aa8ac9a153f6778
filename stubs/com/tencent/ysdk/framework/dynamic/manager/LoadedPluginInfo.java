// Stand-in for YSDK's plugin framework, written for this project from its callers: the real
// framework is not rebuilt.
package com.tencent.ysdk.framework.dynamic.manager;

/** The plugin that PluginManager has loaded. */
public class LoadedPluginInfo {
    private final PluginFileInfo pluginFileInfo;

    LoadedPluginInfo(PluginFileInfo pluginFileInfo) {
        this.pluginFileInfo = pluginFileInfo;
    }

    public PluginFileInfo getPluginFileInfo() {
        return pluginFileInfo;
    }
}
