/*
 * Converts between dp and pixels using the display density, read once from the application's
 * resources.
 */
package com.evvalin.utils;

import com.galvidex.android.App;

/**
 * Convert dips to pixels
 */
public class DIPConvertor {
	
	/**
	 * 0 means the density has not been read yet; if the lookup throws NullPointerException, the
	 * scale becomes 1. Example: with density 1.5, 48 dp gives 72 px.
	 */
	private static float scale = 0;
	
	private static void init() {
		try{
			scale = App.getInstance().getResources().getDisplayMetrics().density;
		} catch (NullPointerException e){
			scale = 1.f;
		}
	}
	
	public static int dptopx(int dp) {
		if (scale == 0)
			init();
		return Math.round(dp * scale);
	}

	public static int pxtodp(int px) {
		if (scale == 0)
			init();
		return Math.round(px / scale);
	}
	
}
