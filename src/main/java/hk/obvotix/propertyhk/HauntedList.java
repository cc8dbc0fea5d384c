/*
 * Shows a paged list of property records (ref, case date, district, address, floor, remark)
 * fetched as XML for the region, district and building passed in by the search screen. onCreate
 * reads those extras and starts InitTask, which builds the query string and downloads the first
 * page off the UI thread; onPostExecute then moves that page into the display lists and installs
 * ListAdapter. Later pages are fetched by the adapter's cacheInBackground and merged in
 * appendCachedData. downloadXML fills the per-page d* arrays and lastCount, and a page only
 * becomes visible once appendRecord copies it into the cumulative m* lists and advances
 * recordStart.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HauntedList extends ABListActivity {

	/**
	 * Set in InitTask.doInBackground and used by ListAdapter.getView; this works because the
	 * adapter is only created in onPostExecute, after that assignment.
	 */
	private static LayoutInflater inflater;
	InitTask initTask;
	private Activity activity;

	private int searchInfoRegion;
	private int searchInfoDistrict;
	private String searchInfoBuilding;
	private String queryString;

	/**
	 * One downloaded page, indexed by position within the page; filled by downloadXML and set to
	 * null again by appendRecord. A record missing a child element leaves its slot null.
	 */
	private String[] dRef;
	private String[] dCasedate;
	private String[] dDistrict;
	private String[] dAddress;
	private String[] dFloor;
	private String[] dRemark;

	/**
	 * Cumulative display data for all pages so far; the six lists grow together in appendRecord,
	 * so index n in each describes list row n.
	 */
	ArrayList<String> mCasedate = new ArrayList<String>();
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRemark = new ArrayList<String>();

	/**
	 * Offset of the next page to request; appendRecord adds each page's count, e.g. 0, then 20
	 * after a full first page.
	 */
	int recordStart = 0;
	/**
	 * Page size sent as "count"; getPendingView compares lastCount against it to decide whether
	 * more pages may follow.
	 */
	final int recordCount = 20;
	/**
	 * Number of result elements in the most recent download, 0 after a failure; read by
	 * appendRecord, the adapter and onPostExecute.
	 */
	int lastCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hauntedlist);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// -1 when absent, which createQueryString treats as no district filter.
			searchInfoRegion = extras.getInt("region", -1);
			searchInfoDistrict = extras.getInt("district", -1);
			searchInfoBuilding = extras.getString("building");
		}
		if (searchInfoBuilding == null)
			searchInfoBuilding = "";

		activity = this;
		initTask = new InitTask();
		initTask.execute(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Unlucky List Screen");
		showBanner("hauntedlist");
	}

	/**
	 * Builds the filter suffix appended to the request URL. Region 1, 2 or 3 picks a district key
	 * array indexed by the district chosen in the searcher, so those arrays must keep the order of
	 * the district_list_* labels; e.g. region 2, district 3 adds "&district=" plus element 3 of
	 * district_key_kln. Region 0 or -1 adds no district filter.
	 */
	public void createQueryString() {
		queryString = "";
		if (searchInfoRegion > 0) {
			String[] districts = null;
			switch (searchInfoRegion) {
			case 1:
				districts = this.getResources().getStringArray(
						R.array.district_key_hk);
				break;
			case 2:
				districts = this.getResources().getStringArray(
						R.array.district_key_kln);
				break;
			case 3:
				districts = this.getResources().getStringArray(
						R.array.district_key_nt);
				break;
			}
			queryString += "&district=" + districts[searchInfoDistrict];
		}

		// The building text is URL-encoded as UTF-8; an empty string adds nothing, and if encoding
		// throws the bldg parameter is left out.
		if (searchInfoBuilding.length() > 0) {
			String building;
			try {
				building = URLEncoder.encode(searchInfoBuilding, "UTF-8");
				queryString += "&bldg=" + building;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Downloads and parses one page of results into the d* arrays and returns true on success; it
	 * runs off the UI thread, from InitTask and cacheInBackground. Any exception, including a
	 * matched element with no text child, is caught and logged, giving false with lastCount 0.
	 */
	public boolean downloadXML(int recordStart, int recordCount) {
		boolean result = false;
		lastCount = 0;
		try {
			String url = "https://app.listings.example/agent/rss/haunted_search.php?agtcode="
					+ this.getResources().getString(R.string.app_agtcode)
					+ "&"
					+ Utils.getDeviceInfoUrl(activity)
					+ queryString
					+ "&start=" + recordStart + "&count=" + recordCount;
			// cid is the MD5 of the full request URL followed by the KEY_HAUNTED string resource
			// and is appended last, so any change to the parameters changes it.
			String cid = Utils.md5(url
					+ this.getResources().getString(R.string.KEY_HAUNTED));
			URL sourceUrl = new URL(url + "&cid=" + cid);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not expand entities declared by the remote document
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parseXML(db, sourceUrl);
			doc.getDocumentElement().normalize();

			// Each result element is one record; its children are matched by name ignoring case,
			// and unrecognised children are skipped.
			NodeList nodes = doc.getElementsByTagName("result");
			int nodesCount = nodes.getLength();
			// Set before parsing the children; a field lookup that throws later resets it to 0.
			lastCount = nodesCount;
			dRef = new String[nodesCount];
			dCasedate = new String[nodesCount];
			dDistrict = new String[nodesCount];
			dAddress = new String[nodesCount];
			dFloor = new String[nodesCount];
			dRemark = new String[nodesCount];

			for (int i = 0; i < nodesCount; i++) {

				Node node = nodes.item(i);
				NodeList childNodes = node.getChildNodes();
				for (int j = 0; j < childNodes.getLength(); j++) {
					Node targetNode = childNodes.item(j);
					String nodeName = targetNode.getNodeName();
					if (nodeName.equalsIgnoreCase("ref")) {
						dRef[i] = targetNode.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("casedate")) {
						dCasedate[i] = targetNode.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("district")) {
						dDistrict[i] = targetNode.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("address")) {
						dAddress[i] = targetNode.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("floor")) {
						dFloor[i] = targetNode.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("remark")) {
						dRemark[i] = targetNode.getFirstChild().getNodeValue()
								.trim();
					}
				}
			}
			result = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			lastCount = 0;
		}
		return result;
	}

	/**
	 * Moves the current page into the m* lists, using "" for a missing ref or district and "--"
	 * for other missing fields, and prefixing the floor with its label. It then advances
	 * recordStart by lastCount and drops the page arrays; with lastCount 0 it only clears them.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; i++) {
			if (dRef[i] != null) {
				mRef.add(dRef[i]);
			} else {
				mRef.add("");
			}
			if (dCasedate[i] != null) {
				mCasedate.add(dCasedate[i]);
			} else {
				mCasedate.add("--");
			}
			if (dDistrict[i] != null) {
				mDistrict.add(dDistrict[i]);
			} else {
				mDistrict.add("");
			}
			if (dAddress[i] != null) {
				mAddress.add(dAddress[i]);
			} else {
				mAddress.add("--");
			}
			if (dFloor[i] != null) {
				mFloor.add("層數: " + dFloor[i]);
			} else {
				mFloor.add("層數: --");
			}
			if (dRemark[i] != null) {
				mRemark.add(dRemark[i]);
			} else {
				mRemark.add("--");
			}
		}
		recordStart += lastCount;
		dRef = null;
		dCasedate = null;
		dDistrict = null;
		dAddress = null;
		dFloor = null;
		dRemark = null;
	}

	/**
	 * Endless list whose wrapped ArrayAdapter holds only row indices; getView reads the real data
	 * from the m* lists by position.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(HauntedList.this,
					R.layout.hauntedlistitem, R.id.textAddress, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.hauntedlistitem,
					parent, false);

			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

			// The loading indicator shows only when the last page was full (20 records); after a
			// short page, e.g. 7, the pending row stays blank.
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(
						View.VISIBLE);
			}

			return (row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Positions below the wrapped count are data rows; the position after them is the
			// adapter's pending row.
			if (position < this.getWrappedAdapter().getCount()) {

				ViewHolder vh;
				if (view == null) {
					view = HauntedList.inflater.inflate(
							R.layout.hauntedlistitem, parent, false);
					vh = new ViewHolder();
					vh.textCasedate = (TextView) view
							.findViewById(R.id.textCasedate);
					vh.textAddress = (TextView) view
							.findViewById(R.id.textAddress);
					vh.textFloor = (TextView) view.findViewById(R.id.textFloor);
					vh.textRemark = (TextView) view
							.findViewById(R.id.textRemark);
					float density = activity.getResources()
							.getDisplayMetrics().density;
					float width = Utils.getDisplayWidth(activity);
					// Remark width is the display width less 140 density-independent pixels, set
					// once when a row is inflated and kept when it is recycled.
					width = width - 140 * density;
					vh.textRemark.setWidth((int) width);

					view.setTag(vh);
				} else {
					vh = (ViewHolder) view.getTag();
				}
				vh.textCasedate.setText(mCasedate.get(position));
				vh.textAddress.setText(mDistrict.get(position) + " "
						+ mAddress.get(position));
				vh.textFloor.setText(mFloor.get(position));
				vh.textRemark.setText(mRemark.get(position));

				Utils.adjustTextSizeToFit(vh.textAddress, 180f, 18, mDistrict
						.get(position) + " " + mAddress.get(position));
				Utils.adjustTextSizeToFit(vh.textFloor, 100f, 15,
						mFloor.get(position));

			} else {
				return super.getView(position, view, parent);
			}
			return (view);
		}

		/**
		 * Fetches the next page starting at recordStart; true means that page held at least one
		 * record.
		 */
		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			return (lastCount > 0 ? true : false);
		}

		@Override
		protected void appendCachedData() {
			// appendRecord runs before the indices are added so the m* lists already cover every
			// new position, e.g. base 20 plus 7 new indices 20 to 26.
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> wrapped = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				int baseCount = wrapped.getCount();
				for (int i = 0; i < lastCount; i++) {
					wrapped.add(baseCount + i);
				}
			}
		}

	}

	/**
	 * Loads the first page in the background, then builds the list on the UI thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		protected String doInBackground(Context... params) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			createQueryString();

			boolean result = downloadXML(recordStart, recordCount);
			if (!result) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A failed download shows the connection dialog and then the no-record view, since
			// lastCount is 0.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);

				// Indices 0 to lastCount-1 match the m* positions because the m* lists are empty
				// before this first appendRecord.
				ArrayList<Integer> mylist = new ArrayList<Integer>();
				if (lastCount > 0) {
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						mylist.add(Integer.valueOf(i));
					}
				}
				setListAdapter(new ListAdapter(mylist));

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long l) {
						// Skips the trailing pending row, whose position equals mRef.size().
						if (position < mRef.size()) {

							// Open the detail screen for the selected record
							Intent myIntent = new Intent(HauntedList.this,
									HauntedDetail.class);
							Bundle extras = new Bundle();
							extras.putString("ref", mRef.get(position));
							myIntent.putExtras(extras);
							startActivity(myIntent);
						}
					}
				});
			}
		}
	}

	/**
	 * Holds the four text views of an inflated row in its tag so recycled rows skip the lookups.
	 */
	public static class ViewHolder {
		TextView textCasedate;
		TextView textAddress;
		TextView textFloor;
		TextView textRemark;
	}

}
