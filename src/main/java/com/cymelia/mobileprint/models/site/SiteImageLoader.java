/*
 * Fetches a remote image for an ImageView without blocking the UI thread. loadImage tags the view
 * with the URL text and starts a task on the shared thread pool. The task opens the URL through
 * HttpTunnel and decodes the stream into a WrapperDrawable. Back on the UI thread, it applies the
 * image only if the view's tag still equals that URL, so a view reused for another site keeps the
 * newer image when an older load finishes late.
 */
package com.cymelia.mobileprint.models.site;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.tunnel.HttpTunnel;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.WrapperDrawable;
import com.cymelia.mobileprint.ListItem;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a site's image into an ImageView in the background.
 */
public class SiteImageLoader {
	
    private static final String TAG = FPReflect.getSimpleName(SiteImageLoader.class);

    public SiteImageLoader(final ListItem clickableItem) {
    }

	public void loadImage(final Context context, final ImageView imageView, final URL url) {
		// A null view or URL does nothing. The tag is set before the task starts, so a later call
		// on the same view takes over the tag.
		if(imageView != null && url != null){
			imageView.setTag(url.toString());
	        // The thread pool executor lets several images load at once instead of queuing on
	        // AsyncTask's serial default.
	        new ImageLoadTask(context, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else{
			return;
		}
	}
	
	private class ImageLoadTask extends AsyncTask<URL, Void, Drawable> {

	    private String lastUrl = null;
        
        private Context context;
        private final ImageView imageView;
		
        public ImageLoadTask(final Context context, final ImageView imageView){
        	this.context = context;
			this.imageView = imageView;
		}
        @Override
		protected Drawable doInBackground(URL... args) {

			return loadDrawable(args);
		}

		@Override
		protected void onPostExecute(Drawable result) {

			showDrawable(result);
		}

		protected Drawable loadDrawable(final URL... args) {

			Drawable result = null;

			if (args != null && args.length != 0) {
        		URL url = args[0];
        		// Remembered so that showDrawable can compare it with the view's tag.
        		this.lastUrl = url.toString();
				result = fetchDrawable(url);
        	}
			return result;
		}

        protected void showDrawable(final Drawable drawable) {
			
			// only show the image if the view still waits for this URL
			if (this.imageView != null
			    && this.imageView.getTag() != null
			    && ((String) this.imageView.getTag()).equals(this.lastUrl)) {
	            this.imageView.setImageDrawable(drawable);
	            this.imageView.setAdjustViewBounds(true);
	            this.imageView.invalidate();
	        }
	    }
		
        private Drawable fetchDrawable(final URL url) {

            Drawable result;
            InputStream is = null;
            HttpURLConnection conn = null;
            
            try {
                conn = (HttpURLConnection)HttpTunnel.openConnection(url);
                conn.setUseCaches(true);
                is = new BufferedInputStream(conn.getInputStream());
                result = new WrapperDrawable(this.context.getResources(), is);                
            } catch (Throwable x) {
                Logger.e(TAG, "getBitmap() url=" + url.toString(), x);
                result = null;
            } finally {
                // The stream and connection are released on every path, and an IOException from
                // close is ignored.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }catch (IOException e){

                }
            }
            return result;
        }
    }
	

}
