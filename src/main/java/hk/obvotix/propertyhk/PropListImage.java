/*
 * Keeps one ImageView in a static field that every caller shares, set and read through two
 * methods.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage {
	private static ImageView imageview;
	
	public static ImageView getImageView(Context c) {
	    return imageview;
	}
	
	public static void setImageView(Context c, ImageView img) {
		imageview = img;
	}
}
