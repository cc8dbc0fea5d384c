/*
 * Shows transaction search results as a paged list that loads more rows as it scrolls. onCreate
 * reads the search filters from the intent and starts InitTask, which builds the query string once
 * and downloads the first page in the background. Its onPostExecute copies that page into the
 * display lists and installs ListAdapter, which fetches later pages through cacheInBackground and
 * appendCachedData. Each page goes into the d-prefixed arrays filled by downloadXML, and
 * appendRecord then moves it into the m-prefixed lists. That call must happen once per download,
 * and it grows recordStart by lastCount.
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
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranList extends ABListActivity {
	private Activity activity;

	private String queryString;
	private int searchInfoDistrict, searchInfoRegion;
	private int searchInfoArea;
	private String searchInfoBuilding;
	private int searchInfoMonth, searchInfoYear;
	private int searchInfoUsage;

	/**
	 * Scratch arrays for the page last downloaded, indexed in result order. downloadXML fills them
	 * and appendRecord sets them back to null.
	 */
	private String[] dRef, dYear, dInput, dDistrict, dAddress, dSaleable, dFloor, dBlock_no, dPrice;
	/**
	 * Parallel display lists with one entry per row across all loaded pages. A list position
	 * points to the same transaction in every list, so appendRecord must add to all nine for each
	 * record.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mYear = new ArrayList<String>();
	ArrayList<String> mInput = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mBlock_no = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	/**
	 * Static, and assigned in InitTask.doInBackground before ListAdapter is created, so getView
	 * can rely on it.
	 */
	private static LayoutInflater inflater=null;
	/**
	 * Offset of the next page to request. With recordCount at 20, pages start at 0, 20, 40 as each
	 * appendRecord adds lastCount.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of results in the last downloaded page, or 0 after a failure. appendRecord, the
	 * pending row and both adapter callbacks all read it.
	 */
	int lastCount = 0;

	InitTask initTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tranlist);

		// Missing keys default to -1. Without extras, the int filters keep their field default of
		// 0 and the building name stays null.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			searchInfoRegion = bundle.getInt("region", -1);
			searchInfoDistrict = bundle.getInt("district", -1);
			searchInfoUsage = bundle.getInt("usage", -1);
			searchInfoBuilding = bundle.getString("building");
		}

		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Transaction List Screen");
		showBanner("tranlist");
	}

	/**
	 * Builds the filter part of the request, with each filter starting with '&' so it can follow
	 * the fixed parameters. A region of 0 or less adds no district; otherwise the district index
	 * picks a key from that region's array, e.g. region 2, district 3 sends the fourth entry of
	 * new_district_key_kln. Usage 1 to 6 maps to a one-letter code, and any other value, including
	 * spinner position 0, adds nothing. The building name is URL-encoded as UTF-8 and is left out
	 * when empty.
	 */
	public void createQueryString() {
		queryString = "";

		if (searchInfoRegion > 0) {
			String[] districtKey = null;
			switch (searchInfoRegion) {
				case 1:
					districtKey = getResources().getStringArray(R.array.new_district_key_hk);
					break;
				case 2:
					districtKey = getResources().getStringArray(R.array.new_district_key_kln);
					break;
				case 3:
					districtKey = getResources().getStringArray(R.array.new_district_key_nte);
					break;
				case 4:
					districtKey = getResources().getStringArray(R.array.new_district_key_ntw);
					break;
			}

			queryString += "&district=" + districtKey[searchInfoDistrict];
		}

		if (searchInfoUsage != -1) {
			switch (searchInfoUsage) {
				case 1:
					queryString += "&usage=R";
					break;
				case 2:
					queryString += "&usage=C";
					break;
				case 3:
					queryString += "&usage=O";
					break;
				case 4:
					queryString += "&usage=I";
					break;
				case 5:
					queryString += "&usage=P";
					break;
				case 6:
					queryString += "&usage=V";
					break;
			}
		}

		if (searchInfoBuilding.length() > 0) {
			try{
			String building = URLEncoder.encode(searchInfoBuilding, "UTF-8");
			queryString += "&bldg=" + building;
			}catch(UnsupportedEncodingException e){ e.printStackTrace(); }
		}
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter before the activity is torn down.
		this.setListAdapter(null);
		super.onDestroy();
	}


	/**
	 * Fetches one page of up to count results from offset start into the scratch arrays. Any
	 * exception, whether from the network, the XML or number parsing, returns false and leaves
	 * lastCount at 0.
	 */
	public boolean downloadXML(int start, int count) {
		boolean rtn = true;
		// Reset first so that a failure part way through still reports no records.
		lastCount = 0;

		try {

			String url = "https://app.realty-data.example/agent/rss/tran_search2v.php?" + 
					"agtcode=" +
					getResources().getString(R.string.app_agtcode) + "&" +
					Utils.getDeviceInfoUrl(activity) + 
					queryString + 
					"&start=" + start + "&count=" + count;
			
			// cid is an MD5 of the complete URL followed by a key from resources. It must
			// therefore be computed after every other parameter is in place, and appended last.
			String key = url + getResources().getString(R.string.KEY_TRAN);
			String cid = Utils.md5(key);
			url += "&cid="+cid;

			URL xml = new URL(url);
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parseXML(db, xml);
			doc.getDocumentElement().normalize();

			// Each result element is one transaction. Its children are matched by name without
			// regard to case, unknown names are ignored, and a missing child leaves that array
			// slot null.
			NodeList nList = doc.getElementsByTagName("result");

			// Formats the price with thousands separators and no decimals, e.g. 12345 becomes
			// $12,345 before the suffix is added.
			DecimalFormat myFormatter = new DecimalFormat("$#,##0");

			int total = nList.getLength();
			lastCount = total;

			dRef = new String[total];
			dYear = new String[total];
			dInput = new String[total];
			dDistrict = new String[total];
			dAddress = new String[total];
			dSaleable = new String[total];
			dFloor = new String[total];
			dBlock_no = new String[total];
			dPrice = new String[total];

			
			for (int i = 0; i < total; i++) {
				Node nNode = nList.item(i);
				NodeList nodeList = nNode.getChildNodes();
				for ( int j = 0 ; j < nodeList.getLength(); j++ ){
					Node node = nodeList.item(j);
					String label = node.getNodeName();
					if ( label.equalsIgnoreCase("ref") ) {
						dRef[i] = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("year") ) {
						dYear[i]        = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("input") ) {
						dInput[i]       = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("district") ) {
						dDistrict[i]    = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("address") ) {
						dAddress[i]     = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("saleable") ) {
						// A unit suffix is appended to the area.
						dSaleable[i]    = node.getFirstChild().getNodeValue().trim() + "呎";
					} else if ( label.equalsIgnoreCase("price") ) {
						Double price    = Double.parseDouble( node.getFirstChild().getNodeValue().trim() );
						dPrice[i]       = myFormatter.format(price) + "萬";
					} else if ( label.equalsIgnoreCase("floor") ) {
						dFloor[i]       = node.getFirstChild().getNodeValue().trim();
					} else if ( label.equalsIgnoreCase("block_no") ) {
						dBlock_no[i]    = node.getFirstChild().getNodeValue().trim();
					}					
				}
			} 

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			// One failure discards the whole page, so callers see it as having no records.
			lastCount = 0;
			rtn = false;
		}

		return rtn;
	}

	

	/**
	 * Moves the last downloaded page into the display lists. Missing fields become "" or "--" so
	 * all lists stay the same length, and floor and block get label prefixes. It then advances
	 * recordStart by lastCount and drops the scratch arrays, so each call needs a fresh
	 * downloadXML before it.
	 */
	public void appendRecord() {
		for ( int i = 0 ; i < lastCount ; i++ ){
			if ( dRef[i] != null ) {
				mRef.add(dRef[i]);
			}else{
				mRef.add("");
			}
			if ( dYear[i] != null ){
				mYear.add(dYear[i]);
			}else{
				mYear.add("");
			}
			if ( dDistrict[i] != null ){
					mDistrict.add(dDistrict[i]);
			}else{
				mDistrict.add("");
			}
			if ( dAddress[i] != null ){
				mAddress.add(dAddress[i]);
			}else{
				mAddress.add("--");
			}
			if ( dSaleable[i] != null ){
				mSaleable.add(dSaleable[i]);
			}else{
				mSaleable.add("");
			}
			if ( dPrice[i] != null ){
				mPrice.add(dPrice[i]);
			}else{
				mPrice.add("--");
			}
			if ( dFloor[i]!=null ){
				mFloor.add("層數: "+dFloor[i]);
			}else{
				mFloor.add("層數: --");
			}
			if ( dBlock_no[i]!=null ){ 
				mBlock_no.add("單位: "+dBlock_no[i]);
			}else{
				mBlock_no.add("單位: --");
			}
			if ( dInput[i] != null ){
				mInput.add(dInput[i]);
			}else{
				mInput.add("--");
			}
		}

		recordStart += lastCount;

		dRef = null;
		dYear = null;
		dDistrict = null;
		dAddress = null;
		dSaleable = null;
		dPrice = null;
		dFloor = null;
		dBlock_no = null;
		dInput = null;
	}


	/**
	 * Holds a row's text views in the row's tag so recycled rows skip findViewById.
	 */
	static public class ViewHolder {
		TextView textInput;
		TextView textAddress;
		TextView textFloor;
		TextView textBlock_no;
		TextView textSaleable;
		TextView textPrice;
	}

	/**
	 * Wraps an ArrayAdapter of integers that only sets the row count; each row's text comes from
	 * the parallel lists at its position.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(TranList.this, R.layout.tranlistitem,
					R.id.textAddress, list));
		}

		/**
		 * Row shown while the next page loads. The item layout is hidden, and the loading
		 * indicator appears only when the last page was full, e.g. 20 of 20; after a shorter page
		 * the row stays blank.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.tranlistitem, parent, false);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount)
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			return(row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions inside the wrapped count are data rows, and the position just past them is
			// the pending row handled by EndlessAdapter.
			if(position < getWrappedAdapter().getCount())
			{
				View row=convertView;
				ViewHolder holder;
				if(row==null) {
					row=inflater.inflate(R.layout.tranlistitem, parent, false);
					holder=new ViewHolder();
					holder.textInput = (TextView) row.findViewById(R.id.textInput);
					holder.textAddress = (TextView) row.findViewById(R.id.textAddress);
					holder.textFloor = (TextView) row.findViewById(R.id.textFloor);
					holder.textBlock_no = (TextView) row.findViewById(R.id.textBlock_no);
					holder.textSaleable = (TextView) row.findViewById(R.id.textSaleable);
					holder.textPrice = (TextView) row.findViewById(R.id.textPrice);
					row.setTag(holder);
				} else {
					holder=(ViewHolder)row.getTag();
				}			
				
				holder.textInput.setText( mInput.get(position) );
				holder.textAddress.setText(mDistrict.get(position) + " " + mAddress.get(position) );
				holder.textFloor.setText(mFloor.get(position));
				holder.textBlock_no.setText(mBlock_no.get(position));
				holder.textSaleable.setText(mSaleable.get(position));
				holder.textPrice.setText(mPrice.get(position));

				return(row);
			}

			return(super.getView(position, convertView, parent));
		}

		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			return lastCount > 0;
		}

		@Override
		protected void appendCachedData() {
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();

				// appendRecord runs before the wrapped adapter grows, so getView never asks for a
				// position past the lists. The new integers continue from the old count, e.g. 20
				// rows plus a page of 20 add 20 through 39.
				appendRecord();
				int count = a.getCount();
				for (int i = 0; i < lastCount; i++)
					a.add(count + i);
			}
		}
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		/**
		 * Runs off the main thread: it takes the inflater, builds the query string once for all
		 * pages, and fetches the first page at recordStart 0.
		 */
		protected String doInBackground(Context... parent) {
			inflater = (LayoutInflater) activity
					.getSystemService( Context.LAYOUT_INFLATER_SERVICE);

			createQueryString();
			if (!downloadXML(recordStart, recordCount))
				return "XMLERROR";

			return "COMPLETE";
		}
		
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }
        
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }		

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On failure a connection dialog is shown. downloadXML has already set lastCount to 0,
			// so the no-record layout is shown as well.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            if (lastCount == 0) {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                ListView lv = (ListView) findViewById(android.R.id.list);
                lv.setVisibility(View.VISIBLE);

                ArrayList<Integer> l = new ArrayList<Integer>();
                if (lastCount > 0) {
                    // Moves the first page into the lists and seeds the wrapped adapter with 0 to
                    // lastCount - 1.
                    appendRecord();
                    for (int i = 0; i < lastCount; i++)
                        l.add(i);
                }

				setListAdapter(new ListAdapter(l));

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignores taps on the pending row, whose position equals the number of
                        // loaded records. ref and year identify the transaction for TranDetail.
                        if (position < mRef.size()) {
                            Intent i = new Intent(TranList.this, TranDetail.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("ref", mRef.get(position));
                            bundle.putString("year", mYear.get(position));
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }
	}
}
