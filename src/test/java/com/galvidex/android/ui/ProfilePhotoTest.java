/*
 * Robolectric tests, rendered with native graphics, that drive the profile photo picker of the
 * profile activities. A helper clicks the photo button and one row of the dialog it opens, then
 * captures the intent that was started for a result. The test writes a generated JPEG to the place
 * that intent names and feeds a result back to the activity. Assertions then read one of four
 * things: the bitmap shown on the button, the file rewritten by onImageSelected, the uploaded
 * image, or the text of the message dialog. Each shape check depends on jpeg drawing red on the
 * left and blue on the right, so the colour at the top-left shows how the image was turned.
 */
package com.galvidex.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvidex.android.Harness;
import com.galvidex.android.R;
import com.galvidex.android.api.Auth;
import com.galvidex.android.api.GalvidexRestClient;
import com.galvidex.android.model.User;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile photo from camera or gallery, its EXIF turn and scale, and its failures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePhotoTest {
	/**
	 * Static and run once for the whole class, so every test in it talks to the same harness
	 * server.
	 */
	@BeforeClass
	public static void server() throws Exception {
		Harness.startServer();
	}

	@Before
	public void fresh() throws Exception {
		// Runs before each test, so each test starts from reset state and holds an access token,
		// which the profile post below reads back through Auth.
		Harness.freshState();
		Harness.authorize();
	}

	/** The gallery's media store: one row whose DATA column names path. */
	public static class Media extends ContentProvider {
		/**
		 * Static so a test can set it before the activity queries the provider. Each query returns
		 * this value as the single DATA cell. When it is null, the row carries a null path, which
		 * the gallery test uses to make the activity read the picked content through a stream
		 * instead.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Projection, selection and sort order are ignored, so every query yields the same
			// one-row, one-column cursor.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** A JPEG with a red left half and a blue right half, tagged with the EXIF orientation. */
	private static void jpeg(File f, int w, int h, int orientation) throws Exception {
		// Starts fully blue, and the rectangle then paints columns 0 up to w/2 red. For example, a
		// 600x300 image gets red in x 0 to 299.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(b).drawRect(0, 0, w / 2, h, red);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Orientation is written into the finished file afterwards, because compress stores pixels
		// only. A reader must apply the tag to get the intended view.
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
	}

	/** Width, height and whether the top-left corner is red. */
	private static String shape(Bitmap b) {
		// Compares the red and blue channels instead of exact values, so JPEG noise does not
		// change the result. A portrait image whose top is red gives, for example, "60x120 red".
		int px = b.getPixel(1, 1);
		return b.getWidth() + "x" + b.getHeight() + (Color.red(px) > Color.blue(px) ? " red" : " blue");
	}

	private static Intent choose(Activity a, int row) {
		// Row 0 of the dialog is the camera and row 1 the gallery, as the tests use them.
		// getNextStartedActivityForResult consumes the intent, so each call sees only activities
		// started after the previous one.
		a.findViewById(R.id.photo).performClick();
		((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(row).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// Null means the click started nothing for a result. The camera-unavailable check relies
		// on this.
		return started == null ? null : started.intent;
	}

	private static String message() {
		// Requires the newest dialog to contain a messageView. Older dialogs are ignored.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageView)).getText().toString();
	}

	@Test
	public void cameraPhotoIsTurnedShownRoundedAndPostedBySave() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final boolean[] done = new boolean[1];
		RequestParams p = new RequestParams();
		p.put("auth_token", Auth.getInstance().getAccessToken());
		// A profile is put on the server first, so the pager activity has one to load. The wait
		// afterwards holds the test until the first name has arrived from it.
		p.put("firstname", "Мария");
		p.put("lastname", "Иванова");
		p.put("phone", "9161234567");
		p.put("birthday", "1985");
		GalvidexRestClient.post("mobileuser/profile", p, new AsyncHttpResponseHandler() {
			public void onFinish() {
				done[0] = true;
			}
		});
		Harness.waitFor(() -> done[0]);
		ActivityController<ProfileViewPagerActivity> c = Robolectric.buildActivity(ProfileViewPagerActivity.class).setup();
		ProfileViewPagerActivity a = c.get();
		Harness.waitFor(() -> ((TextView) a.findViewById(R.id.firstname)).length() > 0);

		Intent camera = choose(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera by writing a 600x300 image tagged with orientation 6 (turned 90 degrees
		// clockwise) to the EXTRA_OUTPUT file. Turning it moves the red left half to the top.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 600, 300, 6);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// Lets main-looper work posted after the result run before the button's drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Bitmap shown = ((BitmapDrawable) ((ImageButton) a.findViewById(R.id.photo)).getDrawable()).getBitmap();
		// A transparent corner pixel shows the shown image is rounded. It is 94x94 with red at the
		// top, so it was turned first.
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertEquals("94x94 red", shape(shown));

		a.findViewById(R.id.save).performClick();
		Harness.waitFor(() -> User.getUser().getImageUrl() != null);
		// The uploaded image is the turned 300x600 scaled by a fifth: 60x120, red on top.
		assertEquals("60x120 red", shape(BitmapFactory.decodeStream(new URL(User.getUser().getImageUrl()).openStream())));
		File webp = new File(a.getCacheDir(), "photo.webp");
		// JPEG bytes under a .webp name. onImageSelected must decode the content and rewrite this
		// same file, which is read back below.
		jpeg(webp, 600, 300, 6);
		a.onImageSelected(webp);
		assertEquals("60x120 red", shape(BitmapFactory.decodeStream(new FileInputStream(webp))));
		// Three bytes that cannot decode as an image make onImageSelected show the error text
		// instead of rewriting the file.
		Files.write(webp.toPath(), new byte[] { 1, 2, 3 });
		a.onImageSelected(webp);
		assertEquals("File not found or has incorrect extension!", message());
		c.pause();
	}

	@Test
	public void exifTurnsAndScaleChoiceShapeTheRewrittenFile() throws Exception {
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).setup();
		EditProfileActivity a = c.get();
		File f = new File(a.getCacheDir(), "photo.png");
		// Rows are width, height and EXIF orientation, paired by index with shapes. For example,
		// 300x600 turned 180 degrees moves red to the right, so the corner reads blue, and it is
		// scaled by a third to 100x200. 100x60 with orientation 8 turns to 60x100 unscaled, with
		// blue on top. Orientation 1 leaves 600x300 unchanged.
		int[][] cases = { { 600, 300, 6 }, { 300, 600, 3 }, { 100, 60, 8 }, { 600, 300, 1 } };
		String[] shapes = { "60x120 red", "100x200 blue", "60x100 blue", "600x300 red" };
		for (int i = 0; i < cases.length; i++) {
			// The same file f is overwritten in each round. The activity rewrites it in place and
			// the assertion decodes it again.
			jpeg(f, cases[i][0], cases[i][1], cases[i][2]);
			a.onImageSelected(f);
			assertEquals(shapes[i], shape(BitmapFactory.decodeStream(new FileInputStream(f))));
		}
		File webp = new File(a.getCacheDir(), "photo.webp");
		jpeg(webp, 600, 300, 6);
		a.onImageSelected(webp);
		assertEquals("60x120 red", shape(BitmapFactory.decodeStream(new FileInputStream(webp))));
		c.pause();
	}

	@Test
	public void galleryPickIsCopiedToTheTempFileAndCroppedWhenACropActivityAnswers() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComponentName crop = new ComponentName("org.example.crop", "org.example.crop.Crop");
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).setup();
		EditProfileActivity a = c.get();
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(crop);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(crop, filter);
		Robolectric.buildContentProvider(Media.class).create("media");
		File picked = new File(a.getCacheDir(), "picked.jpg");
		jpeg(picked, 300, 200, 1);
		Media.path = picked.getPath();

		Intent gallery = choose(a, 1);
		assertEquals("image/*", gallery.getType());
		// Id 7 resolves through Media.path to picked. The next started activity should be the
		// crop, with a temp file holding an exact byte copy as its data.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent cropping = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(crop, cropping.getComponent());
		File temp = new File(cropping.getData().getPath());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(temp.toPath()));
		// Plays the cropper by writing a 512x512 image to its output. The activity should then
		// keep the temp path and a 94-pixel-wide bitmap.
		jpeg(new File(((Uri) cropping.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 512, 512, 1);
		shadowOf(a).receiveResult(cropping, Activity.RESULT_OK, null);
		assertEquals(temp.getPath(), a.getUserImagePath());
		assertEquals(94, a.getUserImageBitmap().getWidth());

		// With DATA now null, the bytes for id 8 can only come from the stream registered on the
		// shadow resolver. The copy handed to the next crop must still equal picked.
		Media.path = null;
		Uri download = Uri.parse("content://media/external/images/media/8");
		shadowOf(a.getContentResolver()).registerInputStream(download, new FileInputStream(picked));
		shadowOf(a).receiveResult(choose(a, 1), Activity.RESULT_OK, new Intent().setData(download));
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(shadowOf(a).getNextStartedActivityForResult().intent.getData().getPath()).toPath()));
		c.pause();
	}

	@Test
	public void failuresShowMessageBoxErrors() throws Exception {
		ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).setup();
		EditProfileActivity a = c.get();
		// With storage removed, choosing the camera starts nothing and shows the
		// camera-not-available text.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(choose(a, 0));
		assertEquals(a.getString(R.string.camera_camera_not_available), message());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No provider is registered for this authority, so reading the pick fails and the
		// cannot-get-image text is shown.
		shadowOf(a).receiveResult(choose(a, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		assertEquals(a.getString(R.string.camera_cannot_get_image), message());

		Intent camera = choose(a, 0);
		// The camera output file gets three bytes that are not an image. The activity must then
		// show the file error in a dialog that is still showing.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("File not found or has incorrect extension!", message());
		c.pause();
	}
}
