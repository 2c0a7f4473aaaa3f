/*
 * Loads one image by integer id off the UI thread into an ImageView, showing a ProgressBar while a
 * remote fetch runs. doInBackground looks up the bytes in the ImageCache first and falls back to a
 * remote fetch. Fetched bytes are stored back in the cache, and then decoded. Progress codes 0, -1
 * and 1 drive the bar through onProgressUpdate. The view, bar and cache are held by weak
 * references, so each is fetched again and null-checked before use.
 */
package com.lorvozo.mobilecrmclient;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

	//class used for asynchronous loading of an image to an imageView
	public class LoadBitmapWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {
	    /**
	     * Weak references do not keep the view, bar or cache from being collected, so any get()
	     * here may return null.
	     */
	    private WeakReference<ImageView> _imageViewRef;
	    private WeakReference<ProgressBar> _barRef;
	    private WeakReference<ImageCache> _cacheRef;
	    private boolean _getThumb;

	    public LoadBitmapWorkerTask(ImageView imageView, ProgressBar bar, ImageCache cache, boolean getThumb) {
	        _imageViewRef = new WeakReference<ImageView>(imageView);
	        _barRef = new WeakReference<ProgressBar>(bar);
	        _cacheRef = new WeakReference<ImageCache>(cache);
	        _getThumb = getThumb;
	    }

	    @Override
	    protected Bitmap doInBackground(Integer... params) {
	    	byte[] imageData = null;
	    	ImageCache cache = _cacheRef.get();
	    	if(cache != null)
	    		imageData = cache.getBitmapFromCache(params[0] + AppUtils.getImageType(_getThumb));
	    	if(imageData == null){
	    		if (_barRef.get() != null)
	    			publishProgress(0);		//0:starting remote fetch
	    		imageData = AppUtils.getRemoteImageData(AppUtils.buildImageUrl(params[0], _getThumb));
	    		if (imageData == null || imageData.length == 0){
	    			// Published even without a bar, which is harmless because onProgressUpdate
	    			// checks the bar itself.
	    			publishProgress(-1);	//-1:remote fetch failed
	    			return null;			//returned bitmap will be null
	    		} else {
	    			// The cache reference is read again because it may have been collected during
	    			// the remote fetch.
	    			cache = _cacheRef.get();
	    			if (cache != null)
	    				cache.addBitmapToCache(params[0] + AppUtils.getImageType(_getThumb), imageData);
	    		}
	    	}
	    	//if we're here the image data is available from cache or remote fetch
	    	Bitmap bm =  ImageCache.byteArrToBitmap(imageData);
	    	
	        if (_barRef.get() != null)
	        	publishProgress(1);			//1:fetch succesful
	        
	        return bm;
	    }

	    @Override 
	    protected void onProgressUpdate(Integer... progress){
	    	ProgressBar bar = _barRef.get();
	    	if(bar != null){
	    		// Mapping of codes: -1 (failure) hides the bar, 0 (fetch starting) shows it, and 1
	    		// (success) hides it again.
	    		if(progress[0] < 0)
	    			bar.setVisibility(View.INVISIBLE);
	    		else if(progress[0] < 1)
	    			bar.setVisibility(View.VISIBLE);
	    		else
	    			bar.setVisibility(View.INVISIBLE);
	    	}
	    }
	    
	    @Override
	    protected void onCancelled(Bitmap bitmap) {
	    	ProgressBar bar = _barRef.get();
	    	if(bar != null)
	    		bar.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        // A cancelled task throws its result away, so a stale image never reaches the view.
	        if (isCancelled()) {
	            bitmap = null;
	        }
	        
	        if (bitmap != null) {
	            ImageView imageView = _imageViewRef.get();
	            if (imageView != null) {
	                Drawable currDrawable = imageView.getDrawable();
	                LoadBitmapWorkerTask currTask = null;
	                // If the view holds any other kind of drawable, currTask stays null and this
	                // bitmap is set.
	                if(currDrawable instanceof DownloadedDrawable)
	                	currTask = ((DownloadedDrawable)currDrawable).getTask();
	                //only the task currently attached to the image view may set its bitmap
	                if (currTask == null || currTask == this) {
	                    imageView.setImageBitmap(bitmap);
	                }
	            }
	        }
	    }
	}
