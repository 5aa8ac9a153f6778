// Stand-in for YSDK's plugin framework, written for this project from its callers: the real
// framework is not rebuilt.
package com.tencent.ysdk.framework.dynamic.manager;

import android.content.Context;

import com.tencent.ysdk.shell.framework.ShellFramework;

import java.io.File;

/**
 * Knows where plugins live (files/ysdk_plugin/VERSION/...) and which one is loaded. Loading only
 * records the plugin; no plugin code is run.
 */
public class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private volatile LoadedPluginInfo loadedPluginInfo;

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public static String getPluginBaseDir(Context context) {
        return new File(context.getFilesDir(), "ysdk_plugin").getAbsolutePath();
    }

    /** Creates (if needed) and returns BASE/version/sub for the shell's context. */
    public static String makePluginDir(int version, String sub) {
        File dir = new File(getPluginBaseDir(ShellFramework.getInstance().getContext()), version + File.separator + sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Records info as the loaded plugin when its file exists; returns whether it did. */
    public boolean loadPlugin(Context context, PluginFileInfo info, boolean preload) {
        if (info.getFilePath() == null || !new File(info.getFilePath()).isFile()) {
            return false;
        }
        loadedPluginInfo = new LoadedPluginInfo(info);
        return true;
    }

    /** The loaded plugin, or null while none is. */
    public LoadedPluginInfo getLoadedPluginInfo() {
        return loadedPluginInfo;
    }
}
