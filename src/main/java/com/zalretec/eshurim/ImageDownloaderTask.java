/*
 * Downloads an image in the background and shows it in an ImageView that is held only through a
 * weak reference. doInBackground fetches the job's URL with a query parameter that changes on
 * every call, and fills in the job's bitmap. onPostExecute then writes the bitmap to the job's
 * cache file and shows it, or shows a placeholder when no bitmap arrived. Finally, it broadcasts
 * an update when the job names a target.
 */
package com.zalretec.eshurim;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.eshurim.lite.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

class ImageDownloaderTask extends AsyncTask<ImageDownloaderClass, Void, ImageDownloaderClass> {
    private final WeakReference<ImageView> imageViewReference;

    public ImageDownloaderTask(ImageView imageView) {
        imageViewReference = new WeakReference<ImageView>(imageView);
    }

    @Override
    protected ImageDownloaderClass doInBackground(ImageDownloaderClass... params) {
        // Only the first job passed to execute is handled.
        return downloadBitmap(params[0]);
    }

    @Override
    protected void onPostExecute(ImageDownloaderClass result) {
        if (isCancelled()) {
        	result.bitmap = null;
        }

        if (imageViewReference != null && result != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
            	
                if (result.bitmap != null) {
                	// update file in the cache
                	if (result.file != null)
                	{
        				Utilities.storeImage(result.bitmap, result.file);
        			}
        			imageView.setImageBitmap(result.bitmap);
        		} else {
        			Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.img_event64);
        			imageView.setImageDrawable(placeholder);
        		}
            }
        }
//  Notify the listening activity that the image was updated

		if (result != null) {
  	  		// strActivityName must not be null; an empty name skips the broadcast, and setAction
  	  		// replaces the name with EshurimApp.BroadEditBitmap, so receivers must filter on that
  	  		// action.
  	  		if (!result.strActivityName.isEmpty()){
				Intent intent = new Intent(result.strActivityName);
				intent.putExtra("id", "1");
				intent.setAction(EshurimApp.BroadEditBitmap);
  	  			result.context.sendBroadcast(intent);
  	  		}
		}
	}
    

    private ImageDownloaderClass downloadBitmap(ImageDownloaderClass obj) {
    	HttpURLConnection urlConnection = null;
        try {
        	// Add extra parameter to be sure to download new image w/o caching
        	long millis = System.currentTimeMillis();
        	// For example, a URL ending in "a.jpg" at millis 1700 becomes "a.jpg?tmp=1700", a new
        	// address on each call.
        	String temp = obj.url + "?tmp=" + String.valueOf(millis);
        	URL url = new URL(temp);
        	
            urlConnection = (HttpURLConnection) url.openConnection();
        	// A non-200 response returns the job with a null bitmap, so onPostExecute shows the
        	// placeholder.
        	if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
        		return obj;

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                obj.bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return obj;
    }
    
}
