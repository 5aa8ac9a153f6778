// Stand-in for YSDK's shell, written for this project from its callers: it only holds the app's
// context and the shell's version.
package com.tencent.ysdk.shell.framework;

import android.content.Context;

public class ShellFramework {
    /** The version of this shell, checked against a plugin's min/max host version. */
    public static final int SHELL_VERSION = 10;

    private static final ShellFramework INSTANCE = new ShellFramework();

    private volatile Context context;

    public static ShellFramework getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getVersion() {
        return SHELL_VERSION;
    }
}
