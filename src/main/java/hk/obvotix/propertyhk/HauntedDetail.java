/*
 * Shows one record, chosen by the ref extra, that is fetched from the server as XML. onCreate
 * starts InitTask at once, and its background step calls downloadXML, which builds a request URL
 * with a cid parameter, parses each item element into the shared dDetail array and records the
 * item count in lastCount. onPostExecute fills the header and detail text views from that array,
 * using placeholders for empty values, and replaces the loading layout with either the main layout
 * or a no-record layout. If the download or parse fails, a connection dialog is shown instead.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HauntedDetail extends ABActivity {
	
	/**
	 * Null when the intent has no extras; string concatenation then puts the text null into the
	 * URL.
	 */
	private String pRef;	
		
	private InitTask initTask;
	
	private Activity activity;	
	
	/**
	 * Written by downloadXML on the background thread and read in onPostExecute; after a
	 * successful download every slot is non-null, and absent fields hold empty strings.
	 */
	private String[] dDetail;
	
	/**
	 * Length of dDetail; the kName_ constants below are its indexes, running from 0 to 10.
	 */
	final int detailFieldCount = 11;
	
	final int kName_Ref = 0;
	final int kName_Casedate = 1;	
	final int kName_District = 2;
	final int kName_Building = 3;
	final int kName_Cbuilding = 4;
	final int kName_Street = 5;
	final int kName_Cstreet = 6;
	final int kName_Caddress = 7;
	final int kName_Eaddress = 8;
	final int kName_Floor = 9;
	final int kName_Remark = 10;
	
	/**
	 * Number of item elements in the last parsed reply; 0 selects the no-record layout.
	 */
	int lastCount = 0;	
	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haunteddetail);		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			pRef = extras.getString("ref");
		activity = this;			
		initTask = new InitTask();
		initTask.execute(this);
	}

	public void onStart() {
		super.onStart();
		setAnalytics("Unlucky Detail Screen");
		showBanner("haunteddetail");
	}
		
	public void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Shows defaultValue when value is empty; value must be non-null, which downloadXML ensures by
	 * replacing nulls with empty strings.
	 */
	public void setHeaderTextView(int resId, String value, String defaultValue) {
		TextView tv;
		tv = (TextView)findViewById(resId);
		if(value.length()==0)
			tv.setText(defaultValue);
		else
			tv.setText(value);
	}
	
	/**
	 * Same empty-to-default rule as setHeaderTextView.
	 */
	public void setDetailTextViewMultiLine(int resId, String value, String defaultValue) {
		TextView tv;			
		tv = (TextView)findViewById(resId);
		if(value.length()==0)
			tv.setText(defaultValue);
		else
			tv.setText(value);
	}
	
	/**
	 * Same empty-to-default rule as setHeaderTextView.
	 */
	public void setDetailTextView(int resId, String value, String defaultValue) {
		TextView tv;
		tv = (TextView)findViewById(resId);
		if(value.length()==0)
			tv.setText(defaultValue);
		else
			tv.setText(value);
	}
	
	public boolean downloadXML() {
		boolean success = false;
		// Reset first, so a failed download reports zero items.
		lastCount = 0;
		
		try {        	
        	// The request carries the agent code string resource, the device info text from Utils
        	// and the record ref.
        	String urlString = "https://app.estateportal.example/agent/rss/haunted_detail.php?agtcode="+getResources().getString(R.string.app_agtcode)+"&"+Utils.getDeviceInfoUrl(activity)+"&ref="+pRef;
        	// cid is the Utils.md5 result for the full URL followed by the KEY_HAUNTED string
        	// resource, and it is appended last, so any change to the URL text before this point
        	// also changes cid.
        	String cid = Utils.md5(urlString+getResources().getString(R.string.KEY_HAUNTED));
        	URL url = new URL(urlString+"&cid="+cid);
        	
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // This network read and parse run on the calling thread, so downloadXML is called only
            // from InitTask.doInBackground.
            Document doc = db.parse(new InputSource(url.openStream()));
            doc.getDocumentElement().normalize();
            
            NodeList itemNodeList = doc.getElementsByTagName("item");
            
            int numberItem = itemNodeList.getLength();
            lastCount = numberItem;
            
            // A new array is made on each call; when there are several items, a later item
            // overwrites each field it contains, so the last item's value wins per tag.
            dDetail = new String[detailFieldCount];
            
            // Parsing Each Item
        	for (int i = 0; i < numberItem; i++ ) {
        		Node itemNode = itemNodeList.item(i);
        		NodeList childNodes = itemNode.getChildNodes();
        		
        		for (int j = 0; j < childNodes.getLength(); j++) {
        			Node childNode = childNodes.item(j);
        			String childName = childNode.getNodeName();
        			
        			// Tag names match ignoring case, and unknown tags are skipped; if a matched
        			// tag has no child node, getFirstChild returns null, the call throws and the
        			// whole download counts as failed.
        			if (childName.equalsIgnoreCase("ref")) {
        				dDetail[kName_Ref] = childNode.getFirstChild().getNodeValue().trim();
    				} else if (childName.equalsIgnoreCase("casedate")) {
        				dDetail[kName_Casedate] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (childName.equalsIgnoreCase("district")) {
                    	dDetail[kName_District] = childNode.getFirstChild().getNodeValue().trim();
            		} else if (childName.equalsIgnoreCase("street")) {
            			dDetail[kName_Street] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (childName.equalsIgnoreCase("cstreet")) {
                    	dDetail[kName_Cstreet] = childNode.getFirstChild().getNodeValue().trim();
            		} else if (childName.equalsIgnoreCase("building")) {
            			dDetail[kName_Building] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (childName.equalsIgnoreCase("cbuilding")) {
        				dDetail[kName_Cbuilding] = childNode.getFirstChild().getNodeValue().trim();
            		} else if (childName.equalsIgnoreCase("caddress")) {
            			dDetail[kName_Caddress] = childNode.getFirstChild().getNodeValue().trim();
                    } else if (childName.equalsIgnoreCase("eaddress")) {
                    	dDetail[kName_Eaddress] = childNode.getFirstChild().getNodeValue().trim();            				
            		} else if (childName.equalsIgnoreCase("remark")) {
            			dDetail[kName_Remark] = childNode.getFirstChild().getNodeValue().trim();
            		}        		            			       		        		
        		}
        	}        	            	                      

        	// Turns fields that never appeared into empty strings, so the view setters can call
        	// length() on every slot.
        	for(int i=0;i<detailFieldCount;i++) {
        		if(dDetail[i]==null) {
        			dDetail[i]="";
        		}
        	}
        	
            // Set even when no item was found; lastCount then tells an empty reply apart from a
            // failed one.
            success = true;
        } catch (Exception e) {	            
            System.out.println("XML Pasing Excpetion = " + e);	        
        }
        
        return success;
	}
	
	protected class InitTask extends AsyncTask<Context, Integer, String> {	
		protected String doInBackground(Context... contexts) {
			final String RESULT_XMLERROR = "XMLERROR";
			final String RESULT_COMPLETE = "COMPLETE";
			if (!downloadXML())
				return RESULT_XMLERROR;
			return RESULT_COMPLETE;			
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
			
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
				// details are missing or incomplete after a failed download
				return;
			}   
			
			if(dDetail[kName_Cbuilding].length()!=0)
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
			else
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cstreet], "");
			
			if(dDetail[kName_Building].length()!=0)
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Building], "");
			else
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");			

			// Date, district, addresses and remark show -- when empty.
			setDetailTextView(R.id.textCasedate, dDetail[kName_Casedate], "--");
			setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
			setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
			setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
			setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");							
			
			// With lastCount 0 the field views are still filled, but only the no-record layout is
			// made visible.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);		
			if(lastCount==0)
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			else 				
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);						
		}		
	}		

}
