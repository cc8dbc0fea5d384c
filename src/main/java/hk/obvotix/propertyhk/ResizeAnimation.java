/*
 * Animates a view's layout height linearly from one value to another over 500 ms, rewriting its
 * layout params on each frame.
 */
package hk.obvotix.propertyhk;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
	private View mView;
	private float mToHeight;
	private float mFromHeight;

	public ResizeAnimation(View v, float fromHeight, float toHeight) {
		mToHeight = toHeight;
		mFromHeight = fromHeight;
		mView = v;
		setDuration(500);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) { 

		// Linear interpolation; for example, from 100 to 300 at time 0.25 gives 200*0.25+100 =
		// 150.
		float height =
				(mToHeight - mFromHeight) * interpolatedTime + mFromHeight; 
		ViewGroup.LayoutParams p = mView.getLayoutParams(); 
		// The cast truncates toward zero, and requestLayout is needed because changing the params
		// alone does not re-measure the view.
		p.height = (int) height;
		mView.requestLayout();
	}
}
