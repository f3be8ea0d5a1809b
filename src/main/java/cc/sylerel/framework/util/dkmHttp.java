package cc.sylerel.framework.util;

import android.net.Uri;

public class dkmHttp {

    /**
     * The address of the SDK site's page {@code page}, under the base address that the system
     * property "dkm.sdk.url" sets.
     */
    public static String SdkOpenUrl(String uid, String token, String page) {
        return Uri.parse(System.getProperty("dkm.sdk.url", "http://localhost")).buildUpon()
                .appendPath(page)
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("token", token)
                .build().toString();
    }
}
