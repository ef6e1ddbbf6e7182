// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), with only the
// members this app calls. The real library is not served by Maven Central.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A marker image: a bitmap, or a drawable resource decoded the first time it is drawn.
 */
public final class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.resourceId = 0;
	}

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	Bitmap getBitmap(Resources res) {
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, resourceId);
		}
		return bitmap;
	}
}
