// Stand-in for YSDK (sign-in, billing and anti-addiction service), written for this project from
// its callers: the service itself is not rebuilt.
package com.tencent.ysdk.module.antiaddiction.model;

/** An anti-addiction instruction: type 1 and 2 are notices, type 3 a web page at url. */
public class AntiAddictRet {
    public int ret;
    public int type;
    public int modal;
    public String title;
    public String content;
    public String url;
}
