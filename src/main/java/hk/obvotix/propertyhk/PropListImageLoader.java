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

/**
 * Loads list thumbnails on a single low-priority thread, caching bitmaps in memory by URL and on
 * disk under the hash of the URL.
 */
public class PropListImageLoader {
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	final int stub_id;
	private float screenScale;

	private File cacheDir;

	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	
    public PropListImageLoader(Context context) {
    	stub_id = R.drawable.placeholder;
    	screenScale = context.getResources().getDisplayMetrics().density;
    	//Make the background thread low priority. This way it will not affect the UI performance
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
    	
    	String sdState = android.os.Environment.getExternalStorageState();
		// Uses external storage when mounted, otherwise the app's internal cache dir.
		if(sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir=new File(android.os.Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
		} else {
			cacheDir=context.getCacheDir();
		}
		if(!cacheDir.exists())
			cacheDir.mkdirs();
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        // An empty URL never hits the memory cache, and the loader thread skips it, so it keeps
        // the placeholder.
        Bitmap bitmap = cache.get(url);
        if(url.length() > 0 && bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            queuePhoto(url, activity, imageView);
            //imageView no longer holds the original data, set the default image to break the binding
            imageView.setImageResource(R.drawable.placeholder);
        }
    }

    private void queuePhoto(String url, Activity activity, ImageView imageView) {
    	//This ImageView might have incorrect url if you make incorrect assumption of the layout
    	//so here you should clean the queue before put the new data
    	photosQueue.Clean(imageView);

    	PhotoToLoad p = new PhotoToLoad(url, imageView);
    	
    	// The queue is a stack, so the most recently requested image is loaded first.
    	synchronized(photosQueue.photosToLoad){
    		photosQueue.photosToLoad.push(p);
         	photosQueue.photosToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(photoLoaderThread.getState() == Thread.State.NEW)
        	photoLoaderThread.start();
    }

    private Bitmap getBitmap(String url) {
        // Different URLs with the same hashCode share one file, and the first stored image is
        // returned for both.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        //from SD cache
        Bitmap b = decodeFile(f);
        if(b != null)
            return b;

        //from web
        try {
            Bitmap bitmap=null;
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);
            try {
            	Utils.CopyStream(is, os);
            } finally {
            	os.close();
            	is.close();
            }
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex){
           ex.printStackTrace();
           return null;
        }
    }

    //decodes image and size it down
    private Bitmap decodeFile(File f) {
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            
            //Don't read the content just decode image boundaries
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            //Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = (int)(92 * screenScale);
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            
            while(true){
                if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }

            //decode with current scale values
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            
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
        
        public PhotoToLoad(String u, ImageView i) {
            url=u; 
            imageView=i;
        }
    }

    class PhotosQueue 
    {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        
        public void Clean(ImageView view) {
            synchronized(photosToLoad) {
                // j only advances when nothing is removed, because removal shifts the next element
                // into slot j.
                for(int j=0 ;j<photosToLoad.size();){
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
                while(true) {
                    //thread waits until there are images in the queue to be retrieved
                    synchronized(photosQueue.photosToLoad) {
                        if(photosQueue.photosToLoad.size() == 0)
                            photosQueue.photosToLoad.wait();
                    }
                    
                    if(photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;
                        
                        synchronized(photosQueue.photosToLoad) {
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        
                        if (!photoToLoad.url.equals("")) {
							Bitmap bmp = getBitmap(photoToLoad.url);
							// A failed load is not stored, so DisplayImage tries that URL again.
							if (bmp != null)
								cache.put(photoToLoad.url, bmp);
		
							Object tag = photoToLoad.imageView.getTag();
		                    //Be sure we have the right tag for this imageview that is no garbage collected (means refer to some activity alive)
		                    if(tag != null && ((String)tag).equals(photoToLoad.url)) {
		                        BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
		                        Activity a =(Activity)photoToLoad.imageView.getContext();
		                        a.runOnUiThread(bmpDisplayer);
		                    }
                        }
                    }
                    // Interrupting breaks the loop here, or throws out of wait(); the thread
                    // cannot be restarted afterwards.
                    if(Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i) {
        	bitmap=b;
        	imageView=i;
        }
        public void run() {
            if(bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }

	public void stopThread() {
		photoLoaderThread.interrupt();
	}
    
	/**
	 * Clears both the memory map and every file in the disk cache directory.
	 */
	public void clearCache() {
		cache.evictAll();
		File[] files=cacheDir.listFiles();
		if (files == null)
			return;
		for(File f:files)
			f.delete();
	}
}
