/*
 * Fetches an image from a URL on a background thread and retries up to five times, pausing fifteen
 * seconds after each failed try. On the UI thread it shows the image in an ImageView, unless the
 * view's tag points at another item. It also stores the image on the viewable item so later
 * renders can reuse it.
 */
package com.bratebex.gcnlive2;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
    private final ImageView imageViewReference;
    private final GCNViewable viewable;

    public DownloadImageTask(ImageView viewReference, GCNViewable v) {
        imageViewReference = viewReference;
        viewable = v;
    }

    protected Drawable doInBackground(String... args) {
    	Drawable result = null;
    	// The loop's pre-increment lets attempts 1 to 5 run; after the fifth failure the check
    	// sees 6 and the loop ends with result null.
    	int attempts = 1;
    	do {
	        try {
	            URL url = new URL(args[0]);
	            InputStream is = (InputStream) url.getContent();
	            result = Drawable.createFromStream(is, "src");
	            is.close();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        if (result == null)
	        	try {
	        		Thread.sleep(15000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
	    } while (result == null && ++attempts <= 5);
        return result;
    }

    @Override
    protected void onPostExecute(Drawable result) {
    	// This runs on the UI thread, and result is null if every attempt failed. A list row tagged
    	// with another item has been recycled for it, so it keeps what it shows.
    	Object shownItem = imageViewReference.getTag();
    	if (shownItem == null || shownItem == viewable) {
    		imageViewReference.setScaleType(ImageView.ScaleType.FIT_XY);
    		imageViewReference.setImageDrawable(result);
    	}
    	
    	// Stored even when null, so an adapter's null check starts a fresh download on the next
    	// render.
    	viewable.setImage(result);
    }
}
