// Stand-in for YSDK (sign-in, billing and anti-addiction service), written for this project from
// its callers: the service itself is not rebuilt.
package com.tencent.ysdk.module.antiaddiction.listener;

public interface AntiRegisterWindowCloseListener {
    void onWindowClose();
}
