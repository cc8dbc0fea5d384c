/*
 * Shows a paged list of estates downloaded as XML, filtered by the region picked in a segmented
 * radio group. Every region change runs an InitTask, which clears the lists, fetches the first
 * page of 20 and then shows the loading, no-record or list layout. After that, ListAdapter fetches
 * further pages when the end is reached. downloadXML fills the d* arrays and lastCount, and
 * appendRecord moves them into the m* lists, so each download must be followed by appendRecord
 * before the next one starts. Tapping a row opens NewPropertyBldgList with that row's estid and
 * name.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewPropertyList extends ABListActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Either empty or "&region=<encoded region>", appended as-is to the feed URL by downloadXML.
	 */
	private String queryString;
    private String searchInfoRegion;
    
	/**
	 * Static and assigned in doInBackground, which runs before any adapter exists, so getView can
	 * use it.
	 */
	private static LayoutInflater inflater = null;
    private Activity activity;
    private InitTask initTask;
    	
    /**
     * One page of parsed fields, index i being the i-th result. Each array has lastCount slots,
     * and a slot stays null when its tag is missing; all are set to null again by appendRecord.
     */
    private String dEstid[];
    private String dThumbnail[];
    private String dName[];
    private String dAddress[];

	/**
	 * Rows of every page loaded for the current region, kept in parallel so one index is one row.
	 * getView and the click handler read them by list position.
	 */
	ArrayList<String> mEstid = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mName = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	
	/**
	 * recordStart is the offset of the next page to request. lastCount is the size of the latest
	 * page and is 0 after a failed download.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	SegmentedRadioGroup segmentRegion;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newpropertylist);

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        searchInfoRegion = "";
    	
    	segmentRegion = (SegmentedRadioGroup) findViewById(R.id.segmentRegion);
    	segmentRegion.setOnCheckedChangeListener(this);    	

        activity = this;
        initTask = new InitTask();
        initTask.execute(this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	setAnalytics("First Hand List Screen");
    	showBanner("firsttranlist");
    }

    /**
     * Sets the region before starting the task, because createQueryString reads it in the
     * background.
     */
    private void reloadActivity(String region) {
    	searchInfoRegion = region;
    	initTask = new InitTask();
    	initTask.execute(this);
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentRegion) {
			String region = "";

			// btnAll shares the default branch, so any unknown id also means no region filter.
			switch (checkedId) {
				case R.id.btnAll:
				default:
					region = "";
					break;
				case R.id.btnH:
					region = "H";
					break;
				case R.id.btnK:
					region = "K";
					break;
				case R.id.btnN:
					region = "N";
					break;
			}
			reloadActivity(region);
		}
    }
    
    /**
     * For example, region "K" gives "&region=K" and an empty region gives "". If encoding fails
     * the string stays empty, which means no filter.
     */
    public void createQueryString() {

		queryString = "";

		if (searchInfoRegion.length() > 0) {
			try {
				String tmp = URLEncoder.encode(searchInfoRegion, "UTF-8");
				queryString += "&region=" + tmp;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
    }

    protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... arg0) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			createQueryString();

			// recordStart is 0 here because onPreExecute reset it on the UI thread first.
			boolean result = downloadXML(recordStart, recordCount);
			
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
			findViewById(R.id.layoutList).setVisibility(View.GONE);

			initTask = null;
			
			// Detaches the adapter before the lists are cleared, so no row is drawn from
			// half-cleared data.
			setListAdapter(null);

			mEstid.clear();
			mThumbnail.clear();
			mName.clear();
			mAddress.clear();

    		recordStart = 0;
    		lastCount = 0;
		}

		@Override
		protected void onProgressUpdate(Integer... arg0) {
			super.onProgressUpdate(arg0);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A failed download also leaves lastCount at 0, so the no-record layout appears behind
			// the dialog.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.layoutList).setVisibility(View.VISIBLE);

				ListView lv = (ListView) findViewById(android.R.id.list);
				setListAdapter(null);
				
		        ArrayList<Integer> list = new ArrayList<Integer>();
		        if (lastCount > 0) {

					// Copies the page into the m* lists and moves recordStart to lastCount. For
					// example, 20 results give rows 0..19 and the next fetch starts at 20.
					appendRecord();

			        // The wrapped ArrayAdapter holds only the positions 0..lastCount-1, and
			        // getView takes the real row data from the m* lists by position.
			        for (int i = 0; i < lastCount; i ++) {
			        	list.add(i);
			        }
		        }
		        ListAdapter adapter = new ListAdapter(list);

		        setListAdapter(adapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   @Override
				   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					   // A position past mEstid is the endless adapter's pending row, so the tap
					   // is ignored.
					   if (position < mEstid.size()) {
						   ViewHolder holder = (ViewHolder) view.getTag();
						   // Leaves the tapped thumbnail view in NewPropertyListImage's static
						   // field for the next screen to read.
						   NewPropertyListImage.setImageView(activity, holder.imageThumbnail);
					       Intent intent = new Intent(NewPropertyList.this, NewPropertyBldgList.class);
					       Bundle bundle = new Bundle();
					       bundle.putString("estid", mEstid.get(position));
					       bundle.putString("name", mName.get(position));
					       intent.putExtras(bundle);
					       startActivity(intent);
						}
				   }
				});
			}
		}
    }

    /**
     * Runs on a background thread from both doInBackground and cacheInBackground. It requests
     * start and count with the current queryString, then fills the d* arrays from each result
     * element's estid, thumbnail, address and name children, matched case-insensitively. Any
     * exception sets lastCount to 0 and returns false.
     */
    public boolean downloadXML(int recordStart, int recordCount) {
        boolean success = false;
		lastCount = 0; 
    	try {
             URL u = new URL("https://app.property.hk/" + getResources().getString(R.string.app_agent_dir) + "/rss/firsttran_list.php?os=android" + queryString + "&start=" + recordStart + "&count=" + recordCount);
             DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
             try {
                 // Rejects DOCTYPE declarations where the parser supports the feature; otherwise
                 // parsing goes ahead without it.
                 f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
             } catch (ParserConfigurationException e) {
                 // parser does not support this feature
             }
             DocumentBuilder b = f.newDocumentBuilder();

             Document doc = Utils.parseXML(b, u);
             doc.getDocumentElement().normalize();

             NodeList nodesResult = doc.getElementsByTagName("result");

             lastCount = nodesResult.getLength();

     		dEstid = new String[lastCount];
     		dThumbnail = new String[lastCount];
     		dName = new String[lastCount];
     		dAddress = new String[lastCount];

            for (int i = 0; i < lastCount; i++) { 

           	 Node node = nodesResult.item(i);
                 NodeList nodeListChild = node.getChildNodes();

                 // Children with other names, including whitespace text nodes, are skipped, and a
                 // missing tag leaves a null for appendRecord to replace.
                 for (int k = 0; k < nodeListChild.getLength(); k++) {

                 	 Node childNode = nodeListChild.item(k);
                 	 String childName = childNode.getNodeName();

                 	if (childName.equalsIgnoreCase("estid")) {
                 		// An element with no text has no first child, and the exception this
                 		// raises goes to the catch below, which treats the whole page as empty.
                 		dEstid[i] = childNode.getFirstChild().getNodeValue().trim();
                 	}
                 	else if (childName.equalsIgnoreCase("thumbnail")) {
                 		dThumbnail[i] = childNode.getFirstChild().getNodeValue().trim();
                	}
                 	else if (childName.equalsIgnoreCase("address")) {
                 		dAddress[i] = childNode.getFirstChild().getNodeValue().trim();
                	}
                 	else if (childName.equalsIgnoreCase("name")) {
                 		dName[i] = childNode.getFirstChild().getNodeValue().trim();
                	}
                 }
             }
             success =  true;
         }
         catch (Exception e) {
        	 System.out.println("XML Pasing Excpetion = " + e);
        	 lastCount = 0;
        	 return success;
         }
         return success;
    }
    
   
    public static class ViewHolder {
       ImageView imageThumbnail;
       TextView textName;
       TextView textAddress;
    }

    /**
     * Keeps the four m* lists the same length by adding "" for a missing estid, thumbnail or
     * address and "--" for a missing name. It must only follow a download that set lastCount and
     * the d* arrays.
     */
    public void appendRecord() {

    	for (int i = 0; i < lastCount; i ++) {
	   		 if (dEstid[i] != null) {
	   			 mEstid.add(dEstid[i]);
	   		 }
	   		 else {
	   			 mEstid.add("");
	   		 }
	   		 if (dThumbnail[i] != null) {
	   			 mThumbnail.add(dThumbnail[i]);
	   		 }
	   		 else {
	   			 mThumbnail.add("");
	   		 }
	   		 if (dAddress[i] != null) {
	   			 mAddress.add(dAddress[i]);
	   		 }
	   		 else {
	   			 mAddress.add("");
	   		 }
	   		 if (dName[i] != null) {
	   			 mName.add(dName[i]);
	   		 }
	   		 else {
	   			 mName.add("--");
	   		 }
    	}

		recordStart += lastCount;
		dEstid = null;
		dThumbnail = null;
		dAddress = null;
		dName = null;
   }
   
   /**
    * Wraps an ArrayAdapter of row positions in EndlessAdapter, which shows a pending row at the
    * end and loads more through cacheInBackground and appendCachedData.
    */
   class ListAdapter extends EndlessAdapter  {
       ListAdapter(ArrayList<Integer> list) {
           super(new ArrayAdapter<Integer>(NewPropertyList.this, R.layout.newpropertylistitem, R.id.textName, list));
       }

       @Override
       protected View getPendingView(ViewGroup parent) {
           View row = getLayoutInflater().inflate(R.layout.newpropertylistitem, parent, false);
           
           View v = row.findViewById(R.id.layoutListItem);
           v.setVisibility(View.GONE);
           
           // The spinner shows only when the last page was full, because a shorter page, such as
           // 13 of 20, means the feed has ended and the pending row stays blank.
           if (lastCount == recordCount) {
               v = row.findViewById(R.id.layoutLoading);
               v.setVisibility(View.VISIBLE);
           }

           return(row);
       }

       @Override
       public View getView(int position, View row, ViewGroup parent) {
           // The extra pending position, or a row whose data is not yet in mEstid, is left to the
           // EndlessAdapter.
           if(position < getWrappedAdapter().getCount() && mEstid.size() > position) {
               ViewHolder holder;

               if (row == null) {
                   row = inflater.inflate(R.layout.newpropertylistitem, parent, false);
                   holder = new ViewHolder();
                   holder.imageThumbnail = (ImageView)row.findViewById(R.id.imageThumbnail);
                   holder.textName = (TextView)row.findViewById(R.id.textName);
                   holder.textAddress = (TextView)row.findViewById(R.id.textAddress);
                    row.setTag(holder);
                }
                else {
                   holder = (ViewHolder) row.getTag();
                }

        		holder.textName.setText(mName.get(position));
        		holder.textAddress.setText(mAddress.get(position));
                // The thumbnail URL can be "" when the feed had no thumbnail tag.
                imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
    	        
        		Utils.adjustTextSizeToFit(holder.textName, 188, 24, mName.get(position));
        		Utils.adjustTextSizeToFit(holder.textAddress, 188, 15, mAddress.get(position));
               
               return row;
           }
           return(super.getView(position, row, parent));
       }

       @Override
       protected boolean cacheInBackground() {
           downloadXML(recordStart, recordCount);
           return lastCount > 0;
       }

       @Override
       protected void appendCachedData() {
           // A page that finishes after a region change belongs to the old list: the new list's
           // load owns lastCount and the d* arrays now, so nothing is appended.
           if (getListAdapter() == this && lastCount > 0) {

               @SuppressWarnings("unchecked")
			ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();

       		appendRecord();

               // New positions carry on from the current count, for example 20 existing plus a
               // page of 20 gives 20..39.
               int oldCount = a.getCount();
				for (int i = 0; i < lastCount; i++) {
                   a.add(oldCount + i);
               }
           }
       }
   }

    @Override
    public void onDestroy() {
        // Detaching the adapter drops the list's hold on the EndlessAdapter before the activity
        // goes.
        setListAdapter(null);
        super.onDestroy();
    }

}
