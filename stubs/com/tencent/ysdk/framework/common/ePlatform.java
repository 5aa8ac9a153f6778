// Stand-in for YSDK (sign-in, billing and anti-addiction service), written for this project from
// its callers: the service itself is not rebuilt.
package com.tencent.ysdk.framework.common;

public enum ePlatform {
    QQ(1), WX(2);

    private final int value;

    ePlatform(int value) {
        this.value = value;
    }

    public int val() {
        return value;
    }
}
