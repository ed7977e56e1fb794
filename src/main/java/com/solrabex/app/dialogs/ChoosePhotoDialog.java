/*
 * Shows a three-item chooser that either starts a camera app writing into a file under external
 * storage or opens an image picker. Once the host activity forwards its result, the chosen image
 * is decoded at a reduced size and handed back to the activity. The camera's target URI is kept in
 * a field between the launch and the result, so the same instance that showed the dialog must
 * receive onActivityResult. The host activity must implement PhotoChoosedListener, because the
 * decoded bitmap is delivered by casting the activity to it.
 */
package com.solrabex.app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.solrabex.app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ChoosePhotoDialog {

	private final String TAG = "ChoosePhotoDialog";
	/**
	 * Content URI the camera app is told to write to. It is set when the capture item is tapped
	 * and read back for REQUEST_CODE_CAPTURE results.
	 */
	private Uri capturedPhoto;
	/**
	 * These request codes are passed to startActivityForResult, and onActivityResult matches them
	 * to tell a camera result from a gallery pick.
	 */
	public static final int REQUEST_CODE_CAPTURE = 394;
	public static final int REQUEST_CODE_PICK = 395;
	
	private Activity activity;
	private Bitmap choosedBitmap;

	
	/**
	 * The dialog is built and shown immediately, so constructing the object is enough to open it.
	 */
	public ChoosePhotoDialog(Activity activity) {
		this.activity = activity;
		CharSequence[] entries = {activity.getString(R.string.capture_photo), activity.getString(R.string.choose_from_gallery), activity.getString(R.string.cancel)};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.change_photo);		
		builder.setItems(entries, new DialogInterface.OnClickListener() {				

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir = new File(root + "/saved_images");    
					myDir.mkdirs();
					String fname = "Image-" + new Random().nextInt(10000) + ".png";
					File file = new File (myDir, fname);
					// FileProvider supplies a content URI that the camera app can write through;
					// the authority string must match the provider declared for this app.
					capturedPhoto = FileProvider.getUriForFile(activity, "com.solrabex.app.fileprovider", file);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedPhoto);
					activity.startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE);
				} else if (which == 1) {
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setType("image/*");
					activity.startActivityForResult(i, REQUEST_CODE_PICK);
				} else if (which == 2) {
					dialog.dismiss();
				}
				
			}
		});
		builder.show();
	}

	public Bitmap getChoosedBitmap() {
		return choosedBitmap;
	}

	public interface PhotoChoosedListener {
		void onPhotoChoosed (Bitmap photo);
	}
	
	/**
	 * Takes the host activity's own result arguments. A result other than RESULT_OK, or one with
	 * another request code, leaves selectedImage null and does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImage = null;
		
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK) {
			selectedImage = data.getData();
		}
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CAPTURE) {
			selectedImage = capturedPhoto;
		}
		
		if (selectedImage != null) {
			try {

			    //Decode image size
			    BitmapFactory.Options o = new BitmapFactory.Options();
			    int inSampleSize = 1;
			    // The first pass reads only the dimensions, without allocating pixels. It consumes
			    // the stream, so the stream is reopened for the real decode.
			    o.inJustDecodeBounds = true;
			    InputStream is = activity.getContentResolver().openInputStream(selectedImage);
			    BitmapFactory.decodeStream(is, null, o);
			    is.close();
			    
			    int w = o.outWidth, h = o.outHeight;
			    Log.v(TAG, "w: "+w+" , "+h);
			    final int MAX_SIZE = 400;
				
				// Example: for a 3000x2000 image, hw=1500 and hh=1000. At 1, both exceed 400, so
				// the size becomes 2; 750 and 500 still exceed it, giving 4; at 4, 250 no longer
				// does. The result is about 750x500. A 1000x300 image stays at 1, because hh=150.
				if (h > MAX_SIZE || w > MAX_SIZE) {
					int hh = h / 2;
				    int hw = w / 2;
				    // Double the sample size while both halved dimensions still exceed the limit
				    while (true) {
					    if (hh/inSampleSize > MAX_SIZE && hw/inSampleSize > MAX_SIZE)
					    	inSampleSize *= 2;
					    else
					    	break;
				    }
				}
				// Decode bitmap with inSampleSize set
			    o = new BitmapFactory.Options();
			    // BitmapFactory divides each side by this factor, so 4 gives about a quarter of
			    // the width and height.
			    o.inSampleSize = inSampleSize;
			    is = activity.getContentResolver().openInputStream(selectedImage);
				Bitmap d = BitmapFactory.decodeStream(is, null, o);
				is.close();
				if (d == null) return; // not a picture: the photo stays as it was
				Log.v(TAG, "d: "+d.getWidth()+" ,"+d.getHeight());
				
				// The bitmap is kept for getChoosedBitmap and then pushed to the activity; the
				// cast fails if the activity does not implement PhotoChoosedListener.
				choosedBitmap = d;
				((PhotoChoosedListener) activity).onPhotoChoosed(choosedBitmap);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
