/*
 * Shows one property record in three switchable panes: an info pane filled from an XML feed, a
 * detail pane shown in a WebView, and a paged floor plan list. onCreate reads the estid, bid and
 * selecttype extras and starts InitTask, whose background downloadXML fills dDetail, dItemlbl and
 * dItemval before onPostExecute copies them into the info views. Checking a segment button sets
 * selectType, and reloadActivity then swaps pane visibility, loading the detail page or the floor
 * plans the first time each is shown. Floor plan pages go through shared staging arrays:
 * fp_downloadXML fills them, then fp_appendRecord moves them into mTnimage, mLargeimage and
 * mImgdesc and advances fp_recordStart. That pair runs first in Fp_InitTask and then once per page
 * in ListAdapter.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class NewPropertyDetail extends ABListActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Set in onCreate and used as the Context for device info query strings, failure dialogs and
	 * the inflater service, including from background threads.
	 */
	private Activity activity;
	/**
	 * pEstid and pBid are appended to all three feed URLs; fp_queryString is reset to empty before
	 * the first floor plan fetch and appended to every floor plan URL.
	 */
	private String pEstid, pBid, fp_queryString;
	/**
	 * Pane requested by the caller, defaulting to 1; it stays 0 when the intent has no extras, and
	 * then onCreate checks no button.
	 */
	private int pSelectType;
	private WebView myWebView;
	
	SegmentedRadioGroup segmentType;
	
	InitTask initTask;
	
	/**
	 * Length of dDetail; the kName_ constants below index both dDetail and the first four entries
	 * of the names array in downloadXML.
	 */
	final int detailFieldCount = 4;
	/**
	 * No branch writes this slot, so dDetail[kName_Estid] always ends up as "".
	 */
	final int kName_Estid = 0;
	final int kName_Name = 1;
	final int kName_Thumbnail = 2;
	final int kName_Bldgname = 3;
	
	/**
	 * Number of label/value pairs; it matches itemlbl1..15, itemval1list..15 and the layout ids
	 * textItemlbl1..15, textItemval1..15 and tablerowItem1..15.
	 */
	final int itemFieldCount = 15;
	
	/**
	 * Page size for each floor plan request; getPendingView compares fp_lastCount with it to
	 * decide whether to show a loading row.
	 */
	final int fp_recordCount = 20;
	
	/**
	 * Single-slot results of downloadXML; null until a parse completes, then every slot is
	 * non-null.
	 */
	private String[] dDetail, dItemlbl, dItemval;
	/**
	 * Staging arrays for one floor plan page, sized to the number of result elements;
	 * fp_appendRecord empties them.
	 */
	private String[] dTnimage, dLargeimage, dImgdesc;

	/**
	 * One downloader serves both the info thumbnail and every floor plan row.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Number of item elements in the last info download; 0 shows the no-record view.
	 */
	int lastCount = 0;
	/**
	 * Current pane: 1 info, 2 detail, 3 floor plan; read by reloadActivity and onKeyDown.
	 */
	private int selectType;
	/**
	 * One-shot flags so that switching back to a pane does not fetch it again.
	 */
	boolean isLoadDetail = false;
	boolean isLoadFloorplan = false;
	
	/**
	 * Set on Fp_InitTask's background thread before the adapter exists, and used by
	 * ListAdapter.getView to inflate rows.
	 */
	private static LayoutInflater fp_inflater;
	private Fp_InitTask fp_initTask;
	/**
	 * Parallel lists of all loaded floor plan rows; a list position is the index into all three.
	 */
	ArrayList<String> mTnimage = new ArrayList<String>();
	ArrayList<String> mLargeimage = new ArrayList<String>();
	ArrayList<String> mImgdesc = new ArrayList<String>();
	/**
	 * Offset for the next floor plan request, advanced only by fp_appendRecord.
	 */
	int fp_recordStart = 0;
	/**
	 * Rows returned by the latest floor plan fetch; set to 0 whenever a fetch fails.
	 */
	int fp_lastCount = 0;
	
	public static class ViewHolder {
		ImageView imageThumbnail;
		TextView textImgdesc;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newpropertydetail);

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		// Get Bundle
		Bundle b = getIntent().getExtras();
		if (b != null) {
			pEstid = b.getString("estid");
			pBid = b.getString("bid");
			// 1 = info, 2 = detail, 3 = floorplan
			pSelectType = b.getInt("selecttype", 1);
		}
		
		// Segment Type RadioGroup
		segmentType = (SegmentedRadioGroup) findViewById(R.id.segmentType);
		// Registered before the setChecked calls at the end of onCreate, so those calls reach
		// onCheckedChanged and load the chosen pane.
		segmentType.setOnCheckedChangeListener(this);
		
		activity = this;
		selectType = pSelectType;
		
		// The info feed is fetched whatever the initial pane is.
		initTask = new InitTask();
		initTask.execute(this);
		
		myWebView = (WebView) findViewById(R.id.layoutDetailWebview);
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		
		// File URLs and file access are turned off for the WebView, which only loads the remote
		// detail page.
		myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		myWebView.getSettings().setAllowFileAccess(false);
		
		// Passing true also drops cached disk files, so each visit fetches the detail page fresh.
		myWebView.clearCache(true);

		// Scales a 320-unit-wide page to the screen; a 640 display width gives 640 / 320 * 100 =
		// 200 percent.
		float x = Utils.getDisplayWidth(activity) / 320 * 100.0F;
		myWebView.setInitialScale((int)x);
		
		myWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// The spinner is hidden and the WebView shown only once loading reports 100.
				if (progress == 100) {
					findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
					myWebView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){             
				// Links open inside this WebView, which builds the history that canGoBack uses for
				// back navigation.
				view.loadUrl(url);
				return true;
			}

		});
		
		// Checking a button fires onCheckedChanged, which sets selectType and calls reloadActivity
		// to show and load that pane.
		if (selectType == 2)
		{
			((RadioButton)findViewById(R.id.btnDetail)).setChecked(true);
		} else if (selectType == 3)
		{
			((RadioButton)findViewById(R.id.btnFloorplan)).setChecked(true);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("First Hand Detail Screen");
		showBanner("firsttrandetail");
	}
	
	/**
	 * Shows only the pane matching selectType; for 2 and 3 it also starts that pane's one-time
	 * load, guarded by isLoadDetail and isLoadFloorplan.
	 */
	public void reloadActivity() {
		if (selectType == 1)
		{
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutFloorplan).setVisibility(View.GONE);
			findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
		} else if (selectType == 2)
		{
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutFloorplan).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			if (!isLoadDetail) {
				isLoadDetail = true;
				// The detail page URL carries the agent directory resource, device info, estid and
				// bid.
				String url = "https://feeds.estates.example/" + this.getResources().getString(R.string.app_agent_dir)
						+ "/rss/firsttran_detail.php?" + Utils.getDeviceInfoUrl(activity) + "&estid=" + this.pEstid + "&bid=" + this.pBid;
				Log.d("debug", "==== " + url);
				myWebView.loadUrl(url);
			}
			myWebView.clearFocus();
		} else if (selectType == 3) {
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutFloorplan).setVisibility(View.VISIBLE);
			if (!isLoadFloorplan) {
				isLoadFloorplan = true;
				// An AsyncTask instance can execute only once, so a new one is built; the flag
				// above makes this happen once per activity.
				fp_initTask = new Fp_InitTask();
				fp_initTask.execute(this);
			}
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key walks WebView history only while the detail pane is shown; in other panes
    	// it gets the default handling.
    	if (selectType == 2 && event.getAction()==KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
            	if(myWebView.canGoBack()) myWebView.goBack();
                else finish(); 
            	return true;
            }
            }
            
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public void btnBackOnClick(View v) {
    	// The top bar back button checks WebView history in every pane, and finishes through
    	// onBackPressed when there is none.
    	if (myWebView.canGoBack()) myWebView.goBack();
    	else onBackPressed();
    }
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentType) {
			if (checkedId == R.id.btnInfo)
				selectType = 1;
			else if (checkedId == R.id.btnDetail)
				selectType = 2;
			else if (checkedId == R.id.btnFloorplan)
				selectType = 3;
			reloadActivity();
		}
	}
	
	@Override
	public void onDestroy() {
		// The list adapter is detached before the activity is torn down.
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Runs on InitTask's background thread and returns true only when fetching and parsing finish
	 * without an exception; each call replaces the three result arrays.
	 */
	public boolean downloadXML()
	{
        boolean b = false;
		// Reset first, so a failed download leaves 0.
		lastCount = 0;

        try {
        	URL url = new URL("https://feeds.estates.example/" + this.getResources().getString(R.string.app_agent_dir)
        			+ "/rss/firsttran_info.php?" + Utils.getDeviceInfoUrl(activity) + "&estid=" + this.pEstid + "&bid=" + this.pBid);
            Log.d("debug", "==== " + url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document doc = Utils.parseXML(db, url);
			doc.getDocumentElement().normalize();

			// Every item element is scanned into the same single slots, so when several items
			// exist the last value of each tag wins; lastCount still counts them all.
			NodeList entries = doc.getElementsByTagName("item");
			int length = entries.getLength();
			lastCount = length;

			dDetail = new String[detailFieldCount];
			dItemlbl = new String[itemFieldCount];
			dItemval = new String[itemFieldCount];

			// The position k in names picks the target: 0-3 go to dDetail, 4-18 to dItemlbl[k-4],
			// 19-33 to dItemval[k-19]; for example itemlbl3 is k=6 to dItemlbl[2], and
			// itemval3list is k=21 to dItemval[2], built from its itemval3 children.
			String names[] = { "estid", "name", "thumbnail", "bldgname", "itemlbl1",
			"itemlbl2", "itemlbl3", "itemlbl4", "itemlbl5", "itemlbl6", "itemlbl7",
			"itemlbl8", "itemlbl9", "itemlbl10", "itemlbl11", "itemlbl12",
			"itemlbl13", "itemlbl14", "itemlbl15", "itemval1list", "itemval2list",
			"itemval3list", "itemval4list", "itemval5list", "itemval6list",
			"itemval7list", "itemval8list", "itemval9list", "itemval10list",
			"itemval11list", "itemval12list", "itemval13list", "itemval14list",
			"itemval15list" };

			for (int i = 0; i < length; i++) {
				Node thisItem = entries.item(i);
				NodeList items = thisItem.getChildNodes();

				for (int j = 0; j < items.getLength(); j++) {
					Node thisNode = items.item(j);
					// Tags are matched without regard to case.
					String t = thisNode.getNodeName();

					for (int k = 0; k < names.length; k++)
						if (t.equalsIgnoreCase(names[k]))
						{
				            // The first child is the element's text node; an element with no text
				            // has no child, so the call fails and the catch below returns false
				            // for the whole download.
				            if (k == kName_Name) dDetail[kName_Name] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == kName_Thumbnail) dDetail[kName_Thumbnail] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == kName_Bldgname) dDetail[kName_Bldgname] = thisNode.getFirstChild().getNodeValue().trim();

				            else if (k == 4) dItemlbl[0] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 5) dItemlbl[1] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 6) dItemlbl[2] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 7) dItemlbl[3] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 8) dItemlbl[4] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 9) dItemlbl[5] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 10) dItemlbl[6] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 11) dItemlbl[7] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 12) dItemlbl[8] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 13) dItemlbl[9] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 14) dItemlbl[10] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 15) dItemlbl[11] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 16) dItemlbl[12] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 17) dItemlbl[13] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 18) dItemlbl[14] = thisNode.getFirstChild().getNodeValue().trim();

				            else if (k == 19) dItemval[0] = getItemString("itemval1", doc, thisNode);
				            else if (k == 20) dItemval[1] = getItemString("itemval2", doc, thisNode);
				            else if (k == 21) dItemval[2] = getItemString("itemval3", doc, thisNode);
				            else if (k == 22) dItemval[3] = getItemString("itemval4", doc, thisNode);
				            else if (k == 23) dItemval[4] = getItemString("itemval5", doc, thisNode);
				            else if (k == 24) dItemval[5] = getItemString("itemval6", doc, thisNode);
				            else if (k == 25) dItemval[6] = getItemString("itemval7", doc, thisNode);
				            else if (k == 26) dItemval[7] = getItemString("itemval8", doc, thisNode);
				            else if (k == 27) dItemval[8] = getItemString("itemval9", doc, thisNode);
				            else if (k == 28) dItemval[9] = getItemString("itemval10", doc, thisNode);
				            else if (k == 29) dItemval[10] = getItemString("itemval11", doc, thisNode);
				            else if (k == 30) dItemval[11] = getItemString("itemval12", doc, thisNode);
				            else if (k == 31) dItemval[12] = getItemString("itemval13", doc, thisNode);
				            else if (k == 32) dItemval[13] = getItemString("itemval14", doc, thisNode);
				            else if (k == 33) dItemval[14] = getItemString("itemval15", doc, thisNode);

							// Stops comparing once a name has matched.
							break;
						}
					
				}
			}

			// Unfilled slots become "", so the length checks in onPostExecute never see null after
			// a successful parse.
			for (int i = 0; i < detailFieldCount; i++)
				if (dDetail[i] == null) dDetail[i] = "";

			for (int i = 0; i < itemFieldCount; i++) {
				if (dItemlbl[i] == null) dItemlbl[i] = "";
				if (dItemval[i] == null) dItemval[i] = "";
			}

			b = true;

        } catch (Exception e) {
			// On any exception b stays false, and InitTask reports XMLERROR.
			System.out.println("XML Pasing Excpetion = " + e);
		}

        return b;
	}

	/**
	 * Joins the trimmed text of every direct child named itemName, without regard to case, with
	 * newlines between them; children A and B give "A\nB", and no match gives "".
	 */
	public String getItemString(String itemName, Document doc, Node thisItem)
	{
		NodeList items = thisItem.getChildNodes();
		String s = "";
		int n = 0;
		for (int i = 0; i < items.getLength(); i++)
		{
            Node thisNode = items.item(i);
            String t = thisNode.getNodeName();
            if (t.equalsIgnoreCase(itemName))
			{
            	// The newline goes only between entries, never before the first.
            	if (n > 0) s += "\n";
                s += thisNode.getFirstChild().getNodeValue().trim();
                n++;
			}
		}
		return s;
	}
	
	protected class InitTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
    		// Download the XML file
    		boolean b = downloadXML();
    		// The string result tells onPostExecute, on the UI thread, which path to take.
    		if (!b) return "XMLERROR";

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
        @Override
        protected void onPostExecute(String result) {
              super.onPostExecute(result);
              
              // The UI code below reads dDetail and dItemval, which a failed download leaves null
              // or partly filled, so a failure shows the dialog over the no-record view instead.
              if (result.equalsIgnoreCase("XMLERROR"))
  			  {
  				  Dialogs.connectionFailed(activity);
  				  findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
  				  findViewById(R.id.layoutInfoNoRecord).setVisibility(View.VISIBLE);
  				  return;
  			  }
              
              TextView v = (TextView) findViewById(R.id.textTopBarTitle);
              // The title bar shows the building name.
              v.setText(dDetail[kName_Bldgname]);

              setDetailTextView(R.id.textName, dDetail[kName_Name], "--");

              // Set Image
              if (dDetail[kName_Thumbnail].length() > 0) {
            	  ImageView imageView = (ImageView) findViewById(R.id.imageThumbnail);
            	  imageDownloader.download(dDetail[kName_Thumbnail], imageView);
              }

              // Set Columns
              String packageName = getPackageName();
              // Rows are found by name at run time: i=0 looks up textItemlbl1, textItemval1 and
              // tablerowItem1, so the layout must define all 15 of each.
              for (int i = 0; i < itemFieldCount; i++)
              {
                  // Only rows with a non-empty value are filled and made visible; the others keep
                  // their layout visibility.
                  if (dItemval[i].length() > 0) {
                      String s = "textItemlbl" + String.valueOf(i + 1);
                      int resID = getResources().getIdentifier(s, "id", packageName);
                      setLabelTextView(resID, dItemlbl[i], "--");

                      s = "textItemval" + String.valueOf(i + 1);
                      resID = getResources().getIdentifier(s, "id", packageName);
                      setDetailTextViewMultiLine(resID, dItemval[i], "--");

                      s = "tablerowItem" + String.valueOf(i + 1);
                      resID = getResources().getIdentifier(s, "id", packageName);
                      findViewById(resID).setVisibility(View.VISIBLE);
                  }

              }
              
              findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);

              // A parse with no item elements shows the no-record view instead of the main info
              // layout.
              if (lastCount == 0) {
            	  findViewById(R.id.layoutInfoNoRecord).setVisibility(View.VISIBLE);
              } else {
            	  findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
              }

        }
	}

	/**
	 * Shows nullText when text is empty, then fits the size using the original text to a 180 px
	 * width.
	 */
	public void setHeaderTextView(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
		Utils.adjustTextSizeToFitPx(v, 180.0F, text);
	}

	/**
	 * Shows nullText for empty text, then adjusts the view to a 208 px width so that multi-line
	 * values wrap.
	 */
	public void setDetailTextViewMultiLine(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
		Utils.adjustTextWidth(v, 208.0F);
	}

	/**
	 * Same as the multi-line setter but with a 168 px width.
	 */
	public void setDetailTextViewMultiLineNo(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
		Utils.adjustTextWidth(v, 168.0F);
	}

	/**
	 * Shows nullText for empty text, then fits the size using the original text to 238 px.
	 */
	public void setDetailTextView(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
		Utils.adjustTextSizeToFitPx(v, 238.0F, text);
	}

	/**
	 * Shows nullText for empty text, then fits the size using the original text to 280 px.
	 */
	public void setDetailTextViewFull(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
	    Utils.adjustTextSizeToFitPx(v, 280.0F, text);
	}

	/**
	 * Label version: shows nullText for empty text and fits the original text to 90 px.
	 */
	public void setLabelTextView(int resID, String text, String nullText)
	{
	    TextView v = (TextView) findViewById(resID);
	    if (text.length() == 0) {
	        v.setText(nullText);
	    } else {
	        v.setText(text);
	    }
		Utils.adjustTextSizeToFitPx(v, 90.0F, text);
	}

	
	// Methods for ListView
	class ListAdapter extends EndlessAdapter {
		/**
		 * The wrapped ArrayAdapter holds only row indexes; getView takes the shown content from
		 * mImgdesc and mTnimage at that position.
		 */
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(NewPropertyDetail.this, 
					R.layout.newpropertydetailfpitem, R.id.textImgdesc, list));
		}

		/**
		 * Extra row that EndlessAdapter shows at the end while the next page loads; the item
		 * content is hidden, and the loading indicator appears only when the last fetch returned a
		 * full page of fp_recordCount rows.
		 */
		@Override
		protected View getPendingView(ViewGroup parent) {
	        LayoutInflater inflater = getLayoutInflater();
	        View view = inflater.inflate(R.layout.newpropertydetailfpitem, parent, false);
			(view.findViewById(R.id.layoutListItem)).setVisibility(View.GONE);
			if (fp_lastCount == fp_recordCount) {
				(view.findViewById(R.id.layoutLoading)).setVisibility(View.VISIBLE);
			}
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions beyond the wrapped count belong to the pending row, which the superclass
			// supplies.
			if (position < getWrappedAdapter().getCount())
			{			
				ViewHolder viewHolder;

				// When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
				// We only inflate a new View when the convertView supplied by ListView is null.
				if (convertView == null) {
					convertView = fp_inflater.inflate(R.layout.newpropertydetailfpitem, parent, false);

					// Creates a ViewHolder and store references to the two children views
					// we want to bind data to.
					viewHolder = new ViewHolder();
					
					viewHolder.imageThumbnail = (ImageView) convertView.findViewById(R.id.imageThumbnail);
					viewHolder.textImgdesc = (TextView) convertView.findViewById(R.id.textImgdesc);

					convertView.setTag(viewHolder);
				} else {
					// Get the ViewHolder back to get fast access to the TextViews.
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Bind the data efficiently with the holder.
				viewHolder.textImgdesc.setText(mImgdesc.get(position));
				
				// Set Image
				imageDownloader.download(mTnimage.get(position), viewHolder.imageThumbnail);

				// Resize Text View
				Utils.adjustTextSizeToFit(viewHolder.textImgdesc, 
						218.0F, 18, mImgdesc.get(position)); 

				return convertView;
			
			} else {
				return super.getView(position, convertView, parent);
			}
		}

		/**
		 * Runs in the background and fetches the page at fp_recordStart; returning false when the
		 * page is empty or failed stops further loading.
		 */
		@Override
		protected boolean cacheInBackground() {			
			fp_downloadXML(fp_recordStart, fp_recordCount);
			return fp_lastCount > 0;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void appendCachedData() {
			// Runs after cacheInBackground; fp_appendRecord moves the page into the lists, then
			// new indexes continue from the current count, so 20 existing rows plus 20 new ones
			// add 20 to 39.
			if (fp_lastCount > 0) {
				ArrayAdapter<Integer> a = 
					(ArrayAdapter<Integer>)getWrappedAdapter();
				fp_appendRecord();
				int count = a.getCount();
				for (int i=0; i<fp_lastCount; i++)
					a.add(count+i);
			}
		}
		
	}
	
	
	protected class Fp_InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
    		// The inflater is taken here because ListAdapter.getView depends on it and the adapter
    		// is built only in onPostExecute.
    		fp_inflater = (LayoutInflater)activity.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

    		// Must run before the first fp_downloadXML, since the query string is part of every
    		// floor plan URL.
    		fp_createQueryString();		
    		
    		boolean b = fp_downloadXML(fp_recordStart, fp_recordCount);
    		
    		if (!b) return "XMLERROR";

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
        @Override
        protected void onPostExecute(String result) {
              super.onPostExecute(result);
              
              // After the dialog, fp_lastCount is 0 because the download reset it, so the
              // no-record view follows.
              if (result.equalsIgnoreCase("XMLERROR"))
  			  {
  				  Dialogs.connectionFailed(activity);
  			  }
              
              findViewById(R.id.layoutFloorplanLoading).setVisibility(View.GONE);

              if (fp_lastCount == 0) {
            	  findViewById(R.id.layoutFloorplanNoRecord).setVisibility(
            			  View.VISIBLE);
              } else {            	  
            	  ListView list = (ListView) findViewById(android.R.id.list);
            	  list.setVisibility(View.VISIBLE);
            	  
            	  // Indexes 0..fp_lastCount-1 match list positions because this first page is
            	  // appended to still-empty lists.
            	  ArrayList<Integer> temp = new ArrayList<Integer>();          	  
            	  if (fp_lastCount > 0) {
            		  fp_appendRecord();            		  
            		  for (int i=0; i<fp_lastCount; i++) {
						temp.add(i);
					}
            	  }
            	  
            	  ListAdapter adapter = new ListAdapter(temp);
            	  setListAdapter(adapter);
            	  
            	  list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
			        	// The check skips the pending row at the end of the list.
			        	if (position < mTnimage.size()) {
			        		// The viewer gets one-element arrays holding only the tapped plan's
			        		// large image and caption, under a fixed title string.
			        		String[] photo = { mLargeimage.get(position) };
			        		String[] caption = { mImgdesc.get(position) };
			        		Intent intent = new Intent(NewPropertyDetail.this, 
			        				PhotoViewerV2.class);
			        		Bundle b = new Bundle();
			        		b.putString("title", "平面圖");
		            		b.putStringArray("photo", photo);
		            		b.putStringArray("caption", caption);
		            		intent.putExtras(b);
		            		startActivity(intent);
			        	}
					}
				});
              }
        }
	}
	
	
	public void fp_createQueryString()
	{
		fp_queryString = "";
	}
	
	/**
	 * Fetches count rows from offset start into the staging arrays sized to the number of result
	 * elements; fp_appendRecord must run before the next call, because the next call replaces
	 * those arrays.
	 */
	public boolean fp_downloadXML(int start, int count)
	{
        boolean b = false;
		// Reset first, so callers see 0 rows if the fetch fails.
		fp_lastCount = 0;

        try {
        	URL url = new URL("https://feeds.estates.example/" + this.getResources().getString(R.string.app_agent_dir)
        			+ "/rss/firsttran_floorplan.php?" + Utils.getDeviceInfoUrl(activity) + "&estid=" + this.pEstid + "&bid=" + this.pBid
        			+ fp_queryString + "&start=" + start + "&count=" + count);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parseXML(db, url);
			doc.getDocumentElement().normalize();

			NodeList entries = doc.getElementsByTagName("result");
			int length = entries.getLength();
			fp_lastCount = length;
			
			dTnimage = new String[length];
			dLargeimage = new String[length];
			dImgdesc = new String[length];

			String names[] = { "tnimage", "largeimage", "imgdesc" };

			for (int i = 0; i < length; i++) {
				Node thisItem = entries.item(i);
				NodeList items = thisItem.getChildNodes();

				for (int j = 0; j < items.getLength(); j++) {
					Node thisNode = items.item(j);
					String t = thisNode.getNodeName();

					for (int k = 0; k < names.length; k++)
						if (t.equalsIgnoreCase(names[k]))
						{
				            // Result i writes slot i; any child it lacks stays null until
				            // fp_appendRecord turns it into "".
				            if (k == 0) dTnimage[i] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 1) dLargeimage[i] = thisNode.getFirstChild().getNodeValue().trim();
				            else if (k == 2) dImgdesc[i] = thisNode.getFirstChild().getNodeValue().trim();

							break;
						}
					
				}
			}
			
			b = true;

        } catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			// Clears a count that may already have been set before a later step failed.
			fp_lastCount = 0;
		}

        return b;
	}
	
	/**
	 * Copies fp_lastCount staging entries into the three lists, with null as "", so all three
	 * lists stay the same length; when fp_lastCount is 0 the arrays are not read.
	 */
	public void fp_appendRecord() {
		for (int i=0; i<fp_lastCount; i++){
			if (dTnimage[i] != null) mTnimage.add(dTnimage[i]);
			else mTnimage.add("");

			if (dLargeimage[i] != null) mLargeimage.add(dLargeimage[i]);
			else mLargeimage.add("");

			if (dImgdesc[i] != null) mImgdesc.add(dImgdesc[i]);
			else mImgdesc.add("");

		}
		// Starting at 0 with 20 rows returned, the next request asks for start=20.
		fp_recordStart+=fp_lastCount;
		
		// Drops the page, so the staging arrays hold data only between a download and its append.
		dTnimage = null;
		dLargeimage = null;
		dImgdesc = null;
	}
}
