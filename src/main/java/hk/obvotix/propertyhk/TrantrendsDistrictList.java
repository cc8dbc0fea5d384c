/*
 * Shows a paged list of the districts in one region, read from a remote XML feed 40 results at a
 * time. Tapping a district opens TrantrendsBuildingList with that district's code and name.
 * onCreate reads the region and header from the intent and starts InitTask to fetch the first page
 * off the main thread. onPostExecute then copies it into mCode/mName through appendRecord and
 * installs ListAdapter, whose cacheInBackground and appendCachedData fetch and append later pages.
 * recordStart, lastCount and the dCode/dName buffers are shared by both paths, so each download is
 * paired with one appendRecord.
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

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TrantrendsDistrictList extends ABListActivity {

    private String searchInfoRegion;
    private String searchInfoHeader;

    /**
     * One page's codes and names, indexed by result position. They live only until appendRecord
     * copies them.
     */
    private String[] dCode;
    private String[] dName;

    /**
     * Codes and names of all loaded districts, in list order. A row's position indexes both, and
     * the code is what the building list needs.
     */
    ArrayList<String> mCode = new ArrayList<String>();
    ArrayList<String> mName = new ArrayList<String>();
    
    private Activity activity;

    /**
     * Next start offset for the feed: 0, then 40 after one full page, and so on. Only appendRecord
     * moves it.
     */
    int recordStart = 0;
    final int recordCount = 40;
    /**
     * Size of the last page; 0 means empty or failed. It equals recordCount when the feed may have
     * more.
     */
    int lastCount = 0;
    
    InitTask initTask;

    /**
     * Filled in by InitTask's background step, which finishes before the adapter that reads it is
     * created.
     */
    private static LayoutInflater inflater = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trantrendsdistrictlist);

        // With no extras, region and header stay null. The region goes into the request as the
        // region parameter.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            searchInfoRegion = extras.getString("region");
            searchInfoHeader = extras.getString("header");
        }

        TextView textTopBarTitle = (TextView)findViewById(R.id.textTopBarTitle);
        textTopBarTitle.setText(searchInfoHeader);


        activity = this;
        
        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setAnalytics("Price Trend District List Screen");
        showBanner("trantrendsdistrictlist");
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter before the activity is torn down.
        this.setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Downloads one page for the region and fills dCode/dName. Any exception is printed and yields
     * false with lastCount 0; cacheInBackground ignores the return value and checks lastCount
     * instead.
     */
    public boolean downloadXML(int start, int count) {

        boolean isSuccess = false;

        // Cleared before the request so any failure leaves it at 0.
        lastCount = 0;

        try {
            URL url = new URL("https://app.listings.example/listings/rss/trantrends_district.php?os=android&region=" + searchInfoRegion + "&start=" + start + "&count=" + count);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = Utils.parseXML(db, url);
            // Normalizing joins split text nodes, so each code and name is read whole from its
            // first child.
            doc.getDocumentElement().normalize();

            NodeList nodeList_Item = doc.getElementsByTagName("result"); 
                    
            lastCount = nodeList_Item.getLength();

            dCode = new String[lastCount];
            dName = new String[lastCount];

            // Only code and name children are read. A missing one stays null here and becomes ""
            // or "--" in appendRecord.
            for(int s = 0; s < lastCount; s++) {
                Node firstItemNode = nodeList_Item.item(s);
                NodeList children = firstItemNode.getChildNodes();
                for(int k = 0; k < children.getLength(); k++) {
                    Node thisNode = children.item(k);
                    String nodename = thisNode.getNodeName();

                    if(nodename.equalsIgnoreCase("code")) {
                    	dCode[s] = thisNode.getFirstChild().getNodeValue().trim();
                    } else if(nodename.equalsIgnoreCase("name")) {
                    	dName[s] = thisNode.getFirstChild().getNodeValue().trim();
                    }
                }
            }

            isSuccess = true;

        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
            lastCount = 0;
        }

        return isSuccess;
    }

    public static class ViewHolder {
        public TextView textName;
    }

    /**
     * An endless list over an ArrayAdapter of row indices. When the end is reached, EndlessAdapter
     * shows a pending row and loads the next page through cacheInBackground and appendCachedData.
     */
    class ListAdapter extends EndlessAdapter {
        
        ListAdapter(ArrayList<Integer> mlist) {
            super(new ArrayAdapter(TrantrendsDistrictList.this,
                                   R.layout.trantrendsdistrictlistitem,
                                   R.id.textTitle,
                                   mlist));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // A blank row built from the item layout, with the loading indicator shown only after
            // a full page of 40. After a shorter page nothing more is expected.
            View view = getLayoutInflater().inflate(R.layout.trantrendsdistrictlistitem, parent, false);

            view.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

            if (lastCount == recordCount) {
                view.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Any position at or past the wrapped count is the pending row, left to super.getView.
            if (position < getWrappedAdapter().getCount())
            {
            	TrantrendsDistrictList.ViewHolder holder = null;

            	if(convertView==null) {
            		convertView = inflater.inflate(R.layout.trantrendsdistrictlistitem, parent, false);

            		holder = new TrantrendsDistrictList.ViewHolder();
					holder.textName  = (TextView)convertView.findViewById(R.id.textName);

                    convertView.setTag(holder);
            	} else {
            		holder = (TrantrendsDistrictList.ViewHolder)convertView.getTag();
            	}

                // The name comes from mName at the same position. This holds because mName and the
                // wrapped adapter gain lastCount entries together.
                holder.textName.setText(mName.get(position));

                // resize text font
                Utils.adjustTextWidth(holder.textName, 280);

            	return (convertView);
            }

        	return super.getView(position, convertView, parent);
        }
        
        /**
         * A false return, on an empty page or a failed request, ends further loading.
         */
        @Override
        protected boolean cacheInBackground() {

            downloadXML(recordStart, recordCount);

            if (lastCount > 0) {
                return true;
            } else {
                return false;
            }

        }

        @Override
        protected void appendCachedData() {
            if(lastCount>0) {
                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
                
                // Runs first so that mName and mCode cover the new rows before their indices
                // appear. For example, with 80 rows and a page of 12, indices 80 through 91 are
                // added.
                appendRecord();
                
                int count = a.getCount();
                for (int i=0;i<lastCount;i++) {
                    a.add(new Integer(count + i));
                }
            }
        }
        
    }

    /**
     * Moves the page buffers into mCode/mName, filling gaps with "" and "--", then advances
     * recordStart by the page size. It releases the buffers, so each call needs a new download
     * before it.
     */
    public void appendRecord() {

        for(int i=0;i<lastCount;i++) {

            if (null != dCode[i]) {mCode.add(dCode[i]);  } else { mCode.add(""); }
            if (null != dName[i]) {mName.add(dName[i]);  } else {mName.add("--"); }
        }

        recordStart += lastCount;

    	// clean it up
    	dCode = null;
    	dName = null;
    }
    
    protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			
	        // The inflater must be set here, before onPostExecute creates the adapter.
	        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        boolean downloadXMLResult = downloadXML(recordStart, recordCount);
	        
	        if(!downloadXMLResult) {
	        	return "XMLERROR";
	        } else {
	        	return "COMPLETE";
	        }

		}
		
        protected void onPreExecute() {
            super.onPreExecute();

        }
		
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
     
        protected void onCancelled() {
            super.onCancelled();
        }        

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// On failure the dialog appears and, since lastCount is 0, the no-record view is shown
			// as well.
			if(result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListView listview = (ListView)findViewById(android.R.id.list);
				listview.setVisibility(View.VISIBLE);

				// populate list
				ArrayList<Integer> mlist = new ArrayList<Integer>();

				if(lastCount>0) {
					// Stores the first page and sets recordStart to its size, so the next load
					// requests the page after it.
					appendRecord();

					for(int j=0; j<lastCount; j++) {
						mlist.add(new Integer(j));
					}
				}

				// The wrapped list starts as 0 through lastCount-1, matching the stored rows.
				setListAdapter(new ListAdapter(mlist));                                

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// Positions at or past mCode.size() belong to the pending row and are
						// ignored.
						if(position<mCode.size()) {

							// Passes the code and name under the keys TrantrendsBuildingList reads
							// in onCreate.
							Intent myIntent = new Intent(TrantrendsDistrictList.this, TrantrendsBuildingList.class);
							Bundle myData = new Bundle();

							myData.putString("districtcode", mCode.get(position));
							myData.putString("districtname", mName.get(position));

							myIntent.putExtras(myData);
							startActivity(myIntent);
						}
					}
				});
			}
		}
    	
    }
    
}
