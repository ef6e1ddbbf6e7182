/*
 * Sets up process-wide state when the application starts. It stores the static instance that other
 * classes reach through getInstance and records the display size in pixels. It starts the image
 * loader with its default configuration and fetches the citizenship list from the API into the
 * list that VacancyManagerEx shares. getSharedPreferences hands out the default preferences file.
 */
package com.galvidex.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.model.GalvidexParser;
import com.galvidex.android.model.VacancyManagerEx;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application object: keeps the screen size and the app's preferences, starts the image loader and
 * loads the citizenship list once.
 */
public class App extends Application {
	private static App instance;

	public int screenWidth;
	public int screenHeight;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		loadCitizenshipList();
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private void loadCitizenshipList() {
		GalvidexRestClient.get("citizenship/list", null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray jsonArr = new JSONObject(response).getJSONArray("vars");
					// The list is cleared only once the reply has parsed as an object with a vars
					// array, so a malformed reply leaves the old list in place. A parse error on
					// one element part-way through keeps the entries added before it.
					VacancyManagerEx.getInstance().getCitizenshipList().clear();
					for (int i = 0; i < jsonArr.length(); i++) {
						VacancyManagerEx.getInstance().getCitizenshipList().add(GalvidexParser.parseCitizenship(jsonArr.getJSONObject(i)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
