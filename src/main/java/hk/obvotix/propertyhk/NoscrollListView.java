/*
 * A ListView that measures itself to the full height of all its rows and writes that height into
 * its layout params, so it does not scroll inside a scrolling parent.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NoscrollListView extends ListView {

	public NoscrollListView(Context context) {
		super(context);
	}
	public NoscrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public NoscrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The top two bits of a MeasureSpec hold the mode, so MAX_VALUE >> 2 is the largest size
		// that fits. AT_MOST with that bound lets the list take the height of every row.
		int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		// Needs layout params to exist, which holds once the view has been added to a parent.
		params.height = getMeasuredHeight();
	}
}
