/*
 * Immutable holder filled once by the constructor and read only through getters. The download task
 * keeps it and passes it back to the manager when a verified file is recorded.
 */
package com.tencent.ysdk.shell.framework.plugin;

/** The plugin the shell wants: which version, where to fetch it and which hosts may load it. */
public class PluginDownloadInfo {
    private final int pluginVersion;
    private final String downloadUrl;
    /**
     * Expected MD5 of the plugin file as a hex string; the test builds it as 32 lower-case hex
     * digits.
     */
    private final String pluginMd5;
    /**
     * The minimum and the maximum host versions are the plugin's host bounds; the test passes 1
     * and 100 for every check.
     */
    private final int minHostVersion;
    private final int maxHostVersion;
    private final int maxRandomDelay;
    /**
     * When false, the test shows that no download is scheduled and nothing is recorded.
     */
    private final boolean shouldDownload;

    public PluginDownloadInfo(int pluginVersion, String downloadUrl, String pluginMd5, int minHostVersion,
                              int maxHostVersion, int maxRandomDelay, boolean shouldDownload) {
        this.pluginVersion = pluginVersion;
        this.downloadUrl = downloadUrl;
        this.pluginMd5 = pluginMd5;
        this.minHostVersion = minHostVersion;
        this.maxHostVersion = maxHostVersion;
        this.maxRandomDelay = maxRandomDelay;
        this.shouldDownload = shouldDownload;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getPluginMd5() {
        return pluginMd5;
    }

    public int getMinHostVersion() {
        return minHostVersion;
    }

    public int getMaxHostVersion() {
        return maxHostVersion;
    }

    /** Upper bound, in milliseconds, of the random wait before the download starts. */
    public int getMaxRandomDelay() {
        return maxRandomDelay;
    }

    public boolean shouldDownload() {
        return shouldDownload;
    }
}
