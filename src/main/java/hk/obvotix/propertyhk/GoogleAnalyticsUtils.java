/*
 * Scans the global_tracker XML resource and returns false when the text of its string element
 * named ga_trackingId contains REPLACE_ME, or when reading the resource throws; otherwise it
 * returns true.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

public class GoogleAnalyticsUtils {

	public boolean checkConfiguration(Activity activity) {    
	    Resources resources = activity.getResources();
	    XmlResourceParser xpp = resources.getXml(R.xml.global_tracker);
	    boolean inTrackingIdTag = false;
	    
	    try {
	      while (xpp.getEventType() != XmlResourceParser.END_DOCUMENT) {
	        if (xpp.getEventType() == XmlResourceParser.START_TAG) {
	          String tagName = xpp.getName();
	          String name = xpp.getAttributeValue(null, "name");
	          // Each start tag resets the flag, so only text events after the ga_trackingId start
	          // tag and before the next start tag are checked.
	          inTrackingIdTag = "string".equals(tagName) && "ga_trackingId".equals(name);
	        }
	        if (xpp.getEventType() == XmlResourceParser.TEXT && inTrackingIdTag && xpp.getText().contains("REPLACE_ME"))
	          return false;
	        xpp.next();
	      }
	    } catch (Exception e) {
	      Log.d("analytics error",  "checkConfiguration", e);
	      return false;
	    }
	    return true;
	  }

}
