/*
 * Shows one property transaction's details. onCreate reads the "ref" extra and starts InitTask,
 * whose background step downloadXML fetches a signed XML feed and fills dDetail by field index.
 * onPostExecute then writes those fields into the layout's text views, formatting area and prices,
 * and swaps the loading panel for the main or no-record panel. exportToText and shareOnClick turn
 * the same fields into a plain-text summary with a link and pass it to the system share chooser.
 * dDetail is written on the background thread and read on the UI thread, so readers expect a
 * completed download.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.text.DecimalFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranDetail extends ABActivity {

	/**
	 * Holds this activity as the context for device info and the connection-failed dialog.
	 */
	private Activity activity;
	InitTask initTask;
	/**
	 * Stays null when the launching intent carries no extras; it is concatenated into both the
	 * request URL and the share link.
	 */
	private String pRef;
	
	/**
	 * Sizes dDetail; the kName_ indices below run from 0 to 22, so a new field needs a new index
	 * and a higher count.
	 */
	final int detailFieldCount = 23;
	final int kName_Ref = 0;
	final int kName_Mem_no = 1;
	final int kName_Input = 2;
	final int kName_Nature = 3;
	final int kName_Usage = 4;
	final int kName_District = 5;
	final int kName_Building = 6;
	final int kName_Cbuilding = 7;
	final int kName_Street = 8;
	final int kName_Cstreet = 9;
	final int kName_Caddress = 10;
	final int kName_Eaddress = 11;
	final int kName_Gross = 12;
	final int kName_Saleable = 13;
	final int kName_Price = 14;
	final int kName_Unitpriceg = 15;
	final int kName_Unitprices = 16;
	final int kName_Op = 17;
	final int kName_Le = 18;
	final int kName_Ler = 19;
	final int kName_Facing = 20;
	final int kName_Layout = 21;
	final int kName_Remark = 22;

	/**
	 * Number of item elements in the last download; onPostExecute shows the no-record panel when
	 * it is 0.
	 */
	int lastCount = 0;
	/**
	 * One string per kName_ index; after a successful download no slot is null.
	 */
	private String[] dDetail;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trandetail);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
       		pRef = extras.getString("ref");
        }
        
        activity = this;
        
        // The network and parse work runs on the AsyncTask's background thread, and the views are
        // filled later in onPostExecute on the UI thread.
        initTask = new InitTask();
        initTask.execute(this);
    }
    
	public void onStart() {
		super.onStart();
		setAnalytics("Transaction Detail Screen");
		showBanner("trandetail");
	}
	
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false on any exception, such as a network or parse error; dDetail may then be null
	 * or partly filled.
	 */
	public boolean downloadXML() {
		
		// Reset first so that a failure before parsing leaves the count at 0.
		lastCount = 0;
		boolean result = false;
		try {
			String params = Utils.getDeviceInfoUrl(activity);
			String url = "https://app.realty-portal.example/agent/rss/tran_detail2v.php?" + params + "&agtcode=" + this.getResources().getString(R.string.app_agtcode) + "&ref=" + pRef;
			String digest = this.getResources().getString(R.string.KEY_TRAN);
			// The cid value is the MD5 of the full request URL followed by the KEY_TRAN string, so
			// any change to the URL text, even the order of its parameters, changes the digest.
			String md5 = Utils.md5(url + digest);
			
			// cid is appended after hashing, so it is not part of the hashed text.
			URL u = new URL(url + "&cid=" + md5);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = Utils.parseXML(db, u);
	        // normalize merges adjacent text nodes, so getFirstChild below returns an element's
	        // whole text as one node.
	        doc.getDocumentElement().normalize();
	        
	        NodeList set = doc.getElementsByTagName("item");
	        
	        int itemCount = set.getLength();
	        this.lastCount = itemCount;
	        // A fresh array on each call; every item element writes into this one array, so with
	        // several items a later value overwrites an earlier one for the same tag.
	        dDetail = new String[detailFieldCount];

	        for (int i = 0; i < itemCount; ++i) {
	            Node n = set.item(i);
	            
	            NodeList itemSet = n.getChildNodes();
	            for (int j = 0; j < itemSet.getLength(); ++j) {
	                Node item = itemSet.item(j);
	                String nodeName = item.getNodeName();
	                // An empty element (e.g. a blank remark) has no first child; its field stays
	                // null and becomes "" below.
	                if (item.getFirstChild() == null)
	                	continue;
	                
	                // Tags are matched case-insensitively and any tag not listed here is ignored;
	                // each stored value has surrounding whitespace trimmed.
	                if (nodeName.equalsIgnoreCase("ref")) {
	                	dDetail[kName_Ref] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("mem_no")) {
	                	dDetail[kName_Mem_no] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("input")) {
	                	dDetail[kName_Input] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("nature")) {
	                	dDetail[kName_Nature] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("usage")) {
	                	dDetail[kName_Usage] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("district")) {
	                	dDetail[kName_District] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("street")) {
	                	dDetail[kName_Street] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("cstreet")) {
	                	dDetail[kName_Cstreet] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("building")) {
	                	dDetail[kName_Building] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("cbuilding")) {
	                	dDetail[kName_Cbuilding] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("caddress")) {
	                	dDetail[kName_Caddress] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("eaddress")) {
	                	dDetail[kName_Eaddress] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("saleable")) {
	                	dDetail[kName_Saleable] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("price")) {
	                	dDetail[kName_Price] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("unitprices")) {
	                	dDetail[kName_Unitprices] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("op")) {
	                	dDetail[kName_Op] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("le")) {
	                	dDetail[kName_Le] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("ler")) {
	                	dDetail[kName_Ler] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("facing")) {
	                	dDetail[kName_Facing] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("layout")) {
	                	dDetail[kName_Layout] = item.getFirstChild().getNodeValue().trim();
	                }
	                else if (nodeName.equalsIgnoreCase("remark")) {
	                	dDetail[kName_Remark] = item.getFirstChild().getNodeValue().trim();
	                }
	            }
	        }

	        // Any slot whose tag never appeared becomes an empty string, so later code can call
	        // length() without null checks.
	        for (int i = 0; i < detailFieldCount; ++i) {
	        	if (dDetail[i] == null) {
	        		dDetail[i] = "";
	        	}
	        }
	        // Reached only when the request and the whole parse finished without an exception.
	        result = true;
		}
		catch (Exception e){
			// The exception is only printed; the caller learns of the failure through the false
			// result.
			System.out.println("XML Pasing Excpetion = " + e);
		}
		
		return result;
	}
	
	public String exportToText() {
		
		String addressStr = "";
		// The two values are joined with no separator, so "A" and "B" give "AB".
		addressStr += dDetail[kName_District];
		addressStr += dDetail[kName_Caddress];
		
		String p = "";
		p += "樓市平台" + "\n" + addressStr + "\n";
		
		// Each optional line is added only when its field is non-empty. After onPostExecute has
		// run, the Saleable and Price slots hold the formatted text with units, so that text is
		// what gets shared.
		if(dDetail[kName_Gross].length()!=0)
			p += getResources().getString(R.string.Gross_Area_CO) + dDetail[kName_Gross] + getResources().getString(R.string.sq_ft) + "\n";
		if(dDetail[kName_Saleable].length()!=0)
			p += "面積:" + dDetail[kName_Saleable] + "\n";
		if(dDetail[kName_Price].length()!=0)
			p += getResources().getString(R.string.Price_CO) + dDetail[kName_Price]  + "\n";

		// sid is the MD5 of pRef followed by a fixed string, computed the same way for every
		// share.
		String md5 = Utils.md5(pRef + "YOUR_SHARE_SALT");
		p += getResources().getString(R.string.Detail_CO) + "\n" + "https://www.realty-portal.example/tran_detail.php?pid=" + pRef + "&sid=" + md5 + "\n";
			
		return p;
	}
	
	
	public void shareOnClick(View v) {
		
			// Relies on dDetail having been filled by a completed download.
			String text = exportToText();
			
			Intent share = new Intent(Intent.ACTION_SEND);
	        share.setType("text/plain");
	        share.putExtra(Intent.EXTRA_SUBJECT, "");
	        share.putExtra(Intent.EXTRA_TEXT, text);
	 
	        // The chooser title comes from Language.MyLocalizedString rather than getString.
	        startActivity(Intent.createChooser(share, Language.MyLocalizedString(this, R.string.Share_via)));
	}
	
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			// Maps the boolean to the two strings that onPostExecute checks.
			if (downloadXML()) {
				return "COMPLETE";
			}
			else {
				return "XMLERROR";
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * text must not be null; an empty string shows defaultText instead.
		 */
		public void setHeaderTextView(int viewId, String text, String defaultText) {
			TextView t = (TextView) findViewById(viewId);
			if (text.length() == 0) {
				t.setText(defaultText);
			}
			else {
				t.setText(text);
			}
		}
		
		public void setDetailTextViewMultiLine(int viewId, String text, String defaultText) {
			TextView t = (TextView) findViewById(viewId);
			if (text.length() == 0) {
				t.setText(defaultText);
			}
			else {
				t.setText(text);
			}
		}
		
		public void setDetailTextView(int viewId, String text, String defaultText) {
			TextView t = (TextView) findViewById(viewId);
			if (text.length() == 0) {
				t.setText(defaultText);
			}
			else {
				t.setText(text);
			}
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
			
			// Control background process run to end or not..
			if ( result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
				// the detail data is missing or incomplete after a failed download
				return;
			}

			// df groups thousands and drops decimals with DecimalFormat's default half-even
			// rounding, e.g. 1234.6 gives "1,235"; df2 also adds a leading dollar sign, e.g. 580
			// gives "$580".
			DecimalFormat df = new DecimalFormat("#,##0");
			DecimalFormat df2 = new DecimalFormat("$#,##0");
			
			// Head Section
			
			if (dDetail[kName_Cbuilding].length() != 0) {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
			}
			else {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cstreet], "");
			}
			// The second header line makes the same choice between the building and street values.
			if (dDetail[kName_Building].length() != 0) {
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Building], "");
			}
			else {
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
			}
			
			// Detail Content Tab
			setDetailTextView(R.id.textInput, dDetail[kName_Input], "--");
			setDetailTextView(R.id.textNature, dDetail[kName_Nature], "--");
			setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
			setDetailTextView(R.id.textUsage, dDetail[kName_Usage], "--");
			setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
			setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
			
			if (dDetail[kName_Saleable].length() > 0) {
				// Overwrites the slot in place, e.g. "650.4" becomes "650 呎", so later reads of
				// this slot see the formatted text.
				Double d = Double.parseDouble(dDetail[kName_Saleable]);
				dDetail[kName_Saleable] = df.format(d) + " 呎";
			}
			setDetailTextView(R.id.textSaleable, dDetail[kName_Saleable], "--");
			// Half-even rounding applies here too, e.g. "1234.5" becomes "$1,234萬".
			if (dDetail[kName_Price].length() > 0) {
				Double d = Double.parseDouble(dDetail[kName_Price]);
				dDetail[kName_Price] = df2.format(d) + "萬";
			}
			setDetailTextView(R.id.textPrice, dDetail[kName_Price], "--");
			// A local copy is formatted, so dDetail keeps the raw unit price; "--" is chosen here,
			// which is why the default passed below is empty.
			String uprices = dDetail[kName_Unitprices];
			if (uprices.length() == 0) {
				uprices = "--";
			}
			else {
				uprices = df2.format(Double.parseDouble(uprices));
			}
			setDetailTextView(R.id.textUnitprice, uprices, "");
			
			setDetailTextView(R.id.textOp, dDetail[kName_Op], "--");
			setDetailTextView(R.id.textLe, dDetail[kName_Le], "--");
			setDetailTextView(R.id.textLer, dDetail[kName_Ler], "--");
			setDetailTextView(R.id.textFacing, dDetail[kName_Facing], "--");
			setDetailTextView(R.id.textLayout, dDetail[kName_Layout], "--");
			setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");
			
			// Show result
			findViewById(R.id.layoutLoading).setVisibility(View.GONE); 
			// With no item elements the main panel stays hidden even though the fields were set to
			// "--".
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE); 
			}
			else {
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE); 
			}
		}
	}
}
