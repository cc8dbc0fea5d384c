/*
 * Shows a paged list of the buildings in one district, read from a remote XML feed 40 results at a
 * time, and opens the tapped building's link in a web view. onCreate reads the district code and
 * name from the intent, sets the title, and starts InitTask to fetch the first page off the main
 * thread. InitTask.onPostExecute copies that page into mName/mLink through appendRecord and
 * installs ListAdapter. Later pages come through the adapter's cacheInBackground and
 * appendCachedData pair. All of these share recordStart, lastCount and the dLink/dName page
 * buffers, so each download must be followed by exactly one appendRecord.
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

public class TrantrendsBuildingList extends ABListActivity {

    /**
     * Buffers for one page, filled by downloadXML and indexed by the position of each result
     * element. appendRecord copies them into mLink/mName and then releases them.
     */
    private String[] dLink;
    private String[] dName;

    /**
     * Links and names for every page loaded so far. A row's position in the list is its index into
     * both lists, so they grow in step.
     */
    ArrayList<String> mLink = new ArrayList<String>();
    ArrayList<String> mName = new ArrayList<String>();

    private Activity activity;

    private String searchInfoDistrictCode;
    private String searchInfoDistrictName;

    /**
     * Offset sent as the start parameter of the next request, advanced by appendRecord. For
     * example, after a full first page it is 40, so the second request asks for start=40&count=40.
     */
    int recordStart = 0;
    final int recordCount = 40;
    /**
     * Number of results in the last downloaded page, or 0 after a failure. A value equal to
     * recordCount is taken to mean more pages may follow.
     */
    int lastCount = 0;
    
    InitTask initTask;
    
    /**
     * Static, and assigned in InitTask.doInBackground. ListAdapter.getView relies on it, which
     * works because the adapter is only created in onPostExecute, after that assignment.
     */
    private static LayoutInflater inflater;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trantrendsbuildinglist);

        // Both values stay null when the intent carries no extras. The code is sent as the
        // district query parameter.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            searchInfoDistrictCode = extras.getString("districtcode");
            searchInfoDistrictName = extras.getString("districtname");
        }

        TextView textTopBarTitle = (TextView)findViewById(R.id.textTopBarTitle);
        textTopBarTitle.setText(searchInfoDistrictName);

        activity = this;
        
        // The list stays hidden until this task's onPostExecute has the first page.
        initTask = new InitTask();
        initTask.execute(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        setAnalytics("Price Trend Building List Screen");
        showBanner("trantrendsbuildinglist");
    }

    @Override
    public void onDestroy() {
        this.setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Fetches one page of results into the dLink/dName buffers. Returns true only when the
     * document was fetched and parsed; on any exception it prints the exception, leaves lastCount
     * at 0 and returns false.
     */
    public boolean downloadXML(int start, int count) {

        boolean isSuccess = false;

        // Reset first so that a failure at any step below leaves the page count at 0.
        lastCount = 0;

        try {
            URL url = new URL("https://app.listings.example/listings/rss/trantrends_building.php?os=android&district=" + searchInfoDistrictCode + "&start=" + start + "&count=" + count);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = Utils.parseXML(db, url);
            // Normalizing merges adjacent text nodes, so getFirstChild below yields the whole text
            // of a name or link element.
            doc.getDocumentElement().normalize();

            NodeList nodeList_Item = doc.getElementsByTagName("result"); 
                    
            lastCount = nodeList_Item.getLength();

            dLink = new String[lastCount];
            dName = new String[lastCount];

            // Children other than name and link are ignored. A result lacking either leaves null
            // in its slot, which appendRecord later replaces.
            for(int s = 0; s < lastCount; s++) {
                Node firstItemNode = nodeList_Item.item(s);
                NodeList children = firstItemNode.getChildNodes();
                for(int k = 0; k < children.getLength(); k++) {
                    Node thisNode = children.item(k);
                    String nodename = thisNode.getNodeName();

                    if(nodename.equalsIgnoreCase("name")) {
                    	dName[s] = thisNode.getFirstChild().getNodeValue().trim();
                    } else if(nodename.equalsIgnoreCase("link")) {
                    	dLink[s] = thisNode.getFirstChild().getNodeValue().trim();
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
     * Wraps an ArrayAdapter of row indices. At the end of the list, EndlessAdapter shows a pending
     * row, then calls cacheInBackground and appendCachedData to fetch and add the next page.
     */
    class ListAdapter extends EndlessAdapter {

        ArrayList<Integer> mlist;

        ListAdapter(ArrayList<Integer> mlist) {
            super(new ArrayAdapter(TrantrendsBuildingList.this,
                                   R.layout.trantrendsbuildinglistitem,
                                   R.id.textTitle,
                                   mlist));

            this.mlist = mlist;
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            // The pending row reuses the item layout with the item part hidden. Its loading
            // indicator appears only when the last page was full (40 results), so after a short
            // page of, say, 25 the trailing row stays blank.
            View view = getLayoutInflater().inflate(R.layout.trantrendsbuildinglistitem, parent, false);

            view.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

            if (lastCount == recordCount) {
                view.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions below the wrapped count are real rows; the one position past them is the
            // pending row, which super.getView supplies.
            if (position < getWrappedAdapter().getCount())
            {
            	TrantrendsBuildingList.ViewHolder holder = null;

            	if(convertView==null) {

            		convertView = inflater.inflate(R.layout.trantrendsbuildinglistitem, parent, false);

            		holder = new TrantrendsBuildingList.ViewHolder();
					holder.textName  = (TextView)convertView.findViewById(R.id.textName);

                    convertView.setTag(holder);
            	} else {
            		holder = (TrantrendsBuildingList.ViewHolder)convertView.getTag();
            	}


                // The text is looked up in mName by position, not from the Integer held by the
                // wrapped adapter. The two agree because both grow by lastCount on each page.
                holder.textName.setText(mName.get(position));

                // resize text font
                Utils.adjustTextWidth(holder.textName, 280);

            	return (convertView);
            }

        	return super.getView(position, convertView, parent);
        }
        
        /**
         * Returning false on an empty page or a failed download tells EndlessAdapter to stop
         * loading more.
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
                
                // Must run before the indices are added, so that mName already holds entries for
                // the new positions. For example, with 40 rows shown and 40 new results, indices
                // 40 through 79 are added.
                appendRecord();
                
                int count = a.getCount();
                for (int i=0;i<lastCount;i++) {
                    a.add(new Integer(count + i));
                }
            }
        }
        
    }

    /**
     * Copies the current page buffers into the accumulated lists, using "" for a missing link and
     * "--" for a missing name, then advances recordStart. The buffers are released at the end, so
     * this needs a fresh download before each call.
     */
    public void appendRecord() {

        for(int i=0;i<lastCount;i++) {

            if (null != dLink[i]) {mLink.add(dLink[i]);  } else { mLink.add(""); }
            if (null != dName[i]) {mName.add(dName[i]);  } else {mName.add("--"); }
        }

        recordStart += lastCount;

    	// clean it up
    	dLink = null;
    	dName = null;
    }
    
    protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
	        // Sets the shared static inflater before the adapter that uses it exists.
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
			
			// After a failure lastCount is 0, so the no-record view is also shown behind the
			// dialog.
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
	                // Copies the first page and sets recordStart to its size, so the adapter's
	                // first cacheInBackground asks for the following page.
	                appendRecord();

	                for(int j=0; j<lastCount; j++) {
	                    mlist.add(new Integer(j));
	                }
	            }

	            // mlist holds 0 through lastCount-1, one entry per row.
	            setListAdapter(new ListAdapter(mlist));                                

	            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	                    // Skips the trailing pending row, whose position equals mName.size().
	                    if(position<mName.size()) {

	                        Intent myIntent = new Intent(TrantrendsBuildingList.this, WebViewer.class);
	                        Bundle myData = new Bundle();

	                        myData.putString("title", mName.get(position));
	                        myData.putString("link", mLink.get(position));
	                        // Opens the building's link in WebViewer, titled with its name, with a
	                        // fixed page width of 700.
	                        myData.putInt("pagewidth", 700);

	                        myIntent.putExtras(myData);
	                        startActivity(myIntent);

	                    }
	                }
	            });
	        }
		}
    	
    }
   
}
