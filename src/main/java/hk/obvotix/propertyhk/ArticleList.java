/*
 * Shows a scrolling list of property blog posts or news items, fetched from a server as XML pages
 * of ten records and grown as the user scrolls. onCreate reads the "type" extra and starts
 * InitTask, which builds the query string and calls downloadXML for the first page. onPostExecute
 * then calls appendRecord to move that page into the growing lists and installs ListAdapter. The
 * adapter's cacheInBackground and appendCachedData repeat the downloadXML then appendRecord pair
 * for each later page. Both paths share lastCount, recordStart, the per-page d-arrays and the
 * accumulated m-lists, so a download must always come before its append.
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
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ArticleList extends ABListActivity {
    private Activity activity;
    private String searchInfoType;
    private String queryString;

	/**
	 * Per-page scratch arrays, one slot per <result> element, allocated by downloadXML with
	 * lastCount entries. A slot stays null when its element is absent. appendRecord copies them
	 * into the m-lists and then nulls them.
	 */
	private String[] dAuthor_code;
	private String[] dThumbnail;
	private String[] dHeader;
	private String[] dPid;
	private String[] dTitle;
	private String[] dContent;
	private String[] dLink;
	
	/**
	 * Three parallel groups (1, 2, 3) hold up to three message previews per record. Group n is
	 * displayed only when msgcount is at least n.
	 */
	private String[] dMsgno1;
	private String[] dMsgdate1;
	private String[] dMsgname1;
	private String[] dMsgcontent1;
	private String[] dMsglink1;
	
	private String[] dMsgno2;
	private String[] dMsgdate2;
	private String[] dMsgname2;
	private String[] dMsgcontent2;
	private String[] dMsglink2;

	private String[] dMsgno3;
	private String[] dMsgdate3;
	private String[] dMsgname3;
	private String[] dMsgcontent3;
	private String[] dMsglink3;
	
	/**
	 * Message count kept as raw text; getView parses it with Integer.parseInt, treating "" as
	 * zero.
	 */
	private String[] dMsgcount;
	
	/**
	 * Accumulated rows across all pages. Every list gets exactly one entry per record (never null,
	 * "" when missing), so index i in any list is list row i. They always have equal sizes.
	 */
	ArrayList<String> mAuthor_code = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mHeader = new ArrayList<String>();
	ArrayList<String> mPid = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mContent = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();

	ArrayList<String> mMsgno1 = new ArrayList<String>();
	ArrayList<String> mMsgdate1 = new ArrayList<String>();
	ArrayList<String> mMsgname1 = new ArrayList<String>();
	ArrayList<String> mMsgcontent1 = new ArrayList<String>();
	ArrayList<String> mMsglink1 = new ArrayList<String>();
	
	ArrayList<String> mMsgno2 = new ArrayList<String>();
	ArrayList<String> mMsgdate2 = new ArrayList<String>();
	ArrayList<String> mMsgname2 = new ArrayList<String>();
	ArrayList<String> mMsgcontent2 = new ArrayList<String>();
	ArrayList<String> mMsglink2 = new ArrayList<String>();
	
	ArrayList<String> mMsgno3 = new ArrayList<String>();
	ArrayList<String> mMsgdate3 = new ArrayList<String>();
	ArrayList<String> mMsgname3 = new ArrayList<String>();
	ArrayList<String> mMsgcontent3 = new ArrayList<String>();
	ArrayList<String> mMsglink3 = new ArrayList<String>();
	
	ArrayList<String> mMsgcount = new ArrayList<String>();
    
    /**
     * Offset sent as "start" in the next request; appendRecord advances it by each page's size,
     * e.g. 0, then 10 after a full first page.
     */
    int recordStart = 0;
	/**
	 * Page size sent as "count"; getPendingView also compares lastCount to it to decide whether
	 * more data is likely.
	 */
	final int recordCount = 10;
	/**
	 * Number of records in the most recent download. It is 0 after an empty page or any failure,
	 * and it drives the no-record view, the end of paging and the loading indicator.
	 */
	int lastCount = 0;
    /**
     * Assigned in InitTask.doInBackground and used by getView to inflate rows.
     */
    private LayoutInflater inflater = null;
    
    /**
     * Loads row thumbnails from their URLs into the ImageViews.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.articlelist);
        
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
        //Bundle
        Bundle extras = getIntent().getExtras(); 
        // Without extras the type is the empty string, which falls into the news branches below
        // and sends "&type=" with no value.
        if(extras !=null) {
        	searchInfoType = extras.getString("type");
        } else {
        	searchInfoType = "";
        }
        
        // title
        String pageTitle = "";
        // Only "A" (any case) selects the blog title; every other type, including empty, is
        // treated as news.
        if (searchInfoType.equalsIgnoreCase("A")) {
        	pageTitle = "地產博客";
        } else {
        	pageTitle = "地產新聞";
        }
		((TextView)findViewById(R.id.textTopBarTitle)).setText(pageTitle);
        
        // Must be set before the task starts, since doInBackground and downloadXML read this
        // field.
        activity = this;
        
        // load data
        initTask = new InitTask();
		initTask.execute(this);
    }
    
    public void onStart() {
		super.onStart();
		
		// The same "A" test picks the analytics screen name and the banner id, matching the title
		// chosen in onCreate.
		if (searchInfoType.equalsIgnoreCase("A")) {
			setAnalytics("Article Screen");
			
			// Ads
			showBanner("articlelist");
		} else {
			setAnalytics("News Screen");
			
			// Ads
			showBanner("newslist");
		}
	}
    
    /**
     * Loads the first page off the UI thread; onPostExecute then builds the list on the UI thread.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... context) 
		{
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// queryString has to be built before downloadXML concatenates it into the URL; if it
			// were still null, Java string concatenation would insert the text "null".
			createQueryString();
			
			// First page: start is recordStart (0 at this point), count 10.
			boolean flag = downloadXML(recordStart, recordCount);
			if (flag == false) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected void onProgressUpdate(Integer ...values) {
			super.onProgressUpdate(values);
		}
		
		protected void onCancelled() {
        	super.onCancelled();
        }
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// A failed download shows the dialog but does not return: lastCount is 0 after any
			// failure, so the no-record layout is shown as well.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}
			
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			// An empty or failed first page shows the no-record view and never creates the
			// adapter, so no further pages are requested.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
		    	ListView listView = (ListView)findViewById(android.R.id.list);
		    	listView.setVisibility(View.VISIBLE);
		    	
		        ArrayList<Integer> list = new ArrayList<Integer>();
		        if (lastCount>0) {
		        	// appendRecord must run before the adapter is built, because getView reads the
		        	// m-lists. The adapter items are just positions 0..lastCount-1, e.g. 0..9 for
		        	// a full page.
		        	appendRecord();
		    		for (int i=0;i<lastCount;i++)
		    			list.add(i);
		    	}
		        setListAdapter(new ListAdapter(list));
		        
		        // Listen item selection
		        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
		            	// Positions at or past mPid.size() belong to the adapter's extra pending
		            	// row, which has no record behind it, so clicks there are ignored.
		            	if (arg2 < mPid.size()) {
		            		// Link to article content
		                	Intent intent = new Intent(ArticleList.this, ArticleWebViewer.class);
		                    Bundle bundle = new Bundle();
		                	bundle.putString("title", mHeader.get(arg2));
		                	bundle.putString("link", mLink.get(arg2));
		                	bundle.putString("author_code", mAuthor_code.get(arg2));
		                	bundle.putString("type", searchInfoType);
		                	bundle.putInt("pagewidth", 570);
		                	
		                	// Ads
		        			if(searchInfoType.equalsIgnoreCase("A")) {
		        				 bundle.putString("adBannerID", "articlecontent");
		        			} else {
		        				bundle.putString("adBannerID", "newscontent");
		        			}
		                	
		                    intent.putExtras(bundle);
		                    startActivity(intent);
		            	}
		            }
		        });
			}
		}
    }
    
    /**
     * Opens the first message preview of a row. The view's tag is the row position that getView
     * stores on the preview text views. An untagged view or an empty msglink1 (absent elements are
     * stored as "") does nothing. Otherwise msgno1 is passed as "anchor" with the row's header,
     * link and author code.
     */
    public void btnArticleMsg1OnClick(View view) {
		Object objMore = view.getTag();
		if (objMore != null) {
			int index = (Integer)objMore;
			if (mMsglink1.get(index).length() > 0) {
				// Link to article content
            	Intent intent = new Intent(ArticleList.this, ArticleWebViewer.class);
                Bundle bundle = new Bundle();
            	bundle.putString("title", mHeader.get(index));
            	bundle.putString("link", mMsglink1.get(index));
            	bundle.putString("anchor", mMsgno1.get(index));
            	bundle.putString("author_code", mAuthor_code.get(index));
            	bundle.putString("type", searchInfoType);
            	bundle.putInt("pagewidth", 570);
            	
            	// Ads
    			if(searchInfoType.equalsIgnoreCase("A")) {
    				 bundle.putString("adBannerID", "articlecontent");
    			} else {
    				bundle.putString("adBannerID", "newscontent");
    			}
            	
                intent.putExtras(bundle);
                startActivity(intent);
			}
		}
	}
    
    /**
     * Same as btnArticleMsg1OnClick, for the second preview's link and number.
     */
    public void btnArticleMsg2OnClick(View view) {
		Object objMore = view.getTag();
		if (objMore != null) {
			int index = (Integer)objMore;
			if (mMsglink2.get(index).length() > 0) {
				// Link to article content
            	Intent intent = new Intent(ArticleList.this, ArticleWebViewer.class);
                Bundle bundle = new Bundle();
            	bundle.putString("title", mHeader.get(index));
            	bundle.putString("link", mMsglink2.get(index));
            	bundle.putString("anchor", mMsgno2.get(index));
            	bundle.putString("author_code", mAuthor_code.get(index));
            	bundle.putString("type", searchInfoType);
            	bundle.putInt("pagewidth", 570);
            	
            	// Ads
    			if(searchInfoType.equalsIgnoreCase("A")) {
    				 bundle.putString("adBannerID", "articlecontent");
    			} else {
    				bundle.putString("adBannerID", "newscontent");
    			}
            	
                intent.putExtras(bundle);
                startActivity(intent);
			}
		}
	}
    
    /**
     * Same as btnArticleMsg1OnClick, for the third preview's link and number.
     */
    public void btnArticleMsg3OnClick(View view) {
		Object objMore = view.getTag();
		if (objMore != null) {
			int index = (Integer)objMore;
			if (mMsglink3.get(index).length() > 0) {
				// Link to article content
            	Intent intent = new Intent(ArticleList.this, ArticleWebViewer.class);
                Bundle bundle = new Bundle();
            	bundle.putString("title", mHeader.get(index));
            	bundle.putString("link", mMsglink3.get(index));
            	bundle.putString("anchor", mMsgno3.get(index));
            	bundle.putString("author_code", mAuthor_code.get(index));
            	bundle.putString("type", searchInfoType);
            	bundle.putInt("pagewidth", 570);
            	
            	// Ads
    			if(searchInfoType.equalsIgnoreCase("A")) {
    				 bundle.putString("adBannerID", "articlecontent");
    			} else {
    				bundle.putString("adBannerID", "newscontent");
    			}
            	
                intent.putExtras(bundle);
                startActivity(intent);
			}
		}
	}
    
    public void createQueryString() {
    	// For example, type "A" gives "&type=A", which downloadXML appends after the device info.
    	queryString = "&type=" + searchInfoType;
    }
    
    public void onDestroy() {
    	// Detaches the adapter before the activity is torn down.
    	setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Fetches one page and fills the d-arrays. It returns true only when parsing finished, and any
     * exception leaves lastCount at 0 and returns false. For example, start=10 and count=10
     * requests the second page.
     */
    public boolean downloadXML(int start, int count) {
    	boolean flag = false;
    	// Reset first so that a failure before the count is known still reports zero records.
    	lastCount = 0;
    	try {
			URL url = new URL("https://app.listings.example/app/rss/article_intro_v2.php?os=android&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + start + "&count=" + count);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The feature is not supported by every parser; if it is rejected, parsing simply
			// continues without it.
			try {
				// Reject DOCTYPE declarations so no external entities are resolved
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parseXML(db, url);
			// Merges adjacent text nodes so that getFirstChild below returns each element's whole
			// text.
			doc.getDocumentElement().normalize();
			
			NodeList nodeList = doc.getElementsByTagName("result");
			// The page size is the number of <result> elements, and every scratch array is sized
			// to match.
			lastCount = nodeList.getLength();
			dAuthor_code = new String[lastCount];
			dThumbnail = new String[lastCount];
			dHeader = new String[lastCount];
			dPid = new String[lastCount];
			dTitle = new String[lastCount];
			dContent = new String[lastCount];
			dLink = new String[lastCount];
			dMsgno1 = new String[lastCount];
			dMsgdate1 = new String[lastCount];
			dMsgname1 = new String[lastCount];
			dMsgcontent1 = new String[lastCount];
			dMsglink1 = new String[lastCount];
			dMsgno2 = new String[lastCount];
			dMsgdate2 = new String[lastCount];
			dMsgname2 = new String[lastCount];
			dMsgcontent2 = new String[lastCount];
			dMsglink2 = new String[lastCount];
			dMsgno3 = new String[lastCount];
			dMsgdate3 = new String[lastCount];
			dMsgname3 = new String[lastCount];
			dMsgcontent3 = new String[lastCount];
			dMsglink3 = new String[lastCount];
			dMsgcount = new String[lastCount];
			
			// Child elements of each result are matched by name, ignoring case. Unknown names are
			// skipped, and a repeated name keeps its last value. An element with no text child
			// makes getFirstChild return null; the resulting exception is caught below and the
			// whole page counts as empty.
			for (int i = 0; i < nodeList.getLength(); i++) {
				NodeList cNodeList = nodeList.item(i).getChildNodes();
				for (int x = 0; x < cNodeList.getLength(); x++) {
					Node node = cNodeList.item(x);
					String strNodeName = node.getNodeName();
					if (strNodeName.equalsIgnoreCase("pid")) {
						dPid[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("thumbnail")) {
						dThumbnail[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("header")) {
						dHeader[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("title")) {
						dTitle[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("content")) {
						dContent[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("link")) {
						dLink[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("author_code")) {
						dAuthor_code[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgno1")) {
						dMsgno1[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgname1")) {
						dMsgname1[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgcontent1")) {
						dMsgcontent1[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgdate1")) {
						dMsgdate1[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msglink1")) {
						dMsglink1[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgno2")) {
						dMsgno2[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgname2")) {
						dMsgname2[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgcontent2")) {
						dMsgcontent2[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgdate2")) {
						dMsgdate2[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msglink2")) {
						dMsglink2[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgno3")) {
						dMsgno3[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgname3")) {
						dMsgname3[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgcontent3")) {
						dMsgcontent3[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgdate3")) {
						dMsgdate3[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msglink3")) {
						dMsglink3[i] = node.getFirstChild().getNodeValue().trim();
					} else if (strNodeName.equalsIgnoreCase("msgcount")) {
						dMsgcount[i] = node.getFirstChild().getNodeValue().trim();
					}
				}
			}
			// Reached only after every result has been read.
			flag = true;
		} catch (Exception e) {
			// Discards the partially filled page, so callers see no records.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}
    	
		return flag;
    }
    
    /**
     * Appends the current page to the m-lists, replacing each missing value with "". This keeps
     * every list the same length as the adapter's position count. It relies on the d-arrays from
     * the latest downloadXML, so it must run exactly once after each download that returned
     * records.
     */
    public void appendRecord() {
    	for (int i=0; i<lastCount; i++) {
    		if (dPid[i] != null) {
    			mPid.add(dPid[i]);
    		} else {
    			mPid.add("");
    		}
    		
    		if (dThumbnail[i] != null) {
    			mThumbnail.add(dThumbnail[i]);
    		} else {
    			mThumbnail.add("");
    		}
    		
    		if (dHeader[i] != null) {
    			mHeader.add(dHeader[i]);
    		} else {
    			mHeader.add("");
    		}
    		
    		if (dTitle[i] != null) {
    			mTitle.add(dTitle[i]);
    		} else {
    			mTitle.add("");
    		}
    		
    		if (dLink[i] != null) {
    			mLink.add(dLink[i]);
    		} else {
    			mLink.add("");
    		}
    		
    		if (dContent[i] != null) {
    			mContent.add(dContent[i]);
    		} else {
    			mContent.add("");
    		}
    		
    		if (dAuthor_code[i] != null) {
    			mAuthor_code.add(dAuthor_code[i]);
    		} else {
    			mAuthor_code.add("");
    		}
    		
    		if (dMsgno1[i] != null) {
    			mMsgno1.add(dMsgno1[i]);
    		} else {
    			mMsgno1.add("");
    		}
    		
    		if (dMsgdate1[i] != null) {
    			mMsgdate1.add(dMsgdate1[i]);
    		} else {
    			mMsgdate1.add("");
    		}
    		
    		if (dMsgname1[i] != null) {
    			mMsgname1.add(dMsgname1[i]);
    		} else {
    			mMsgname1.add("");
    		}
    		
    		if (dMsgcontent1[i] != null) {
    			mMsgcontent1.add(dMsgcontent1[i]);
    		} else {
    			mMsgcontent1.add("");
    		}
    		
    		if (dMsglink1[i] != null) {
    			mMsglink1.add(dMsglink1[i]);
    		} else {
    			mMsglink1.add("");
    		}
    		
    		if (dMsgno2[i] != null) {
    			mMsgno2.add(dMsgno2[i]);
    		} else {
    			mMsgno2.add("");
    		}
    		
    		if (dMsgdate2[i] != null) {
    			mMsgdate2.add(dMsgdate2[i]);
    		} else {
    			mMsgdate2.add("");
    		}
    		
    		if (dMsgname2[i] != null) {
    			mMsgname2.add(dMsgname2[i]);
    		} else {
    			mMsgname2.add("");
    		}
    		
    		if (dMsgcontent2[i] != null) {
    			mMsgcontent2.add(dMsgcontent2[i]);
    		} else {
    			mMsgcontent2.add("");
    		}
    		
    		if (dMsglink2[i] != null) {
    			mMsglink2.add(dMsglink2[i]);
    		} else {
    			mMsglink2.add("");
    		}
    		
    		if (dMsgno3[i] != null) {
    			mMsgno3.add(dMsgno3[i]);
    		} else {
    			mMsgno3.add("");
    		}
    		
    		if (dMsgdate3[i] != null) {
    			mMsgdate3.add(dMsgdate3[i]);
    		} else {
    			mMsgdate3.add("");
    		}
    		
    		if (dMsgname3[i] != null) {
    			mMsgname3.add(dMsgname3[i]);
    		} else {
    			mMsgname3.add("");
    		}
    		
    		if (dMsgcontent3[i] != null) {
    			mMsgcontent3.add(dMsgcontent3[i]);
    		} else {
    			mMsgcontent3.add("");
    		}
    		
    		if (dMsglink3[i] != null) {
    			mMsglink3.add(dMsglink3[i]);
    		} else {
    			mMsglink3.add("");
    		}
    		
    		if (dMsgcount[i] != null) {
    			mMsgcount.add(dMsgcount[i]);
    		} else {
    			mMsgcount.add("");
    		}
    	}
    	// For example, pages of 10, 10 and 7 records move recordStart 0 → 10 → 20 → 27.
    	recordStart += lastCount;
    	
    	// Drops the page arrays; the next downloadXML allocates fresh ones.
    	dPid = null;
    	dThumbnail = null;
		dHeader = null;
		dTitle = null;
		dLink = null;
		dContent = null;
		dAuthor_code = null;
		dMsgno1 = null;
		dMsgdate1 = null;
		dMsgname1 = null;
		dMsgcontent1 = null;
		dMsglink1 = null;
		dMsgno2 = null;
		dMsgdate2 = null;
		dMsgname2 = null;
		dMsgcontent2 = null;
		dMsglink2 = null;
		dMsgno3 = null;
		dMsgdate3 = null;
		dMsgname3 = null;
		dMsgcontent3 = null;
		dMsglink3 = null;
		dMsgcount = null;
    }
    
    /**
     * Wraps an ArrayAdapter whose items are row positions. Rows below the wrapped count are drawn
     * from the m-lists; any other position is passed to the base class.
     */
    class ListAdapter extends EndlessAdapter {
    	ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(ArticleList.this, R.layout.articlelistitem, R.id.textHeader, list));
		}
    	
    	/**
    	 * Builds the trailing placeholder row with the item content hidden. The spinner appears
    	 * only if the last page was full (lastCount 10); a short page such as 7 records leaves a
    	 * blank row, since no more data is expected.
    	 */
    	protected View getPendingView(ViewGroup parent) {
    		View row = getLayoutInflater().inflate(R.layout.articlelistitem, parent, false);
    		row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
    		if (lastCount == recordCount)
    			row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
    		
    		return(row);
    	}
    	
    	public View getView(int position, View cView, ViewGroup parent) {
			// A position at or beyond the wrapped count is the base class's extra row.
			if (position < getWrappedAdapter().getCount()) {
				View view = cView;
				ViewHolder holder;
				// New rows cache their child views in a ViewHolder stored as the view's tag;
				// recycled rows reuse that holder instead of searching the layout again.
				if (view == null) {
					// inflater is the field set in InitTask.doInBackground. That runs
					// before any adapter exists, so it is set by the time rows are built.
					view = inflater.inflate(R.layout.articlelistitem, parent, false);
					holder = new ViewHolder();
					holder.imageThumbnail = (ImageView)view.findViewById(R.id.imageThumbnail);
					holder.textHeader = (TextView)view.findViewById(R.id.textHeader);
					holder.textTitle = (TextView)view.findViewById(R.id.textTitle);
					holder.textContent = (TextView)view.findViewById(R.id.textContent);
					holder.textMore = (TextView)view.findViewById(R.id.textMore);
					holder.viewMsg = view.findViewById(R.id.layoutMsg);
					holder.viewMsg1 = view.findViewById(R.id.layoutMsg1);
					holder.textMsgdate1 = (TextView)view.findViewById(R.id.textMsgdate1);
					holder.textMsgname1 = (TextView)view.findViewById(R.id.textMsgname1);
					holder.textMsgcontent1 = (TextView)view.findViewById(R.id.textMsgcontent1);
					holder.viewMsg2 = view.findViewById(R.id.layoutMsg2);
					holder.textMsgdate2 = (TextView)view.findViewById(R.id.textMsgdate2);
					holder.textMsgname2 = (TextView)view.findViewById(R.id.textMsgname2);
					holder.textMsgcontent2 = (TextView)view.findViewById(R.id.textMsgcontent2);
					holder.viewMsg3 = view.findViewById(R.id.layoutMsg3);
					holder.textMsgdate3 = (TextView)view.findViewById(R.id.textMsgdate3);
					holder.textMsgname3 = (TextView)view.findViewById(R.id.textMsgname3);
					holder.textMsgcontent3 = (TextView)view.findViewById(R.id.textMsgcontent3);
					view.setTag(holder);
				} else {
					holder = (ViewHolder)view.getTag();
				}
				
				holder.textHeader.setText(mHeader.get(position));
				holder.textTitle.setText(mTitle.get(position));
				holder.textContent.setText(mContent.get(position));
				// Tags carry the row position so click handlers can index the m-lists.
				holder.textMore.setTag(position);
				
				// An empty thumbnail URL hides the image; this must be reset on every bind because
				// rows are recycled.
				if (mThumbnail.get(position).length() == 0) {
					holder.imageThumbnail.setVisibility(View.GONE);
				} else {
					holder.imageThumbnail.setVisibility(View.VISIBLE);
					imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);  
				}
				
				int msgCount = 0;
				// "" counts as zero; text that is not a number makes parseInt throw a
				// NumberFormatException.
				if (mMsgcount.get(position).length() > 0) {
					msgCount = Integer.parseInt(mMsgcount.get(position));
				}
				
				// Zero hides the whole message block. Otherwise all three groups are filled and
				// shown by count: 2 shows groups 1 and 2 and hides 3, and 3 or more shows all
				// three.
				if (msgCount == 0) {
					holder.viewMsg.setVisibility(View.GONE);
				} else {
					holder.textMsgdate1.setText(mMsgdate1.get(position));
					holder.textMsgname1.setText(mMsgname1.get(position));
					holder.textMsgcontent1.setText(mMsgcontent1.get(position));
					holder.textMsgdate2.setText(mMsgdate2.get(position));
					holder.textMsgname2.setText(mMsgname2.get(position));
					holder.textMsgcontent2.setText(mMsgcontent2.get(position));
					holder.textMsgdate3.setText(mMsgdate3.get(position));
					holder.textMsgname3.setText(mMsgname3.get(position));
					holder.textMsgcontent3.setText(mMsgcontent3.get(position));
					
					// These positions are what btnArticleMsg1OnClick, btnArticleMsg2OnClick and
					// btnArticleMsg3OnClick read back as the row index.
					holder.textMsgdate1.setTag(position);
					holder.textMsgname1.setTag(position);
					holder.textMsgcontent1.setTag(position);
					holder.textMsgdate2.setTag(position);
					holder.textMsgname2.setTag(position);
					holder.textMsgcontent2.setTag(position);
					holder.textMsgdate3.setTag(position);
					holder.textMsgname3.setTag(position);
					holder.textMsgcontent3.setTag(position);
					
					if (msgCount >= 1) {
						holder.viewMsg1.setVisibility(View.VISIBLE);
					} else {
						holder.viewMsg1.setVisibility(View.GONE);
					}
					
					if (msgCount >= 2) {
						holder.viewMsg2.setVisibility(View.VISIBLE);
					} else {
						holder.viewMsg2.setVisibility(View.GONE);
					}
					
					if (msgCount >= 3) {
						holder.viewMsg3.setVisibility(View.VISIBLE);
					} else {
						holder.viewMsg3.setVisibility(View.GONE);
					}
					
					holder.viewMsg.setVisibility(View.VISIBLE);
				}
				
				return view;
			}
			return super.getView(position, cView, parent);
		}

		/**
		 * Downloads the next page from recordStart without appending it; recordStart only moves
		 * when appendCachedData calls appendRecord. A failure also returns false, because
		 * lastCount is 0 then.
		 */
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			
			// if there is more record or not
			return lastCount > 0;
		}
		
		/**
		 * Adds the fetched page, then appends new positions after the existing ones, e.g. count 10
		 * and lastCount 10 adds 10..19. This keeps the wrapped count equal to mPid.size().
		 */
		protected void appendCachedData() {
			if (lastCount > 0) {
				// The wrapped adapter is the ArrayAdapter<Integer> created in the constructor.
				ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				for (int i=0,count=adapter.getCount();i<lastCount;i++) {
					adapter.add(count+i);
				}
			}
		}
    }
    
    /**
     * Holds one row's child views so getView can rebind them without repeated findViewById
     * lookups.
     */
    public static class ViewHolder {		
    	ImageView imageThumbnail;
		TextView textHeader;
		TextView textTitle;
		TextView textContent;
		TextView textMore;
		View viewMsg;
		View viewMsg1;
		TextView textMsgdate1;
		TextView textMsgname1;
		TextView textMsgcontent1;
		View viewMsg2;
		TextView textMsgdate2;
		TextView textMsgname2;
		TextView textMsgcontent2;
		View viewMsg3;
		TextView textMsgdate3;
		TextView textMsgname3;
		TextView textMsgcontent3;
  	}
    
    /**
     * The task started in onCreate that loads the first page.
     */
    InitTask initTask;
}
