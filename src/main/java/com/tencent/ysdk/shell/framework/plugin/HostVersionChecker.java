/*
 * Compares the running shell framework version with a plugin's host-version bounds, which are both
 * inclusive.
 */
package com.tencent.ysdk.shell.framework.plugin;

import com.tencent.ysdk.shell.framework.ShellFramework;

/** Tells whether a plugin built for host versions min..max can run in this shell. */
final class HostVersionChecker {
    private HostVersionChecker() {
    }

    /**
     * Note that max comes first. With min 1 and max 100, versions 1 and 100 both pass.
     */
    static boolean isSupported(int max, int min) {
        int version = ShellFramework.getInstance().getVersion();
        return min <= version && version <= max;
    }
}
