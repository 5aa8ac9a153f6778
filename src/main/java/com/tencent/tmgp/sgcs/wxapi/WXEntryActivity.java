/*
 * Exposes YSDK's WeChat entry activity under this package's wxapi path, adding nothing.
 */
package com.tencent.tmgp.sgcs.wxapi;

import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;

public class WXEntryActivity extends YSDKWXEntryActivity {
}
