package hk.obvotix.propertyhk;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

/**
 * Downloads an image off the UI thread into an ImageView. In CORRECT mode a recycled list row never
 * shows a stale image: the view holds a placeholder that knows its download, an older download for
 * the same view is cancelled, and a finished download only fills a view that still waits for it.
 * Images already fetched are kept in memory, so a row shown again doesn't flicker or download again.
 * Once the image is set, a View kept in the ImageView's tag (e.g. a loading spinner) is hidden.
 */
public class ImageDownloader {
	/**
	 * There is only one mode, so setMode() changes nothing in practice.
	 */
	public enum Mode { CORRECT }

	private Mode mode = Mode.CORRECT;
	/**
	 * The cache holds up to an eighth of the maximum heap, in bytes, capped to fit LruCache's int.
	 * A 256 MB heap gives 32 MB.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Sizes are in bytes, matching the maximum size above.
			return bitmap.getByteCount();
		}
	};

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String url, ImageView imageView) {
		BitmapDownloaderTask oldTask = getBitmapDownloaderTask(imageView);
		if (oldTask != null) {
			// The same URL is already loading into this view, so that download is kept.
			if (url != null && url.equals(oldTask.url))
				return;
			// Any other pending download for this view is cancelled, so it can't fill the view
			// later.
			oldTask.cancel(true);
		}
		// A null or empty URL clears the view after the old task is cancelled.
		if (url == null || url.length() == 0) {
			imageView.setImageDrawable(null);
			return;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			onImageSet(imageView);
			return;
		}
		BitmapDownloaderTask task = new BitmapDownloaderTask(url, imageView);
		// The placeholder must hold the task before it runs, because onPostExecute checks for that
		// same task.
		imageView.setImageDrawable(new DownloadedDrawable(task));
		// The thread pool lets several rows load at once rather than one after another on
		// AsyncTask's serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Called on the UI thread once the bitmap is in the view.
	protected void onImageSet(ImageView imageView) {
		if (imageView.getTag() instanceof View)
			((View) imageView.getTag()).setVisibility(View.GONE);
	}

	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof DownloadedDrawable)
			return ((DownloadedDrawable) drawable).taskReference.get();
		return null;
	}

	static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 status, a bad image or any exception gives null, and the view keeps its
			// placeholder.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final WeakReference<ImageView> imageViewReference;

		BitmapDownloaderTask(String url, ImageView imageView) {
			this.url = url;
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return downloadBitmap(url);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The bitmap is cached even when cancelled, so the next request for this URL needs no
			// download.
			if (bitmap != null)
				cache.put(url, bitmap);
			if (isCancelled() || bitmap == null)
				return;
			ImageView imageView = imageViewReference.get();
			// The bitmap is set only if the view still shows this task's placeholder. A recycled
			// view that moved on to another URL is left alone.
			if (imageView != null && getBitmapDownloaderTask(imageView) == this) {
				imageView.setImageBitmap(bitmap);
				onImageSet(imageView);
			}
		}
	}

	// The placeholder a view shows while its download runs.
	static class DownloadedDrawable extends ColorDrawable {
		/**
		 * The placeholder holds its task weakly, so the view doesn't keep a finished task alive.
		 */
		private final WeakReference<BitmapDownloaderTask> taskReference;

		DownloadedDrawable(BitmapDownloaderTask task) {
			super(Color.TRANSPARENT);
			taskReference = new WeakReference<BitmapDownloaderTask>(task);
		}
	}
}
