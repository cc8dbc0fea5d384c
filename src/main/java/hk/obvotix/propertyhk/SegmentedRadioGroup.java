/*
 * Radio group with only the two-argument constructor, which is what inflating it from layout XML
 * needs.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
