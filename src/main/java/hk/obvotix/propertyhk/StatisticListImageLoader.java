package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

//Implements a thread for safety load image from q queue. To avoid freezing the application on load many images from internet
//Implements a chace device for improve loading images from same source.
public class StatisticListImageLoader {
	
    /**
     * Shared by the UI thread and the loader thread; LruCache locks itself and evicts the least
     * recently used bitmaps past an eighth of the heap. A failed download is not stored, so a later
     * call tries it again.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
    	@Override
    	protected int sizeOf(String key, Bitmap bitmap) {
    		return bitmap.getByteCount();
    	}
    };
    private float screenScale;
    
    private File cacheDir;
    final int stub_id = R.drawable.placeholder280;
    
    PhotosQueue photosQueue=new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    //Initializing and setting value
    public StatisticListImageLoader(Context context){
        //Make background thread low priority, to avoid affecting UI performance
    	screenScale = context.getResources().getDisplayMetrics().density;
        // NORM_PRIORITY-1 keeps the decoding thread just below the UI thread.
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        //Find the dir to save cached images
        String sdState = android.os.Environment.getExternalStorageState();
        // Only a mounted external volume is used; any other state falls back to the app's private
        // cache dir.
        if(sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File sdDir = android.os.Environment.getExternalStorageDirectory();            
            cacheDir=new File(sdDir, context.getResources().getString(R.string.app_images_dir));
        }
        else
            cacheDir=context.getCacheDir();
        
        // mkdirs result is ignored; if it fails, writing the download file throws and getBitmap
        // returns null.
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
    
    //Discover Whether is cached in the cacheDevice
    //If is cached find the image in cache device
    //otherwise dowload it and load on imageview
    public void DisplayImage(String url, Activity activity, ImageView imageView)
    {
    	// An empty URL always skips the cache and is queued, so it always shows the placeholder
    	// first.
    	Bitmap bitmap = cache.get(url);
    	if(url.length() > 0 && bitmap != null)
    		imageView.setImageBitmap(bitmap);
    	else
    	{
    		// The task is queued before the placeholder is set; the placeholder is set on this
    		// thread, and any result is posted later through runOnUiThread.
    		queuePhoto(url, activity, imageView);
    		imageView.setImageResource(stub_id);
    	}
    }
        
    private void queuePhoto(String url, Activity activity, ImageView imageView)
    {
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p=new PhotoToLoad(url, imageView);
        synchronized(photosQueue.photosToLoad){
            // A Stack is used, so the most recently requested image (the newest visible row) is
            // loaded first.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(photoLoaderThread.getState()==Thread.State.NEW)
            photoLoaderThread.start();
        
    }
    
    /**
     * Looks in the file cache first, then downloads into that same file and decodes it. Returns
     * null on any failure.
     */
    private Bitmap getBitmap(String url) 
    {
        //I identify the file name by the hascode of link
        String filename=String.valueOf(url.hashCode());
        // The name is the URL's hashCode, so two URLs with equal hash codes share one file and can
        // show each other's image.
        File f=new File(cacheDir, filename);
        
        //from SD cache
        Bitmap b = decodeFile(f);
        if(b!=null)
            return b;
        
        //from web        
        try {
            Bitmap bitmap=null;
            InputStream is=new URL(url).openStream();
            // The file is written before decoding, so a partial download leaves a file that later
            // decodes to null on each visit.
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
    
    /**
     * Decodes in two passes: bounds only, then pixels with a power-of-two sample size. Returns
     * null if the file does not exist.
     */
    private Bitmap decodeFile(File f)
    {
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
            
            //Find the correct scale value. It should be the power of 2.
            int requiredWidth=(int) (280 * screenScale);
            int requiredHeight=(int) (150 * screenScale);
            int width_tmp=o.outWidth, height_tmp=o.outHeight;
            int scale=1;
            while(true){
                // Halving stops as soon as either side would drop below its target, so the result
                // is never smaller than the target unless the source already is.
                if(width_tmp / 2 < requiredWidth || height_tmp / 2 < requiredHeight)
                    break;
                width_tmp/=2;
                height_tmp/=2;
                scale*=2;
            }
            
            //decode with inSampleSize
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
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }    
    
    public void stopThread()
    {
    	photoLoaderThread.interrupt();
    }
    
    //stores list of images to download
    class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView view)
        {
            synchronized(photosToLoad) {
                // i only advances when nothing was removed, so adjacent matches are not skipped.
                for(int i=0 ; i < photosToLoad.size();)
                {
                    if(photosToLoad.get(i).imageView==view)
                    	photosToLoad.remove(i);
                    else ++i;
                }
            }
        }
    }
    
    /**
     * Loops forever, popping tasks and posting finished bitmaps to the UI thread; it ends only on
     * interrupt.
     */
    class PhotosLoader extends Thread {
        public void run() {
            try {
            	
                while(true)
                {
                    //thread waits until there are images in the queue to be retrieved
                    synchronized(photosQueue.photosToLoad){
                        if(photosQueue.photosToLoad.size()==0)
                            photosQueue.photosToLoad.wait();
                    }
                    
                    // Re-checked because wait can return with the stack still empty.
                    if(photosQueue.photosToLoad.size() != 0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                        
                        Bitmap bmp=getBitmap(photoToLoad.url);
                        // Cached before the tag check, so even a bitmap for a recycled view is
                        // kept for the next request.
                        if (bmp != null)
                        	cache.put(photoToLoad.url, bmp);
                        
                        Object tag=photoToLoad.imageView.getTag();
                        // Only sets the image if the view still wants this URL; callers must set
                        // the ImageView's tag to the URL, otherwise the image is cached but never
                        // shown.
                        if(tag!=null && ((String)tag).equals(photoToLoad.url)){
                            BitmapDisplayer bmpDisplayer=new BitmapDisplayer(bmp, photoToLoad.imageView);
                            
                            // Assumes the view's context is an Activity; any other context throws
                            // ClassCastException and ends the thread.
                            Activity a=(Activity)photoToLoad.imageView.getContext();
                            a.runOnUiThread(bmpDisplayer);
                            
                        }
                    }
                    
                    // Only checked after each task, so an interrupt during a blocking download
                    // takes effect afterwards; an interrupt during wait ends the loop through the
                    // exception.
                    if(Thread.interrupted())
                        break;
                }
                
            } catch (InterruptedException e) {}
        }
    }

    //update ListView Image
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        
        /**
         * Runs on the UI thread; a null bitmap falls back to the placeholder.
         */
        public void run()
        {
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }

    public void clearCache() {
    	cache.evictAll();
        // listFiles returns null if cacheDir is not a readable directory; the loop would then
        // throw.
        File[] files=cacheDir.listFiles();
        for(File f:files)
            f.delete();
    }

}
