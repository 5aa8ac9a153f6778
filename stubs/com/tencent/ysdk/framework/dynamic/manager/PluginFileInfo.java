// Stand-in for YSDK's plugin framework, written for this project from its callers: the real
// framework is not rebuilt.
package com.tencent.ysdk.framework.dynamic.manager;

import android.content.SharedPreferences;

/** A plugin file on disk and the versions it is for; stored in and read from SharedPreferences. */
public class PluginFileInfo {
    private static final String KEY_VERSION = "pluginVersion";
    private static final String KEY_MAX_HOST = "maxHostVersion";
    private static final String KEY_MIN_HOST = "minHostVersion";
    private static final String KEY_MD5 = "pluginMd5";
    private static final String KEY_PATH = "filePath";
    private static final String KEY_URL = "downloadUrl";
    private static final String KEY_PRELOAD = "hasPreload";

    int pluginVersion;
    int maxHostVersion;
    int minHostVersion;
    String pluginMd5;
    String filePath;
    String downloadUrl;
    boolean hasPreload;

    public int getVersionCode() {
        return pluginVersion;
    }

    public int getMaxHostVersion() {
        return maxHostVersion;
    }

    public int getMinHostVersion() {
        return minHostVersion;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isHasPreload() {
        return hasPreload;
    }

    public void setPreload(boolean preload) {
        hasPreload = preload;
    }

    /** Stores every field, with commit() so a following readFromSp sees it at once. */
    public void writeToSp(SharedPreferences sp) {
        sp.edit()
                .putInt(KEY_VERSION, pluginVersion)
                .putInt(KEY_MAX_HOST, maxHostVersion)
                .putInt(KEY_MIN_HOST, minHostVersion)
                .putString(KEY_MD5, pluginMd5)
                .putString(KEY_PATH, filePath)
                .putString(KEY_URL, downloadUrl)
                .putBoolean(KEY_PRELOAD, hasPreload)
                .commit();
    }

    /** Fills this object from sp and returns it, or returns null when sp holds no plugin. */
    public PluginFileInfo readFromSp(SharedPreferences sp) {
        if (!sp.contains(KEY_VERSION)) {
            return null;
        }
        pluginVersion = sp.getInt(KEY_VERSION, 0);
        maxHostVersion = sp.getInt(KEY_MAX_HOST, 0);
        minHostVersion = sp.getInt(KEY_MIN_HOST, 0);
        pluginMd5 = sp.getString(KEY_MD5, null);
        filePath = sp.getString(KEY_PATH, null);
        downloadUrl = sp.getString(KEY_URL, null);
        hasPreload = sp.getBoolean(KEY_PRELOAD, false);
        return this;
    }
}
