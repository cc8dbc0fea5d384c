package hk.obvotix.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and lets the user zoom with a pinch or a
 * double tap, and pan the zoomed image with a drag. While the image is not zoomed, or is dragged
 * against an edge, the parent (a ViewPager) may take the drag.
 */
public class PhotoView extends ImageView {
	/**
	 * Zoom limits are relative to the fitted image: scale 1 is the fit, and the user can zoom from
	 * 1 up to 3.
	 */
	private static final float MAX_SCALE = 3.0F;
	private static final float DOUBLE_TAP_SCALE = 2.0F;

	/**
	 * baseMatrix fits the drawable to the view, suppMatrix holds the user's zoom and pan, and
	 * drawMatrix is base then supp, the matrix actually drawn.
	 */
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// Clamps the factor so the scale stays within 1..3. For example, at scale 2.5 a
				// factor of 1.5 would give 3.75, so the factor becomes 1.2.
				if (scale * factor > MAX_SCALE)
					factor = MAX_SCALE / scale;
				else if (scale * factor < 1.0F)
					factor = 1.0F / scale;
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// During a pinch the fingers also produce scrolls, and those must not pan the
				// image.
				if (scaleDetector.isInProgress())
					return false;
				RectF before = getDisplayRect();
				suppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				RectF after = getDisplayRect();
				// Nothing moved sideways: let the parent page instead.
				if (after != null && before != null && Math.abs(after.left - before.left) < 1.0F && Math.abs(distanceX) > Math.abs(distanceY))
					getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// Below 2x a double tap zooms to exactly 2x, otherwise it goes back to 1. From
				// scale 1.5 the factor is 2 / 1.5 = 1.333.
				float factor = (scale < DOUBLE_TAP_SCALE) ? DOUBLE_TAP_SCALE / scale : 1.0F / scale;
				suppMatrix.postScale(factor, factor, e.getX(), e.getY());
				applyMatrix();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1.0F);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		// Only uniform postScale calls and translations reach suppMatrix, so its x scale is the
		// zoom.
		return values[Matrix.MSCALE_X];
	}

	// Fits the drawable to the view, centred, and drops any zoom.
	private void resetMatrix() {
		// This can be reached from the superclass constructor before field initialisers run, and
		// then the matrices are still null.
		if (baseMatrix == null)
			return;
		baseMatrix.reset();
		suppMatrix.reset();
		Drawable d = getDrawable();
		// Until both the drawable and the view have a size, the matrices stay identity.
		// onSizeChanged fits the image again once the view is laid out.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return null;
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		return rect;
	}

	// Keeps the image over the view: centred where it is smaller, with no gap at an edge where it is larger.
	private void applyMatrix() {
		RectF rect = getDisplayRect();
		if (rect != null) {
			float dx = 0, dy = 0;
			// With the view 1080 wide and an 800-wide image at left 100: dx = (1080 - 800) / 2 -
			// 100 = 40, which centres it.
			if (rect.width() <= getWidth())
				dx = (getWidth() - rect.width()) / 2 - rect.left;
			else if (rect.left > 0)
				dx = -rect.left;
			else if (rect.right < getWidth())
				dx = getWidth() - rect.right;
			if (rect.height() <= getHeight())
				dy = (getHeight() - rect.height()) / 2 - rect.top;
			else if (rect.top > 0)
				dy = -rect.top;
			else if (rect.bottom < getHeight())
				dy = getHeight() - rect.bottom;
			suppMatrix.postTranslate(dx, dy);
		}
		// drawMatrix is rebuilt after the correcting translate. The copy made in getDisplayRect()
		// predates it.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}
}
