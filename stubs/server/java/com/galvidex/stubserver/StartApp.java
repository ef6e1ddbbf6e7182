// The start command (README): runs the stand-in API server and the app under Robolectric.
package com.galvidex.stubserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvidex.android.R;
import com.galvidex.android.api.Auth;
import com.galvidex.android.model.VacancyManagerEx;
import com.galvidex.android.ui.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): the stand-in API server on 127.0.0.1 and the app's launcher,
 * MainActivity, under Robolectric pointed at it. Prints what the screen shows and writes
 * target/screen.png. Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("galvidex.api", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline && (Auth.getInstance().getAccessToken() == null
				|| VacancyManagerEx.getInstance().isVacancyLoading() || map.getMarkers().isEmpty())) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		View root = activity.getWindow().getDecorView();
		System.out.println("Server: " + server.baseUrl());
		System.out.println("Title: " + activity.getTitle() + " / action bar: "
				+ ((TextView) activity.findViewById(R.id.action_bar).findViewById(R.id.title)).getText());
		System.out.println("Vacancies loaded: " + VacancyManagerEx.getInstance().getFilteredResults().getVacancyList().size()
				+ ", markers on the map: " + map.getMarkers().size());

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
