/*
 * Static network helpers: one reports whether an active connection is available, and the other
 * tests whether a URL is https on the same host as a page URL.
 */
package cn.net.dorvevan.liuyao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetworkUtil {
	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// A missing service and the absence of an active network both give false.
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * url是否为https，且与pageUrl在同一主机
	 */
	public static boolean isSameSite(String url, String pageUrl) {
		Uri uri = Uri.parse(url);
		// Only scheme and host are compared, ignoring case, so an http URL on the same host
		// returns false.
		return "https".equalsIgnoreCase(uri.getScheme()) && Uri.parse(pageUrl).getHost().equalsIgnoreCase(uri.getHost());
	}
}
