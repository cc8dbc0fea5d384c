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
 * Loads bitmaps on one background thread, caching them in memory by URL and on disk under the URL
 * hash code.
 */
public class HotListImageLoader {

	final int stub_id = 0;
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private File cacheDir;
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	public HotListImageLoader(Context context) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// Make a new file directory for saving the images
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment
					.getExternalStorageDirectory(), context.getResources()
					.getString(R.string.app_images_dir));
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}

	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		// An empty URL always goes to the loader rather than the cache.
		Bitmap bitmap = cache.get(url);
		if (url.length() > 0 && bitmap != null)
			// Show the image from cache
			imageView.setImageBitmap(bitmap);
		else {
			// Fetch the image from someplace else
			queuePhoto(url, activity, imageView);

			// Show a default stub image in that case
			imageView.setImageResource(stub_id);
		}
	}

	/**
	 * Newest requests are served first because the queue is a stack.
	 */
	private void queuePhoto(String url, Activity activity, ImageView imageView) {
		// This ImageView might have been used for other images, so we clear
		// the queue of old tasks before starting.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// Start the photo thread
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();

	}

	private Bitmap getBitmap(String url) {
		// Two URLs with the same hash code share one disk file.
		String filename = String.valueOf(url.hashCode());
		File f = new File(cacheDir, filename);

		// Use the image stored in cache directory
		Bitmap b = decodeFile(f);
		if (b != null)
			return b;

		// Download image from the web
		try {
			Bitmap bitmap = null;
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
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private Bitmap decodeFile(File f) {
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 160;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Halves until the next halving would drop either side below 160; for example
				// 1280x960 stops at 320x240, scale 4.
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			return bitmap;
		} catch (IOException e) {
		}
		return null;
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {
			url = u;
			imageView = i;
		}
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView view) {
			synchronized(photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == view)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// Thread waits until there are images in the queue to be
					// retrieved
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.url);
						// A failed download is not cached; it shows the stub and is fetched
						// again on the next DisplayImage.
						if (bmp != null)
							cache.put(photoToLoad.url, bmp);
						Object tag = photoToLoad.imageView.getTag();

						// Make sure we have the right view - thread safety
						// defender
						if (tag != null && ((String) tag).equals(photoToLoad.url)) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
							Activity a = (Activity) photoToLoad.imageView.getContext();
							a.runOnUiThread(bmpDisplayer);
						}
					}
					// Interruption is checked only after each item, or through the wait, so
					// stopThread takes effect between downloads.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			else
				imageView.setImageResource(stub_id);
		}
	}

	/**
	 * Removes cached files from cacheDir, which can be a directory on external storage.
	 */
	public void clearCache() {

		// Clear the memory cache
		cache.evictAll();

		// Clear Cache Dir
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			f.delete();
	}

}
