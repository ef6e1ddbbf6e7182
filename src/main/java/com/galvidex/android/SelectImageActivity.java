/*
 * Lets a subclass get one image from the camera or the gallery, optionally cropped, and hands it
 * back through onImageSelected. selectImage shows a two-row dialog; each row starts an outside
 * activity, and onActivityResult chains the results: a photo goes to cropping, a gallery pick is
 * first copied and then cropped, and a crop result goes to the callback. Every step reads or
 * writes the same temp file from getTempFilePath, so each step overwrites the last one's output.
 * If no crop activity exists, the temp file skips cropping and goes straight to the callback.
 */
package com.galvidex.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvalin.alerts.Icon;
import com.evvalin.alerts.MessageBox;
import com.evvalin.utils.DIPConvertor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class SelectImageActivity extends BaseActivity {
	
	/**
	 * Distinct request codes let onActivityResult tell which outside activity is reporting back.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1000;
	private static final int REQUEST_SELECT_PHOTO = 1002;
	private static final int REQUEST_CROP = 1004;
	
	/**
	 * Subclasses override this to receive the final image; the file is always the shared temp
	 * file, which the next selection overwrites.
	 */
	protected void onImageSelected(File image) {}
	/**
	 * Holds the dialog from the last selectImage call so the row click handlers can close it; it
	 * is null until the dialog is first shown.
	 */
	DialogInterface dialog;
	
	public final void selectImage(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.camera_select_source);
       
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        TextView galleryRow = (TextView) li.inflate(R.layout.alert_dialog_item, null);
        galleryRow.setText(R.string.camera_gallery);
        galleryRow.setBackgroundResource(R.drawable.metro_row_selector);
         galleryRow.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker is started before the dialog is dismissed; the null check covers a
				// click arriving before show() has returned.
				pickImageFromGallery();
				if (dialog != null)
					dialog.dismiss();
			}
		});
        // Each row spans the screen width less a dptopx(30) margin and is dptopx(48) tall.
        galleryRow.setLayoutParams(new ViewGroup.LayoutParams(App.getInstance().screenWidth - DIPConvertor.dptopx(30), DIPConvertor.dptopx(48)));
        galleryRow.setPadding(DIPConvertor.dptopx(10), 0, 0, 0);
        
        TextView cameraRow = (TextView) li.inflate(R.layout.alert_dialog_item, null);
        cameraRow.setText(R.string.camera_camera);
        cameraRow.setBackgroundResource(R.drawable.metro_row_selector);
        
        cameraRow.setOnClickListener (new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takePhoto();
				if (dialog != null)
					dialog.dismiss();
			}
		});
        cameraRow.setLayoutParams(new ViewGroup.LayoutParams(App.getInstance().screenWidth - DIPConvertor.dptopx(30), DIPConvertor.dptopx(48)));
        cameraRow.setPadding(DIPConvertor.dptopx(10), 0, 0, 0);
        
        LinearLayout llo = new LinearLayout(this);
        llo.setOrientation(LinearLayout.VERTICAL);
        llo.setLayoutParams(new ViewGroup.LayoutParams(App.getInstance().screenWidth - DIPConvertor.dptopx(30), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The camera row goes at index 0 so it sits above the gallery row, though the gallery row
        // is built first.
        llo.addView(cameraRow, 0);
        llo.addView(galleryRow, 1);
        
        b.setView(llo);
        // show() returns the dialog it displays, which is kept so either row can dismiss it.
        dialog = b.show();
	}
	
	/**
	 * Throws IllegalStateException when external storage is not mounted. It always returns
	 * temp.png under Android/data/<package name>, creating the folders and an empty file on first
	 * use; createNewFile can throw IOException.
	 */
	private File getTempFilePath() throws IllegalStateException, IOException{
		if (!Environment.getExternalStorageState().equals(
	             Environment.MEDIA_MOUNTED))
		{
	      throw new IllegalStateException("SD card is not mounted");
		}
		
		File externalStorage = Environment.getExternalStorageDirectory();
		File tempFile = new File(externalStorage, "/Android/data/" + getPackageName() + "/temp.png");

		if (!tempFile.exists())
		{
			tempFile.getParentFile().mkdirs();
			tempFile.createNewFile();
		}
		
		return tempFile;
	}
	
	private void takePhoto(){
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		try{
			// The camera app writes the full photo to the temp file instead of returning it in the
			// result intent.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));
			startActivityForResult(i, REQUEST_TAKE_PHOTO);
		}catch (Exception e) {
			MessageBox.show(R.string.error, R.string.camera_camera_not_available, Icon.WARNING);
		}
	}
	
	private void pickImageFromGallery(){
		// The chosen image comes back as a content Uri in the result intent's data, which
		// copyMediaFileToTempFile reads.
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
		
		try{
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, REQUEST_SELECT_PHOTO);
		}catch (Exception e) {
			MessageBox.show(R.string.error, R.string.camera_gellery_not_available, Icon.WARNING);
		}
	}
	
	private void cropImage(File image) throws IllegalStateException, IOException{
		Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	    
	    // An empty list means nothing on the device handles the crop action, so the uncropped temp
	    // file goes to the callback.
	    List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

	    int size = list.size();

	    if (size == 0){
	    	onImageSelected(getTempFilePath());
	    	return;
	    }else{
	        intent = new Intent("com.android.camera.action.CROP");
	        intent.setType("image/*");

	        intent.setData(Uri.fromFile(image));
	        // Asks for a square 512 by 512 result written to the temp file, not returned inside
	        // the intent.
	        intent.putExtra("outputX", 512);
	        intent.putExtra("outputY", 512);
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("scale", true);
	        intent.putExtra("return-data", false);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFilePath()));

	        ResolveInfo res = list.get(0);

	        // Naming the first matching activity explicitly sends the intent straight there, with
	        // no chooser.
	        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

	        startActivityForResult(intent, REQUEST_CROP);
	    }
	}
	
	/**
	 * Turns a content Uri into a file path through the DATA column. Null when the provider gives
	 * no row, no such column or no value in it.
	 */
	private String getRealPathFromUri(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    // moveToFirst returns false on an empty cursor, which is treated like a missing cursor.
	    if (cursor == null || !cursor.moveToFirst())
	        return null;
	    int column_index = cursor
	            .getColumnIndex(MediaStore.Images.Media.DATA);
	    return column_index < 0 ? null : cursor.getString(column_index);
	}
	
	/**
	 * Copies the gallery image into the temp file so that cropping and the callback use a single
	 * location. Without a file path the provider's own stream is read.
	 */
	private void copyMediaFileToTempFile(Uri mediaUri) throws IllegalStateException, IOException{
		InputStream istream = null;
		OutputStream ostream = null;

		try{
			String path = getRealPathFromUri(mediaUri);
			
			
			// When there is no file path, the content resolver opens the provider's own stream for
			// the same Uri.
			istream = new BufferedInputStream(path != null ? new FileInputStream(new File(path)) : getContentResolver().openInputStream(mediaUri), 8192);
			ostream = new BufferedOutputStream(new FileOutputStream(getTempFilePath()), 8192);

			byte[] buffer = new byte[8192];

			int bytesRead;
			
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = istream.read(buffer)) > 0)
				ostream.write(buffer, 0, bytesRead);
		}finally{
			// Both streams are closed even when the copy throws; the exception still reaches
			// onActivityResult.
			if (istream != null)
				istream.close();
			if (ostream != null)
				ostream.close();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored with no message.
		if (resultCode == RESULT_OK)
		{
			try{
				switch (requestCode)
				{
					case REQUEST_TAKE_PHOTO:
						cropImage(getTempFilePath());
						break;
					case REQUEST_SELECT_PHOTO:
						// data.getData() holds the gallery Uri; if data is null, the exception is
						// caught below and shown as a warning.
						copyMediaFileToTempFile(data.getData());
						
						cropImage(getTempFilePath());
						break;
					case REQUEST_CROP:
						onImageSelected(getTempFilePath());
						break;
				}
			}catch (Exception e){
				// Any failure in the chain, including storage or copy errors, ends in one generic
				// warning.
				e.printStackTrace();
				
				MessageBox.show(R.string.error, R.string.camera_cannot_get_image, Icon.WARNING);
			}
		}
	}
}
