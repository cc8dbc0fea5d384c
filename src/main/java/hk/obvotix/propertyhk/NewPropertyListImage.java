/*
 * Keeps a single ImageView in a static field, set and read through two static methods, so one
 * screen can pass a thumbnail view to another.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.widget.ImageView;

public class NewPropertyListImage {

	private static ImageView imageView;
	
	public static ImageView getImageView(Context context) {		
		return imageView;
	}

	public static void setImageView(Context context, ImageView iV) {		
		imageView = iV;
	}
}
