// Stand-in for YSDK's plugin framework, written for this project from its callers: the real
// framework is not rebuilt.
package com.tencent.ysdk.framework.dynamic.manager;

/** Builds a PluginFileInfo (not yet preloaded). */
public class PluginFileInfoBuilder {
    private final PluginFileInfo info = new PluginFileInfo();

    public PluginFileInfoBuilder setMaxHostVersion(int maxHostVersion) {
        info.maxHostVersion = maxHostVersion;
        return this;
    }

    public PluginFileInfoBuilder setMinHostVersion(int minHostVersion) {
        info.minHostVersion = minHostVersion;
        return this;
    }

    public PluginFileInfoBuilder setPluginMd5(String pluginMd5) {
        info.pluginMd5 = pluginMd5;
        return this;
    }

    public PluginFileInfoBuilder setFilePath(String filePath) {
        info.filePath = filePath;
        return this;
    }

    public PluginFileInfoBuilder setPluginVersion(int pluginVersion) {
        info.pluginVersion = pluginVersion;
        return this;
    }

    public PluginFileInfoBuilder setDownloadUrl(String downloadUrl) {
        info.downloadUrl = downloadUrl;
        return this;
    }

    public PluginFileInfo build() {
        return info;
    }
}
