/*
 * Static helpers for the update plugin: closing streams without throwing, hashing a file to MD5
 * hex, and classifying the current network as closed, Wi-Fi, mobile data or other.
 */
package cc.sylerel.framework.updateplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;

class Utils implements Serializable {
	static final int NETWORK_CLOSE = 0;
	static final int NETWORK_WIFI = 1;
	static final int NETWORK_DATA = 2;
	static final int NETWORK_OTHER = 3;

	/**
	 * Closes each non-null stream in order; an IOException is logged, and the remaining streams
	 * are still closed.
	 */
	public static void closeStream(Closeable... streams) {
		for (Closeable s : streams) {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Hashes the file in 1 MB chunks and returns 32 lowercase hex digits; any failure, such as a
	 * missing file, returns null.
	 */
	public static String encrytionToMD5(String pathname) {
		FileInputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.reset();
			in = new FileInputStream(pathname);
			int len = 0;
			byte[] buf = new byte[1024 * 1024];
			while ((len = in.read(buf)) != -1) {
				digest.update(buf, 0, len);
			}
			byte[] data = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
				int temp = data[i] & 0xff;
				String hexString = Integer.toHexString(temp);

				// Pads single-digit bytes so that each byte takes two characters: 0x0a gives "a"
				// and is written as "0a".
				if (hexString.length() < 2) {
					sb.append("0");
				}

				sb.append(hexString);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(in);
		}
		return null;
	}

	/**
	 * No active network gives NETWORK_CLOSE. Otherwise connected Wi-Fi wins over connected mobile
	 * data, and anything else counts as NETWORK_OTHER.
	 */
	public static int getNetWorkState(Context context) {
		int netState = NETWORK_CLOSE;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi != null && wifi.isConnected()) {
				netState = NETWORK_WIFI;
			} else {
				NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobile != null && mobile.isConnected()) {
					netState = NETWORK_DATA;
				} else {
					netState = NETWORK_OTHER;
				}
			}
		}

		return netState;
	}
}
