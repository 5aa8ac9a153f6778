// Stand-in for YSDK (sign-in, billing and anti-addiction service), written for this project from
// its callers: the service itself is not rebuilt.
package com.tencent.ysdk.module.pay;

/** payState: 0 paid, 1 cancelled, 2 failed, -1 unknown; read only when ret is 0, else flag. */
public class PayRet {
    public int ret;
    public int flag;
    public int payState;
}
