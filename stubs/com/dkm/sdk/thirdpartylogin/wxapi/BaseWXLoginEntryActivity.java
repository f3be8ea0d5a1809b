/*
 * Stand-in for the sign-in SDK's WeChat login entry: that SDK is not served by any registry and is
 * not rebuilt here. A plain Activity, so that the app's WXEntryActivity builds and starts; it signs
 * nobody in.
 */
package com.dkm.sdk.thirdpartylogin.wxapi;

import android.app.Activity;

public class BaseWXLoginEntryActivity extends Activity {
}
