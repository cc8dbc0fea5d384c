package hk.obvotix.propertyhk;

import android.view.View;
import android.widget.ImageView;

/**
 * An ImageDownloader for listing thumbnails: once the image is set, the View kept in the
 * ImageView's tag (the play icon of a listing with video) is shown.
 */
public class ImagePropDownloader extends ImageDownloader {

	@Override
	protected void onImageSet(ImageView imageView) {
		// This reverses the base class: the tagged view is shown. It also runs for cache hits,
		// since download() calls it then.
		if (imageView.getTag() instanceof View)
			((View) imageView.getTag()).setVisibility(View.VISIBLE);
	}
}
