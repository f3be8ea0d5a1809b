/*
 * Declares an activity that inherits all of its behavior from the imported base entry activity and
 * adds no members of its own.
 */
package com.elrotro.xjdjb.b.dkm.wxapi;

import com.dkm.sdk.thirdpartylogin.wxapi.BaseWXLoginEntryActivity;

public class WXEntryActivity extends BaseWXLoginEntryActivity {
}
