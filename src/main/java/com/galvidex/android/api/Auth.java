/*
 * Keeps the access token under one key in the default preferences and requests a new one by
 * posting empty parameters to mobileuser/auth. On a reply, the token is read from vars.auth_token
 * and saved, and the single registered callback is told of success. A parse error or a failed
 * request reports failure to that callback instead.
 */
package com.galvidex.android.api;

import com.galvidex.android.App;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Holds the user's access token in the app's preferences and asks the server for a new one.
 */
public class Auth {
	private static final String PREF_AUTH_TOKEN = "auth_token";

	private static Auth instance;

	private OnAuthTokenResponsed onAuthTokenResponsed;

	public static Auth getInstance() {
		if (instance == null)
			instance = new Auth();
		return instance;
	}

	/**
	 * @return null until the user is authorized
	 */
	public String getAccessToken() {
		return App.getInstance().getSharedPreferences().getString(PREF_AUTH_TOKEN, null);
	}

	public void setOnAuthTokenResponsed(OnAuthTokenResponsed l) {
		onAuthTokenResponsed = l;
	}

	public void authorize() {
		GalvidexRestClient.post("mobileuser/auth", new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					String token = new JSONObject(response).getJSONObject("vars").getString("auth_token");
					// commit writes synchronously, so the token is stored before onSuccess runs
					// and getAccessToken already returns it there.
					App.getInstance().getSharedPreferences().edit().putString(PREF_AUTH_TOKEN, token).commit();
				} catch (Exception e) {
					e.printStackTrace();
					onAuthTokenResponsed.onFailure();
					return;
				}
				onAuthTokenResponsed.onSuccess();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				onAuthTokenResponsed.onFailure();
			}
		});
	}

	public interface OnAuthTokenResponsed {
		void onSuccess();

		void onFailure();
	}
}
