/*
 * A RadioGroup that only passes its context and XML attributes on to the platform class.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class ActionBarRadioGroup extends RadioGroup {

	public ActionBarRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
