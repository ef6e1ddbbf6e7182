package com.galvidex.android;

import android.os.Looper;

import com.galvidex.android.api.Auth;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.stubserver.ApiServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the stand-in API server on 127.0.0.1 with the app pointed at it, a wait that runs
 * the main looper, and a fresh VacancyManagerEx for each test (Robolectric keeps statics).
 */
public final class Harness {
	private static ApiServer server;

	/** Call from @BeforeClass, before the application is created. */
	public static ApiServer startServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
			System.setProperty("galvidex.api", server.baseUrl());
		}
		return server;
	}

	/** Call from @Before: forgets the vacancies, filters and search mode of earlier tests. */
	public static void freshState() throws Exception {
		Field f = VacancyManagerEx.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gets a token from the server as the app does at its first start. */
	public static void authorize() throws InterruptedException {
		final Boolean[] success = new Boolean[1];
		Auth.getInstance().setOnAuthTokenResponsed(new Auth.OnAuthTokenResponsed() {
			public void onSuccess() {
				success[0] = true;
			}

			public void onFailure() {
				success[0] = false;
			}
		});
		Auth.getInstance().authorize();
		waitFor(() -> success[0] != null);
		assertTrue("authorization failed", success[0]);
	}
}
