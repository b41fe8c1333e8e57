/*
 * Uploads one picture, given as a content Uri in the launching intent, to the current show's
 * server. onCreate decodes it downsampled by a power of two so its longer side is 500 px or less,
 * and rotates it unless told not to. A worker thread then JPEG-encodes the image and posts it as
 * multipart form data. The outcome returns to the main thread through mHandler, where
 * mUpdateResults shows a toast unless silent, sets RESULT_OK or RESULT_CANCELED, and finishes.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.talnora.android.followme.orshow.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UploadPicture extends Activity {
	public static final String CAPTION_STRING = "caption";
	/**
	 * Written by the upload thread and read by mUpdateResults after the handler post.
	 */
	boolean success;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it run there.
	 */
	final Handler mHandler = new Handler();
	Bitmap uploadingBitmap;
	
	private boolean silent;
	private boolean rotate;
	
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			if (!silent) {
				Toast toast;
				if (success) {
					toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "Your picture has been uploaded."), Toast.LENGTH_LONG);
					toast.show();
				} else {
					toast = Toast.makeText(UploadPicture.this, SyncEngine.localizeString(UploadPicture.this, "There was an error uploading this picture. Please try again later."), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			setResult(success ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_picture);
		final Bundle extras = this.getIntent().getExtras();
		final Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
		final String caption = extras.getString(CAPTION_STRING);
		// "silent" defaults to false and "rotate" to true when the extras omit them.
		silent = extras.getBoolean("silent", false);
		rotate = extras.getBoolean("rotate", true);
		try {
	    	InputStream in = null;
	
	    	System.out.println("Asking for bitmap");
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			o.inJustDecodeBounds = true;
		    in = getContentResolver().openInputStream(uri);
		    BitmapFactory.decodeStream(in, null, o);
		    
			final int MAX_SIZE = 500;
			int scale = 1;
		    if (o.outHeight > MAX_SIZE || o.outWidth > MAX_SIZE) {
		        // Picks the smallest power of two that brings the longer side to MAX_SIZE or
		        // below. A 2000 px side gives log(500/2000)/log(0.5) = 2, so scale 4 and 500 px. A
		        // 1200 px side gives about 1.26, rounded up to 2, so scale 4 and 300 px.
		        scale = (int)Math.pow(2, (int) Math.ceil(Math.log(MAX_SIZE / 
		           (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
		    }
		    in.close();
		    in = null;
	        in = getContentResolver().openInputStream(uri);
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
	        if (scale > 1) {		    	
		    	o2.inSampleSize = scale;
		    }
		    uploadingBitmap = BitmapFactory.decodeStream(in, null, o2);
		    in.close();
		    if (rotate) {
    			try {
		    		// A null result or an exception keeps the unrotated bitmap.
		    		Bitmap tempBitmap = Utils.autoRotateBitmap(this, uploadingBitmap, uri);
		    		if (tempBitmap != null) {
		    			uploadingBitmap = tempBitmap;
		    		}
    			}
    			catch (Exception ignore) {
    				ignore.printStackTrace();
    			}
		    }
	        new Thread(new Runnable() {

		  		public void run() {
		  			success = false;
		  	    	try {
		  	        	System.out.println("Got bitmap");
		        		ByteArrayOutputStream out = new ByteArrayOutputStream();
		        		System.out.println("Compressing");
		        		uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		        		byte[] byteArray = out.toByteArray();
		        		out.close();
	
		        		
		        		ByteArrayOutputStream multipartOut = new ByteArrayOutputStream();
		        		// The caption part is written only when a caption was passed, and it comes
		        		// before the image part. Its text is encoded with the platform default
		        		// charset.
		        		if (caption != null)
		        		{
			        		multipartOut.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
	    		    		multipartOut.write("Content-Disposition: form-data; name=\"caption\"\r\n\r\n".getBytes("UTF8"));
	    		    		multipartOut.write(caption.getBytes());
	    		    		multipartOut.write("\r\n".getBytes());
		        		}
			        		
	    		    	multipartOut.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
    		    		multipartOut.write("Content-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes("UTF8"));
    		    		multipartOut.write(byteArray);
    		    		// The closing boundary carries the trailing "--" that ends the multipart
    		    		// body.
    		    		multipartOut.write("\r\n--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));
    		    		byte[] fullPost = multipartOut.toByteArray();
	        	    		
	    	        	System.out.println("Creating client");
			    		HttpClient client = new DefaultHttpClient();
			    		HttpPost postData = new HttpPost(SyncEngine.getServerUrl(UploadPicture.this) + "/" + SyncEngine.abbreviation(UploadPicture.this) + "/pictures/upload?fmid=" + SyncEngine.getFmid(UploadPicture.this));
			    		postData.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
			    		
			   			System.out.println("Encoding data");
			    		postData.setEntity(new ByteArrayEntity(fullPost));
		        		
			    		System.out.println("Executing");
			    		HttpResponse response = client.execute(postData);
			    		StatusLine line = response.getStatusLine();
			    		// Only status 200 counts as success; any caught exception leaves success
			    		// false.
			    		if (line.getStatusCode() == 200) {
			    			success = true;
			    		}
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
	      			// Posted whether or not the upload succeeded, so the result and finish happen
	      			// in both cases.
	      			mHandler.post(mUpdateResults);
		  		}
	        }).start();
        } catch (Exception e)
        {
        	e.printStackTrace();
        	finish();
        	showPictureTooLargeToast(this);
        } catch (OutOfMemoryError e)
        {
        	// An OutOfMemoryError shows the toast but, unlike the Exception branch above, does not
        	// finish the activity.
        	e.printStackTrace();
        	showPictureTooLargeToast(this);
        }
	}
	
	public static void showPictureTooLargeToast(Context ctx)
	{
		Toast.makeText(ctx, SyncEngine.localizeString(ctx, "Upload failed. Image may be too large"), Toast.LENGTH_SHORT).show();
	}
}
