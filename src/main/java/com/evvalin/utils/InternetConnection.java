/*
 * Reports whether the device has a connected active network and, when it has none, shows a long
 * toast with the no-internet string.
 */
package com.evvalin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.galvidex.android.R;

public class InternetConnection {

	public static boolean isConnectionActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, so the null check must come
		// first.
		return info != null && info.isConnected();
	}

	public static void notifyUserIfNoConnection(Context context) {
		if (!isConnectionActive(context))
			Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
	}
}
