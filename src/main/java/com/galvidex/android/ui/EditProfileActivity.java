/*
 * Lets the user pick a profile photo through the SelectImageActivity callback. The chosen image is
 * decoded at reduced size and turned upright from its EXIF orientation, and the file is rewritten
 * when it had to be turned. A 94 dp square copy then goes to the ProfileFragment with id profile.
 * The bitmap and path stay in fields that same-package code reads through the two getters, and
 * both are null until an image has been handled.
 */
package com.galvidex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;

import com.evvalin.alerts.MessageBox;
import com.evvalin.utils.DIPConvertor;
import com.galvidex.android.R;
import com.galvidex.android.SelectImageActivity;
import com.galvidex.android.views.ActionBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EditProfileActivity extends SelectImageActivity {
	private ActionBar actionBar;	
	private Bitmap userPhotoBitmap;
	/**
	 * Absolute path of the last selected image; after a rotation it names the rewritten, upright
	 * file.
	 */
	String imagePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		initControls();
		
	}
	
	private void initControls() {
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.getSearchButton().setVisibility(View.GONE);
		actionBar.getControlButton().setVisibility(View.GONE);
      	actionBar.setTitle(R.string.profile);
        actionBar.getArrow().setVisibility(View.VISIBLE);
        actionBar.getArrow().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
	}
	
	@Override
	protected void onImageSelected(File image) {		
		imagePath = image.getAbsolutePath();
		int orientation = 0;

		// A failed EXIF read leaves orientation at 0, so the image is used as decoded, with no
		// rotation.
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			InputStream is = new FileInputStream(new File(imagePath));

			// Decode image dimensions only, not the image itself
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			final int REQUIRED_WIDTH = DIPConvertor.dptopx(120);
			final int REQUIRED_HEIGHT = DIPConvertor.dptopx(120);

			// Find the correct scale value.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;

			// Worked example with both limits at 240 px: a 1000x800 image exceeds them and is
			// wider than tall, so it first gives round(800/240)=3, then max(round(1000/240)=4,
			// 3)=4. An image already within both limits keeps scale 1.
			int scale = 1;
			if (!(height_tmp <= REQUIRED_HEIGHT && width_tmp <= REQUIRED_WIDTH)) {
				if (width_tmp > height_tmp)
					scale = Math.round((float) height_tmp / REQUIRED_HEIGHT);
				scale = Math.max(Math.round((float) width_tmp / REQUIRED_WIDTH), scale);
			}

			// Decode with inSampleSize from a fresh stream, the first one was consumed by the bounds pass
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// BitmapFactory treats values above 1 as a shrink factor for each side, rounded down
			// to a power of two by the decoder.
			o2.inSampleSize = scale;
			is = new FileInputStream(new File(imagePath));
			Bitmap customIconBitmap = BitmapFactory.decodeStream(is, null, o2);
			is.close();

			// A null result means the file could not be decoded; FileNotFoundException is an
			// IOException, so the catch below shows this message.
			if (customIconBitmap == null)
				throw new FileNotFoundException("File not found or has incorrect extension!");

			// Rotate custom icon if needed
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				matrix.postRotate(90);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				matrix.postRotate(180);
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				matrix.postRotate(270);
			else
				orientation = 0;
			// Only the three rotate constants reach this branch, since the else above resets every
			// other orientation to 0 and those constants are positive.
			if (orientation > 0) { // image need to be rotated
				// Rotate bitmap
				customIconBitmap = Bitmap.createBitmap(customIconBitmap, 0, 0,
						customIconBitmap.getWidth(), customIconBitmap.getHeight(), matrix, true);
				// Save rotated bitmap to custom icon path
				FileOutputStream out = new FileOutputStream(imagePath);
				// The rotated bitmap overwrites the selected file, so the file at imagePath
				// matches what is shown. JPEG for a jpg or jpeg name, PNG for any other; PNG
				// ignores the quality of 90.
				if (imagePath.toLowerCase().endsWith("jpg")
						|| imagePath.toLowerCase().endsWith("jpeg")) {
					customIconBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} else {
					customIconBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				}
				out.close();
			}

			int size = DIPConvertor.dptopx(94);
			// With equal sides and filtering off, the picture is stretched to a 94 dp square, not
			// cropped, whatever its aspect ratio.
			userPhotoBitmap = Bitmap.createScaledBitmap(customIconBitmap, size, size, false);
			((ProfileFragment)getSupportFragmentManager().findFragmentById(R.id.profile)).update(userPhotoBitmap);
		} catch (IOException e) {
			MessageBox.show(R.string.error,e.getMessage());
		}
	}
	
	Bitmap getUserImageBitmap() {
		return userPhotoBitmap;
	}
	
	String getUserImagePath() {
		return imagePath;
	}
}
