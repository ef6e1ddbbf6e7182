package com.galvidex.android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.galvidex.android.App;

public class ImageHelper {

	/**
	 * The double-density form of an image URL: "@2x" before the file extension, or at the end
	 * when the file name has none. "http://h/img/emp1.png" gives "http://h/img/emp1@2x.png".
	 */
	public static String getUrl2X(String url) {
		int dot = url.lastIndexOf('.');
		if (dot > url.lastIndexOf('/'))
			return url.substring(0, dot) + "@2x" + url.substring(dot);
		return url + "@2x";
	}

	/**
	 * A new mutable bitmap of the pin drawable with the logo, kept in proportion, centred in the
	 * pin's upper square (as wide as the pin) inside a margin of a sixth of the width. url is the
	 * address the logo was loaded from; the bitmap already holds it, so nothing is fetched.
	 */
	public static Bitmap drawLogoOnPin(int pin, String url, Bitmap logo) {
		Bitmap pinBitmap = BitmapFactory.decodeResource(App.getInstance().getResources(), pin);
		Bitmap result = pinBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);

		int width = result.getWidth();
		int margin = width / 6;
		int side = width - 2 * margin;
		float scale = Math.min((float) side / logo.getWidth(), (float) side / logo.getHeight());
		int logoWidth = Math.round(logo.getWidth() * scale);
		int logoHeight = Math.round(logo.getHeight() * scale);
		int left = (width - logoWidth) / 2;
		int top = margin + (side - logoHeight) / 2;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(logo, null, new Rect(left, top, left + logoWidth, top + logoHeight), paint);
		return result;
	}

	/**
	 * A copy of the bitmap with its corners rounded to a radius of px pixels; the cut corners are
	 * transparent.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int px) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, px, px, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
