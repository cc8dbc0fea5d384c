/*
 * Shows a paged list of articles or news posts fetched as XML from a remote feed and returns the
 * tapped post's link to the caller. InitTask loads the first page in the background. downloadXML
 * parses each page into the d-prefixed arrays, and appendRecord moves them into the growing
 * m-prefixed lists and advances recordStart. ListAdapter then loads further pages through
 * EndlessAdapter's cacheInBackground and appendCachedData, which repeat the same
 * download-then-append pair. lastCount, the size of the last page, is shared by all these steps
 * and decides whether rows are added, whether a loading row shows and whether paging continues.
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
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArtList extends ABListActivity {
	
	private LayoutInflater inflater = null;

	private Activity activity;
	private InitTask initTask;
	
	/**
	 * Staging for one page: index i holds the fields of the i-th result element, or null where
	 * that element lacked the field, until appendRecord copies and clears them.
	 */
	private String[] dPid;		// post id
	private String[] dAuthor_code; // author code
	private String[] dWritedate; // post date
	private String[] dTitle;	// post items title
	private String[] dLink;		// post items link
	private String[] dPhoto;	// image file
	private String[] dIntro;	// post items description
	
	/**
	 * Rows loaded so far across all pages. appendRecord adds one entry to each of the seven lists
	 * per record, so one position indexes the same post in all of them.
	 */
	ArrayList<String> mPid = new ArrayList<String>();		// post id
	ArrayList<String> mAuthor_code = new ArrayList<String>(); // author code
	ArrayList<String> mWritedate = new ArrayList<String>(); // post date
	ArrayList<String> mTitle = new ArrayList<String>();	// post items title
	ArrayList<String> mLink = new ArrayList<String>();		// post items link
	ArrayList<String> mPhoto = new ArrayList<String>();	// image file
	ArrayList<String> mIntro = new ArrayList<String>();	// post items description
	

	private String searchInfoAuthor_code;
	private String searchInfoHeader;
	/**
	 * "A" in any case selects the article analytics and banner in onStart; any other value selects
	 * the news ones.
	 */
	private String searchInfoType;

	/**
	 * Offset sent as start for the next page, advanced only by appendRecord; recordCount is the
	 * page size and lastCount the number of results in the latest download.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;
	
	/**
	 * One downloader serves every row's photo.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.artlist);
		
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	    	searchInfoHeader = extras.getString("header");
	    	searchInfoAuthor_code = extras.getString("author_code");
	    	searchInfoType = extras.getString("type");
	    }

	    ((TextView) findViewById(R.id.textTopBarTitle)).setText(searchInfoHeader);
	    
	    activity = this;

        initTask = new InitTask();
		initTask.execute(this);
	}
	
	public void onStart() {
		super.onStart();
		if( searchInfoType.equalsIgnoreCase("A") ) {
			setAnalytics("Article List Screen");
			showBanner("articlelist");
		}
		else {
			setAnalytics("News List Screen");
			showBanner("newslist");
		}
	}

    public void onDestroy() {
        setListAdapter(null);
        super.onDestroy();
    }

	/*
   	 * xml file reload
   	 */
	public boolean downloadXML(final int recordStart, final int recordCount)
	{
		boolean xmlLoaded = false;
		// Cleared first, so a failed download counts as an empty page both for the caller and for
		// appendRecord.
		lastCount = 0;
		
		try {
			// The page window comes from start and count: the first request asks from 0 for 20
			// results, and once 20 are appended the next request starts at 20.
			URL url = new URL(
					"https://app.estate-feed.example/agent/rss/article_search_phk.php?os=android" +
					"&agtcode=" + getResources().getString(R.string.app_agtcode) +
					"&author_code=" + searchInfoAuthor_code +
					"&start=" + recordStart +
					"&count=" + recordCount);
			
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = Utils.parseXML(db, url);
			doc.getDocumentElement().normalize();
			
			// Search for <result></result>
			NodeList items = doc.getElementsByTagName("result");
			// Arrays are sized to the number of result elements, so each element yields one record
			// even when some of its fields are missing.
			lastCount = items.getLength();
			
			//number of our data
			dPid = new String[lastCount];			// post id
			dAuthor_code = new String[lastCount];	// author code
			dWritedate = new String[lastCount];		// post date
			dTitle = new String[lastCount];			// post items title
			dLink = new String[lastCount];			// post items link
			dPhoto = new String[lastCount];			// image file
			dIntro = new String[lastCount];			// post items description
			
			for (int i = 0; i < items.getLength(); i++) {
				
				Node item = items.item(i);
				NodeList properties = item.getChildNodes();
					
				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					// Child nodes include whitespace text nodes, whose names match no field and
					// are skipped; field names match regardless of case.
					String name = property.getNodeName();
					
					// Each field takes the trimmed text of the element's first child. An element
					// with no child throws, and the catch below turns that into a failed, empty
					// page.
					if (name.equalsIgnoreCase("pid")) 
						dPid[i] = property.getFirstChild().getNodeValue().trim();
					
					else if (name.equalsIgnoreCase("author_code")) 
						dAuthor_code[i] = property.getFirstChild().getNodeValue().trim();
					
					else if (name.equalsIgnoreCase("writedate")) 
						dWritedate[i] = property.getFirstChild().getNodeValue().trim();
					
					else if(name.equalsIgnoreCase("title"))
						dTitle[i] = property.getFirstChild().getNodeValue().trim();
					
					else if (name.equalsIgnoreCase("link")) 
						dLink[i] = property.getFirstChild().getNodeValue().trim();
					
					else if (name.equalsIgnoreCase("photo")) 
						dPhoto[i] = property.getFirstChild().getNodeValue().trim();
					
					else if (name.equalsIgnoreCase("intro")) 
						dIntro[i] = property.getFirstChild().getNodeValue().trim();
					
				} // End for (int j=0; j<properties.getLength(); j++)

			} // End for (int i=0; i<items.getLength(); i++)
			
			xmlLoaded = true;
			
		} // End try 
		catch (Exception e) {
			// Any parse or network error leaves lastCount at 0, so partly filled arrays are never
			// appended.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e); 
		}
		
		return xmlLoaded;
	}



	/**
	 * Must follow exactly one downloadXML, since it clears the staging arrays it reads. Missing
	 * fields become "" for pid, writedate and photo and "--" for the rest, and an empty photo
	 * later makes getView show the placeholder. recordStart then moves past the page, for example
	 * from 20 to 33 after a 13-record page.
	 */
	public void appendRecord() {
		for ( int i=0; i<lastCount; i++ ) {
			
			if(dPid[i] != null) mPid.add(dPid[i]);
			else		mPid.add("");
			
			if(dAuthor_code[i] != null) mAuthor_code.add(dAuthor_code[i]);
			else		mAuthor_code.add("--");
	
			if(dWritedate[i] != null) mWritedate.add(dWritedate[i]);
			else		mWritedate.add("");
	
			if(dTitle[i] != null) mTitle.add(dTitle[i]);
			else		mTitle.add("--");
			
			if(dLink[i] != null) mLink.add(dLink[i]);
			else		mLink.add("--");
			
			if(dPhoto[i] != null) mPhoto.add(dPhoto[i]);
			else		mPhoto.add("");
			
			if(dIntro[i] != null) mIntro.add(dIntro[i]);
			else		mIntro.add("--");
		}
		recordStart += lastCount;
		
		
		dPid = null;
		dAuthor_code = null;
		dWritedate = null;
		dTitle = null;
		dLink = null;
		dPhoto = null;
		dIntro = null;	
	}
	
	
	/**
	 * Leaves without a selection: the caller gets RESULT_CANCELED and no link.
	 */
	public void btnMoreOnClick(View target) {
		// Intent data
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
	}

    


	/**
	 * Loads the first page; onPostExecute builds the list on the UI thread only after the download
	 * has finished.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
        protected String doInBackground(Context... params) {
			// The inflater is set here, before any row is built in getView.
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			boolean xmlLoaded = downloadXML(recordStart, recordCount);

			if (!xmlLoaded) return "XMLERROR"; 				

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
        	// After the failure dialog the method carries on; lastCount is 0 by then, so the
        	// no-record layout is shown.
        	if (result.equalsIgnoreCase("XMLERROR")) {
        		Dialogs.connectionFailed(activity);
        	}


    	    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
        	
    		if( lastCount == 0) {
    			findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
    		}
    		else {
    			ListView list = (ListView) findViewById(android.R.id.list);
    			list.setVisibility(View.VISIBLE);

        		// The wrapped adapter holds only row positions 0 to lastCount-1; getView reads
        		// each row's text and photo from the m-prefixed lists by position.
        		ArrayList<Integer> list1 = new ArrayList<Integer>();
        		if ( lastCount > 0 ) {
	                // appendRecord runs before the positions are added, so the lists already hold
	                // data for every position listed.
	                appendRecord();
    				for( int i=0; i<lastCount; i++ ) {
    					list1.add(i);
    				}
        		}
        		
				setListAdapter(new ListAdapter(list1));
				
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterView, View view, int idx, long id) {
						// Positions past the loaded data, such as EndlessAdapter's pending row at
						// the end, are ignored.
						if (idx < mPid.size()) {						
							// Return the selected article link to the caller
							Intent intent = new Intent();
							Bundle extras = new Bundle();
							extras.putString("link", mLink.get(idx));
							intent.putExtras(extras);
							activity.setResult(RESULT_OK, intent);
							activity.finish();
						}
					}
				});
    			
    		}
    		
        }
    }
	
	
	/**
	 * Wraps an ArrayAdapter of row positions in EndlessAdapter, which adds a pending row at the
	 * end and uses it to fetch the next page.
	 */
	class ListAdapter extends EndlessAdapter {
		
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(ArtList.this,
					R.layout.artlistitem, R.id.textTitle, list));
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.artlistitem, parent,
			    false);
			
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if( lastCount ==  recordCount )
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			
			return (row);
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
		    // Positions inside the wrapped data are built here; anything beyond, namely the
		    // pending row, goes to EndlessAdapter.
		    if (position < getWrappedAdapter().getCount()) {
		    	ViewHolder holder;
		    	
		    	// A new row is inflated and its child views are looked up once into a ViewHolder
		    	// stored as the tag; recycled rows reuse that holder.
		    	if (convertView == null) {
		    		convertView = inflater.inflate(
		    				R.layout.artlistitem, parent, false);

		    		holder = new ViewHolder();
		    		holder.textWritedate = (TextView) convertView.findViewById(R.id.textWritedate);
		    		holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
		    		holder.imagePhoto = (ImageView) convertView.findViewById(R.id.imagePhoto);
		    		holder.textIntro = (TextView) convertView.findViewById(R.id.textIntro);
		    		
		    		convertView.setTag(holder);

		    	
		    	} else {
		    		holder = (ViewHolder)convertView.getTag();
		    	}

				holder.textWritedate.setText(mWritedate.get(position));
				holder.textTitle.setText(mTitle.get(position));
				holder.textIntro.setText(mIntro.get(position));
				
				
				Utils.adjustTextWidth(holder.textTitle, 280.0F);

				// A non-empty photo URL is downloaded into the row's ImageView; an empty one,
				// appendRecord's default, shows the nophoto drawable.
				if(!mPhoto.get(position).equals("")) {
				    imageDownloader.download(mPhoto.get(position), holder.imagePhoto);
				    holder.imagePhoto.setVisibility(View.VISIBLE);
				} else {
					holder.imagePhoto.setImageResource(R.drawable.nophoto);
				}


		    	return(convertView);
		    }

		    return(super.getView(position, convertView, parent));
		}

		@Override
		protected boolean cacheInBackground() {
			
			downloadXML(recordStart, recordCount);

			return (lastCount > 0);
		}
		

		@Override
		protected void appendCachedData() {
			
			if (lastCount > 0) {

				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
				
				// appendRecord runs first, so the lists hold the data before positions that refer
				// to it are added.
				appendRecord();

				// count is read before adding, so new positions continue the sequence: with 20
				// existing rows, a page of 20 adds positions 20 to 39.
				int count = a.getCount();
				
				for( int i=0; i<lastCount; i++ ) {
					a.add(count + i);
				}

			}

		}
	}
	
	/**
	 * Child views of one list row, found once at inflation and kept as the row's tag.
	 */
	public static class ViewHolder {
		public TextView  textWritedate;
		public TextView  textTitle;
		public ImageView imagePhoto;
		public TextView  textIntro;
	}


}
