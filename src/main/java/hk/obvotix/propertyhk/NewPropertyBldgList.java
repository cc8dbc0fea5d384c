/*
 * onCreate reads the extras, copies the estate thumbnail and starts InitTask. The task downloads
 * and parses the building XML into dBid and dName off the UI thread. Its onPostExecute copies
 * those arrays into mBid and mName through appendRecord, then builds an adapter whose items are
 * row indexes into those lists. Row buttons carry that index in their tags back to btnBldgOnClick.
 * lastCount, set by downloadXML, decides whether the no-record view or the list is shown.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lists the buildings of one first-hand estate ("estid", titled "name"). Each row opens
 * NewPropertyDetail for that building on the info, detail or floor plan tab.
 */
public class NewPropertyBldgList extends ABListActivity {

	/**
	 * The inflater is set inside the background task before the adapter exists, so getView always
	 * finds it non-null.
	 */
	private static LayoutInflater inflater = null;
	private Activity activity;
	private InitTask initTask;

	private String pEstid, pName;

	private String dBid[];
	private String dName[];

	ArrayList<String> mBid = new ArrayList<String>();
	ArrayList<String> mName = new ArrayList<String>();

	/**
	 * The number of result elements from the last download, reset to 0 on failure.
	 */
	int lastCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newpropertybldglist);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			pEstid = b.getString("estid");
			pName = b.getString("name");
		}

		((TextView) findViewById(R.id.textTopBarTitle)).setText(pName);

		// The estate's thumbnail, kept by NewPropertyList when the row was tapped
		ImageView v = NewPropertyListImage.getImageView(this);
		if (v != null && v.getDrawable() != null) {
			Drawable d = v.getDrawable();
			// newDrawable gives a separate Drawable sharing the same state, so one Drawable object
			// is not attached to two views.
			if (d.getConstantState() != null) d = d.getConstantState().newDrawable();
			((ImageView) findViewById(R.id.imageThumbnail)).setImageDrawable(d);
		}

		activity = this;
		initTask = new InitTask();
		// The Context argument goes unused; doInBackground reads the activity field instead.
		initTask.execute(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("First Hand Building List Screen");
		showBanner("firsttranlist");
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... arg0) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			boolean result = downloadXML();

			// A failed download returns "XMLERROR", which only adds the connection dialog, since
			// lastCount is already 0.
			if (result == false) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutNoRecord).setVisibility(View.GONE);
			// The list stays hidden until results arrive, and the no-record view until the
			// download is known to be empty.
			findViewById(android.R.id.list).setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			// Both a failed download and an empty result land here.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			}
			else {
				ListView lv = (ListView) findViewById(android.R.id.list);
				lv.setVisibility(View.VISIBLE);

				// This must run before the index list below, which is sized from mBid.
				appendRecord();

				// Items are just 0 to n-1; each row's name is read from mName by its position.
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < mBid.size(); i ++) {
					list.add(i);
				}
				setListAdapter(new ListAdapter(list));
			}
		}
	}

	public boolean downloadXML() {
		boolean success = false;
		lastCount = 0;
		try {
			// pEstid is appended to the query as given, after the device info parameters.
			URL u = new URL("https://app.property.hk/" + getResources().getString(R.string.app_agent_dir) + "/rss/firsttran_bldglist.php?" + Utils.getDeviceInfoUrl(activity) + "&estid=" + pEstid);
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			try {
				// Where the parser supports the feature, documents with a DOCTYPE are rejected;
				// otherwise parsing goes on without it.
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			DocumentBuilder db = f.newDocumentBuilder();

			Document doc = db.parse(new InputSource(u.openStream()));
			// normalize merges adjacent text nodes, so getFirstChild below returns the whole text
			// of a field.
			doc.getDocumentElement().normalize();

			NodeList nodesResult = doc.getElementsByTagName("result");

			// lastCount is set before the arrays are filled, so a failure part-way through relies
			// on the catch to put it back to 0.
			lastCount = nodesResult.getLength();

			dBid = new String[lastCount];
			dName = new String[lastCount];

			for (int i = 0; i < lastCount; i++) {
				Node node = nodesResult.item(i);
				NodeList nodeListChild = node.getChildNodes();

				for (int k = 0; k < nodeListChild.getLength(); k++) {
					Node childNode = nodeListChild.item(k);
					String childName = childNode.getNodeName();

					// Tag names are matched ignoring case. A result with no bid or name child
					// leaves null, which appendRecord fills in. An element with no text has no
					// first child, so the exception ends the whole parse in the catch.
					if (childName.equalsIgnoreCase("bid")) {
						dBid[i] = childNode.getFirstChild().getNodeValue().trim();
					}
					else if (childName.equalsIgnoreCase("name")) {
						dName[i] = childNode.getFirstChild().getNodeValue().trim();
					}
				}
			}
			success = true;
		}
		catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			lastCount = 0;
		}
		return success;
	}

	public void appendRecord() {
		for (int i = 0; i < lastCount; i ++) {
			// A missing bid becomes "" and a missing name becomes "--", so the two lists keep the
			// same length.
			if (dBid[i] != null) mBid.add(dBid[i]);
			else mBid.add("");

			if (dName[i] != null) mName.add(dName[i]);
			else mName.add("--");
		}
		// The arrays are dropped once copied, so appendRecord must run only once per download.
		dBid = null;
		dName = null;
	}

	/**
	 * The three row buttons carry the row index as their tag. Info opens tab 1, detail tab 2 and
	 * floor plans tab 3 of NewPropertyDetail.
	 */
	public void btnBldgOnClick(View view) {
		Object tag = view.getTag();
		if (tag == null) return;
		// The tag is the Integer position set in getView.
		int index = (Integer) tag;

		// For example, a floor plan tap gives 3, a detail tap gives 2, and any other tagged view
		// gives 1.
		int selectType = 1;
		if (view.getId() == R.id.btnBldgDetail) selectType = 2;
		else if (view.getId() == R.id.btnBldgFloorplan) selectType = 3;

		Intent intent = new Intent(NewPropertyBldgList.this, NewPropertyDetail.class);
		Bundle bundle = new Bundle();
		bundle.putString("estid", pEstid);
		bundle.putString("bid", mBid.get(index));
		bundle.putInt("selecttype", selectType);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public static class ViewHolder {
		TextView textName;
		Button btnBldgInfo;
		Button btnBldgDetail;
		Button btnBldgFloorplan;
	}

	class ListAdapter extends ArrayAdapter<Integer> {
		ListAdapter(ArrayList<Integer> list) {
			super(NewPropertyBldgList.this, R.layout.newpropertybldglistitem, R.id.textName, list);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row keeps its holder, but the tags are set again below so its buttons
			// point at the new position.
			if (row == null) {
				row = inflater.inflate(R.layout.newpropertybldglistitem, parent, false);
				holder = new ViewHolder();
				holder.textName = (TextView) row.findViewById(R.id.textName);
				holder.btnBldgInfo = (Button) row.findViewById(R.id.btnBldgInfo);
				holder.btnBldgDetail = (Button) row.findViewById(R.id.btnBldgDetail);
				holder.btnBldgFloorplan = (Button) row.findViewById(R.id.btnBldgFloorplan);
				row.setTag(holder);
			}
			else {
				holder = (ViewHolder) row.getTag();
			}

			holder.textName.setText(mName.get(position));
			holder.btnBldgInfo.setTag(position);
			holder.btnBldgDetail.setTag(position);
			holder.btnBldgFloorplan.setTag(position);

			return row;
		}
	}

	@Override
	public void onDestroy() {
		// The adapter is cleared before the activity is torn down.
		setListAdapter(null);
		super.onDestroy();
	}
}
