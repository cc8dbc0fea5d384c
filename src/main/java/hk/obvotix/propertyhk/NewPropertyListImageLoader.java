/*
 * Loads images from URLs into ImageViews by checking an in-memory LruCache, then a file cache
 * named by the URL's hash code, then the network. DisplayImage shows a cached bitmap at once, or
 * shows the placeholder and pushes a request onto a shared stack. One low-priority PhotosLoader
 * thread pops requests newest first, fetches and caches them, and posts a BitmapDisplayer to the
 * UI thread. The result is shown only if the view's tag still equals the URL, so callers must tag
 * each view with its URL.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Stack;

public class NewPropertyListImageLoader {
    
    /**
     * The budget is one eighth of the maximum heap, counted in bitmap bytes, so a 256 MB heap
     * allows about 32 MB of bitmaps.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
    	@Override
    	protected int sizeOf(String key, Bitmap bitmap) {
    		return bitmap.getByteCount();
    	}
    };

	final int stub_id = R.drawable.placeholder;
    /**
     * Display density, which decodeFile uses to turn the 72x90 target into pixels.
     */
    private float screenScale;

    
    private File cacheDir;
    
    /**
     * Uses a named folder on external storage when it is mounted, otherwise the app's internal
     * cache directory.
     */
    public NewPropertyListImageLoader(Context context){
    	screenScale = context.getResources().getDisplayMetrics().density;
        //Make the background thread low priority. This way it will not affect the UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        //Find the dir to save cached images
        if(android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
            cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),context.getResources().getString(R.string.app_images_dir));
        else
            cacheDir=context.getCacheDir();
        if(!cacheDir.exists())	
            cacheDir.mkdirs();
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView) {
    	Bitmap bitmap = cache.get(url);
    	// An empty URL always takes the queue path and shows the placeholder.
    	if (url.length() > 0 && bitmap != null) {
            imageView.setImageBitmap(bitmap);
    	}
    	else{ 
            queuePhoto(url, activity, imageView);
            imageView.setImageResource(stub_id);
        }
    }
        
    /**
     * Because Clean runs first, only the newest request for each view stays queued. notifyAll
     * wakes the loader if it is waiting, and the thread is started only while in the NEW state, so
     * at most once per instance.
     */
    private void queuePhoto(String url, Activity activity, ImageView imageView) {
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        //start thread if it's not started yet
        if(photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }
    
    /**
     * Network bytes are written to the cache file first and then decoded from that file, so later
     * calls find them on disk. Any failure returns null.
     */
    private Bitmap getBitmap(String url) {
        //Cached images are identified by the hash code of their URL.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
    	Bitmap b = decodeFile(f);
        if(b != null)
            return b;
        
        //from web
        try {
            InputStream is = new URL(url).openStream();

            OutputStream os = new FileOutputStream(f);
            try {
            	Utils.CopyStream(is, os);
            } finally {
            	os.close();
            	is.close();
            }
            return decodeFile(f);
        } catch (Exception ex){
        	ex.printStackTrace();
           return null;
        }
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            
            //Find the correct scale value. It should be the power of 2.

			int w = (int) (72 * screenScale);
			int h = (int) (90 * screenScale);
            
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while(true) {
                // Halving stops before either side would drop below the target. For example,
                // density 2 gives 144x180, so 1200x1500 halves to 600x750 and then 300x375, and
                // after one more halving to 150x187 the next one would fall below the target, so
                // the scale is 8.
                if(width_tmp / 2 < w || height_tmp / 2 < h) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            return bitmap;
        } catch (IOException e) {}
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    PhotosQueue photosQueue=new PhotosQueue();
    
    public void stopThread(){
        photoLoaderThread.interrupt();
    }
    
    //stores list of images to download
    class PhotosQueue {
        
    	/**
    	 * Stack order means the most recently requested images, such as rows just scrolled into
    	 * view, load first.
    	 */
    	private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView view) {
        	synchronized(photosToLoad) {
        		// j advances only when nothing is removed, because a removal shifts the later
        		// items down into slot j.
        		for(int j = 0 ;j < photosToLoad.size();){
        			if(photosToLoad.get(j).imageView == view)
        				photosToLoad.remove(j);
        			else ++j;
        		}
        	}
        }
    }
    
    class PhotosLoader extends Thread {
        public void run() {
            try {
                while(true){
                    //thread waits until there are images in the 
                    //queue to be retrieved
                    synchronized(photosQueue.photosToLoad) {
                        if(photosQueue.photosToLoad.size() == 0)
                            photosQueue.photosToLoad.wait();
                    }
                    if(photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        // Null bitmaps are not cached, so a later DisplayImage for the same URL
                        // tries again.
                        if (bmp != null)
                        	cache.put(photoToLoad.url, bmp);
                        Object tag=photoToLoad.imageView.getTag();
                        // A view that was reused for another URL has a different tag, so the stale
                        // bitmap is dropped.
                        if(tag != null && ((String)tag).equals(photoToLoad.url)){
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            // Assumes the view's context is an Activity, so the bitmap can be
                            // posted to its UI thread.
                            Activity a = (Activity)photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }
                    // The interrupt flag is checked after each item, while an interrupt during
                    // wait() throws InterruptedException, and both end the thread.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run() {
            if(bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }

    public void clearCache(){
        //clear memory cache
        cache.evictAll();
        
        //clear SD cache
    	File[] files = cacheDir.listFiles();
    	for(File f:files)
    		f.delete();
    }
}
