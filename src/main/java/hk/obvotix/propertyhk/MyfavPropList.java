/*
 * Shows the user's saved properties as a paged list. On each resume, reloadActivity clears the
 * shared state, reads the saved favorites string from preferences, and starts an InitTask that
 * fetches the first page from a remote XML search feed. downloadXML parses one page into the
 * d-prefixed arrays and sets lastCount. appendRecord then formats those values into the parallel
 * m-prefixed lists and advances recordStart, so the two must run in that order for each page.
 * ListAdapter draws rows from the m-lists by position and asks for further pages through
 * cacheInBackground and appendCachedData.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyfavPropList extends ABListActivity {
/**
 * The d-prefixed arrays hold only the current page, indexed by the position of each result element
 * in the feed. downloadXML allocates them anew for every download, and appendRecord drops their
 * references once it has copied them.
 */
private String[] dRef;															//refer #
private String[] dThumbnail;												//thumbnail
private String[] dDist;																//dist #
private String[] dAddress;														//address
private String[] dGross;															//Gross Area
private String[] dSaleable;														//Saleable Area
private String[] dUnitGross;
private String[] dUnitSaleable;

private String[] dPrice;															//Price
private String[]dFloor;																//Floor
private String[] dRent;																//Rent
private String[] dUpdate;															//update
private String[] dCestate;															//property name
private String[] dUsage;
private String[] dGold;
private String[] dShowFP;
private String[] dFirsthand;
private String[] dShowval;
private String[] dBedroom;
private String[] dLivingroom;
private String[] dBathroom;
private String[] dCarpark;
private String[] dHasvideo;
private String[] dGreenform;
private String[] dHosprice;

/**
 * Parallel lists where index n describes the same property in each list. Every list that a row or
 * a click reads gets exactly one entry per record from appendRecord, with an empty string where
 * the feed had no value, so all of them stay the same length as the adapter's item count.
 */
ArrayList<String> mRef = new ArrayList<String>();							//refer #
ArrayList<String> mThumbnail = new ArrayList<String>();						//thumbnail
ArrayList<String> mDist = new ArrayList<String>();								//dist #
ArrayList<String> mAddress = new ArrayList<String>();									//address
ArrayList<String> mGross = new ArrayList<String>();									//Gross Area
ArrayList<String> mSaleable = new ArrayList<String>();									//Saleable Area
ArrayList<String> mUnitGross = new ArrayList<String>();
ArrayList<String> mUnitSaleable = new ArrayList<String>();


ArrayList<String> mPrice = new ArrayList<String>();								//Price
ArrayList<String> mFloor = new ArrayList<String>();								//Floor
ArrayList<String> mRent = new ArrayList<String>();									//Rent
ArrayList<String> mUpdate = new ArrayList<String>();									//update
ArrayList<String> mStockno = new ArrayList<String>();
ArrayList<String> mCestate = new ArrayList<String>();
ArrayList<String> mUsage = new ArrayList<String>();
ArrayList<String> mGold = new ArrayList<String>();
ArrayList<String> mShowFP = new ArrayList<String>();
ArrayList<String> mShowval = new ArrayList<String>();
ArrayList<String> mPriceUnit = new ArrayList<String>();

ArrayList<String> mFirsthand = new ArrayList<String>();
ArrayList<String> mBedroom = new ArrayList<String>();
ArrayList<String> mLivingroom = new ArrayList<String>();
ArrayList<String> mBathroom = new ArrayList<String>();
ArrayList<String> mCarpark = new ArrayList<String>();
ArrayList<String> mHasvideo = new ArrayList<String>();
ArrayList<String> mGreenform = new ArrayList<String>();
ArrayList<String> mHosprice = new ArrayList<String>();

/**
 * Created anew in onPostExecute on every reload, replacing the adapter from the previous load.
 */
ListAdapter proplistadapter;
ListView proplistview;

private Activity activity;
private int requestCode;
private InitTask	initTask;
private int isGfChecked;
SharedPreferences app_preferences;
SharedPreferences.Editor editor;

/**
 * Read again on every reload. An empty value means no request is made at all, and the screen shows
 * the no-record layout.
 */
String favoriteList = "";

/**
 * Offset of the next page to request. appendRecord advances it by lastCount: after a first page of
 * 20 results it becomes 20, so the next request sends start=20&count=20.
 */
int recordStart = 0;
final int recordCount = 20;
/**
 * Number of results in the most recent page. downloadXML sets it, and appendRecord, the adapter
 * and onPostExecute all read it, so it must describe the page currently held in the d-arrays.
 */
int lastCount = 0;
/**
 * Set by InitTask before its first download and appended verbatim to every feed URL, so
 * downloadXML depends on InitTask having run first.
 */
private String queryString;
final String propSearchHisPrefix = "propsearchhis_record";

@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myfavproplist);
        activity = this;
        imageDownloader.setMode(ImagePropDownloader.Mode.CORRECT);
        proplistview = (ListView)this.findViewById(android.R.id.list);

    }

@Override
public void onDestroy() {
        super.onDestroy();
}

@Override
public void onStart() {
        super.onStart();
        setAnalytics("My Save Property List Screen");
	}
	
	@Override
	public void onResume() {
        super.onResume();
        // Rereads the favorites on every resume, so changes made to the saved list on another
        // screen show up when the user comes back.
        reloadActivity();
	}
	
	/**
	 * Shows the loading layout and hides the list while the data is rebuilt from scratch.
	 */
	private void reloadActivity() {
        this.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        this.proplistview.setVisibility(View.GONE);
        
        // The lists must be emptied before the new task runs, because the new adapter numbers its
        // rows from 0 and reads these lists at those same indexes.
        mRef.clear();
		mThumbnail.clear();
		mDist.clear();
		mAddress.clear();
		mGross.clear();
		mUnitGross.clear();
		mSaleable.clear();
		mUnitSaleable.clear();
		mPrice.clear();
		mPriceUnit.clear();
		mFloor.clear();
		mRent.clear();
		mUpdate.clear();
		mStockno.clear();
		mUsage.clear();
		mCestate.clear();
		mGold.clear();
		mShowFP.clear();
		mShowval.clear();
		mFirsthand.clear();
		mGreenform.clear();
		mHosprice.clear();
		mBedroom.clear();
		mLivingroom.clear();
		mBathroom.clear();
		mCarpark.clear();
		mHasvideo.clear();
		
		// Resets paging so the first request after a reload starts at offset 0.
		recordStart = 0;
		lastCount = 0;
		// The favorites string is stored under the key "favorites"; it becomes the myfav query
		// parameter.
		favoriteList = myFavUtility.getStringFromPreferences(this, "", "favorites");
	

	    // A new task is needed for each reload because an AsyncTask instance can only be executed
	    // once. appendCachedData checks this field's status to tell whether the reload has
	    // finished.
	    initTask = new InitTask();
	    initTask.execute(this);
	     	
	}
		
// Property XML Parsing
	public boolean downloadXML(int start, int count) {
		// Fetches one page of at most count results starting at start and parses them into the
		// d-arrays. It returns true only when the whole page parsed; on any exception it returns
		// false with lastCount set to 0.
		boolean ret = false;
		lastCount = 0;
		try {
			  // Example: with start 20 and count 20, the URL ends in the query string followed by
			  // &start=20&count=20.
			  String dataURL = "https://app.property.hk/agent/rss/property_search.php?agtcode=PROPERTYHK&tv=2&" + Utils.getDeviceInfoUrl(activity) + this.queryString + "&start=" + start + "&count=" + count;
			  // cid is derived from the finished URL plus a string resource and is appended last.
			  // Any change to how the URL is built therefore also changes the cid that is sent.
			  String cid = Utils.md5(dataURL+getResources().getString(R.string.KEY_PROPERTY));
			  
			  dataURL += "&cid=" + cid;
			  
			URL sourceUrl = new URL(dataURL);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep entity references unexpanded in the remote feed
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db;
		
			db = dbf.newDocumentBuilder();
			Document doc = Utils.parseXML(db, sourceUrl);
			// Normalizing merges adjacent text nodes, so the getFirstChild calls below see each
			// field's whole text as a single node.
			doc.getDocumentElement().normalize();
		
			// Each result element is one property; their count sets both the array sizes and
			// lastCount.
			NodeList itemList = doc.getElementsByTagName("result");
			int tCount = itemList.getLength();
			lastCount = tCount;
			// The arrays are fresh for each page, so a field that a result lacks stays null, and
			// appendRecord turns that null into an empty string.
			dRef = new String[tCount];
			dThumbnail = new String[tCount];
			dDist = new String[tCount];
			dAddress =  new String[tCount];
			dGross = new String[tCount];
			dSaleable = new String[tCount];
			dUnitGross = new String[tCount];
			dUnitSaleable = new String[tCount];
			dPrice = new String[tCount];
			dFloor = new String[tCount];
			dRent = new String[tCount];
			dUpdate =  new String[tCount];
			dCestate = new String[tCount];
			dUsage = new String[tCount];
			dGold = new String[tCount];
			dShowFP = new String[tCount];
			dShowval = new String[tCount];
			dFirsthand = new String[tCount];
			dBedroom = new String[tCount];
			dLivingroom = new String[tCount];
			dBathroom = new String[tCount];
			dCarpark = new String[tCount];
			dHasvideo = new String[tCount];
			dGreenform = new String[tCount];
			dHosprice =  new String[tCount];
			for(int i=0; i<tCount; i++){
				Node itemNode = itemList.item(i);
				NodeList itemChild = itemNode.getChildNodes();
				// Children are matched by name, ignoring case. Whitespace text nodes and unknown
				// tags match no branch and are skipped, and a tag that repeats overwrites its
				// earlier value.
				for (int j = 0; j < itemChild.getLength(); j++) {
					Node child = itemChild.item(j);
					String nodeName = child.getNodeName();
					if (nodeName.equalsIgnoreCase("ref")){
						// An element with no text has no first child, so this throws and the catch
						// below discards the whole page.
						dRef[i] = child.getFirstChild().getNodeValue().trim();;
					} else if(nodeName.equalsIgnoreCase("thumbnail")){
						dThumbnail[i] = child.getFirstChild().getNodeValue().trim();;
					} else if(nodeName.equalsIgnoreCase("addr")){
						dAddress[i] = child.getFirstChild().getNodeValue().trim();;
					} else if(nodeName.equalsIgnoreCase("district")){
						dDist[i]	= child.getFirstChild().getNodeValue().trim();;
					}else if(nodeName.equalsIgnoreCase("gross")){
						dGross[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("saleable")){
						dSaleable[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("unitpriceg")){
						dUnitGross[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("unitprices")){
						dUnitSaleable[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("price")){
						dPrice[i]	= child.getFirstChild().getNodeValue().trim();;
					}else if(nodeName.equalsIgnoreCase("floor")){
						dFloor[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("rent")){
						dRent[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("update")){
						dUpdate[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("cestate")){
						dCestate[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("greenform")){
						dGreenform[i] = child.getFirstChild().getNodeValue().trim();
					}else if(nodeName.equalsIgnoreCase("hosprice")){
						dHosprice[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("usage")){
						dUsage[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("gold")){
						dGold[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("showfp")){
						dShowFP[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("showval")){
						dShowval[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("firsthand")){
						dFirsthand[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("bedroom")){
						dBedroom[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("livingroom")){
						dLivingroom[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("bathroom")){
						dBathroom[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("carpark")){
						dCarpark[i] = child.getFirstChild().getNodeValue().trim();
					} else if(nodeName.equalsIgnoreCase("hasvideo")){
						dHasvideo[i] = child.getFirstChild().getNodeValue().trim();
					}
				}
			}
			// Reached only after every result in the page has been parsed.
			ret = true;
		} catch(Exception pce) {
			// Network, parsing and missing-text failures all land here, so the caller sees the
			// same false result for each of them.
			System.out.println("XML Pasing Excpetion = " + pce);
			// A failed page counts as none, so no partial page is appended.
			lastCount = 0;
		}
		return( ret );
	}

	/**
	 * Copies the page held in the d-arrays into the m-lists, formatting the values for display,
	 * and must run after a successful downloadXML. With lastCount 0 the loop is skipped and
	 * recordStart does not move.
	 */
	public void appendRecord() {
		for(int i=0;i<lastCount; i++){
			if (dRef[i] != null) {
				mRef.add(dRef[i]);
			} else {
				mRef.add("");
			}
			
			if (dThumbnail[i] != null) {				
				mThumbnail.add(dThumbnail[i]);
			} else {
				mThumbnail.add("");
			}
			
			if (dUsage[i] != null) {				
				mUsage.add(dUsage[i]);
			} else {
				mUsage.add("");
			}
		
			if (dDist[i] != null) {
				mDist.add(dDist[i]);
			} else {
				mDist.add("");
			}
			
			
			if(dAddress[i] != null) {
				mAddress.add(dAddress[i]);
			} else {
				mAddress.add("");
			}
			
			if (dGross[i] != null) {
				// Example: a gross area of "600" becomes "建 600呎"; a missing one stays empty, and
				// the row then hides its gross view.
				mGross.add("建 "+dGross[i] + "呎");
			} else {
				mGross.add("");
			}
			if (dUnitGross[i] != null) {
				// The unit price is prefixed as it stands, without number formatting: "12000"
				// becomes "@$12000".
				mUnitGross.add("@$"+dUnitGross[i]);
			} else {
				mUnitGross.add(""); 
			}
			if (dSaleable[i] != null) {
				mSaleable.add("實 "+dSaleable[i] + "呎");
			} else {
				mSaleable.add("");
			}
			
			if (dUnitSaleable[i] != null) {
				mUnitSaleable.add("@$"+dUnitSaleable[i]);
			} else {
				mUnitSaleable.add("");
			}
			
			if (dGreenform[i] != null) {
				mGreenform.add(dGreenform[i]);
			} else {
				mGreenform.add("");
			}
			
			// The price number is shown with unit 萬 by default. Values of 10000 or more are
			// divided by 10000 and shown with two decimals and unit 億: 12500 becomes "$1.25" with
			// 億, while 850 becomes "$850" with 萬.
			String priceUnit="萬";
			
                if (dPrice[i] != null) {
                        Double amount = Double.parseDouble(dPrice[i]);
                        if (amount>=10000){
                                amount = amount/10000;
                                mPrice.add(amount2dFormat.format(amount));
                                priceUnit="億";
                        } else {
                                mPrice.add(amountFormat.format(amount));
                        }
                        
                } else if (dHosprice[i]!= null) {
                        Double amount = Double.parseDouble(dHosprice[i]);
                        if (amount>=10000){
                                amount = amount/10000;
                                mPrice.add(amount2dFormat.format(amount));
                                priceUnit="億";
                        } else {
                                mPrice.add(amountFormat.format(amount));
                        }
                } else {
                    // With neither price present, both the price and the unit are empty, and the
                    // row hides its price view.
                    mPrice.add("");
					priceUnit = "";
                }
                // Exactly one unit is added per record, so mPriceUnit stays aligned with mPrice.
                mPriceUnit.add(priceUnit);
			
			if (dRent[i] != null) {
				// Rent gets no unit conversion, only grouping: "15000" becomes "$15,000".
				Double amount = Double.parseDouble(dRent[i]);
				mRent.add(amountFormat.format(amount));
			} else {
				mRent.add("");
			}
			
			if(dFloor[i] != null) {
				mFloor.add(dFloor[i]);
			} else {
				mFloor.add("");
			}
			
			if(dCestate[i] != null) {
				mCestate.add(dCestate[i]);
			} else {
				mCestate.add("");
			}
			
			if(dGold[i] != null) {
				mGold.add(dGold[i]);
			} else {
				mGold.add("");
			}
		
			if(dFirsthand[i] != null) {
				mFirsthand.add(dFirsthand[i]);
			} else {
				mFirsthand.add("");
			}
		
			if(dShowFP[i] != null) {
				mShowFP.add(dShowFP[i]);
			} else {
				mShowFP.add("");
			}
			
			if(dShowval[i] != null) {
				mShowval.add(dShowval[i]);
			} else {
				mShowval.add("");
			}
			if(dBedroom[i] != null) {
				mBedroom.add(dBedroom[i]);
			} else {
				mBedroom.add("");
			}
			
			
			if(dLivingroom[i] != null) {
				mLivingroom.add(dLivingroom[i]);
			} else {
				mLivingroom.add("");
			}
			
			if(dBathroom[i] != null) {
				mBathroom.add(dBathroom[i]);
			} else {
				mBathroom.add("");
			}
			
			if(dCarpark[i] != null) {
				mCarpark.add(dCarpark[i]);
			} else {
				mCarpark.add("");
			}
			
			if(dHasvideo[i] != null) {
					mHasvideo.add(dHasvideo[i]);
			} else {
				mHasvideo.add("");
			}
		}
		
		// Advances the offset by the number of records just appended, so the next page continues
		// where this one ended.
		recordStart += lastCount;
		
		// The copied page is no longer needed; the next download allocates new arrays.
		dRef = null;
		dThumbnail = null;
		dAddress = null;
		dGross = null;
		dSaleable = null;
		dPrice = null;
		dFloor = null;
		dRent = null;
		dUpdate = null;
		dCestate= null;
		dGold= null;
		dFirsthand= null;
		dShowFP= null;
		dShowval= null;
		dUsage= null;
		dUnitGross= null;
		dUnitSaleable= null;
		dGreenform=null;
		dHosprice=null;
		dBedroom= null;
		dLivingroom=null;
		dBathroom=null;
		dCarpark=null;
		dHasvideo= null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It clears every string that myFavUtility
	 * stores in preferences and then reloads, so with the favorites now empty the screen shows the
	 * no-record layout.
	 */
	public void clearAll(View view) {
		myFavUtility.clearAllStringInPreferences(this);
		reloadActivity();
	}
	
	//Embedded Class
	public static class ViewHolder {
	    /**
	     * ViewHolder caches one row's child views so a recycled row is not searched with
	     * findViewById again. The View fields are containers that getView shows or hides, and the
	     * TextView fields receive the text.
	     */
	    ImageView imageThumbnail;
	    ImageView imageIconPlay;
	    TextView textBname;
		TextView textDist;
		TextView textAddress;
		TextView textGross;
		TextView textSaleable;
		TextView textUnitGross;
		TextView textUnitSaleable;
		TextView textPrice;
		TextView textFloor;
		TextView textRent;
		TextView textGold;
		TextView textFirsthand;
		TextView textGF;
		TextView textFloorPlan;
		TextView textValuation;
		TextView textUsage;
			
		View viewPrice;
		View viewRent;
		TextView textPriceUnit;
		View viewGross;
		View viewSaleable;
		TextView textAreaLine;
		View viewBedroom;
		TextView textBedroom;
		View viewLivingroom;
		TextView textLivingroom;
		View viewBathroom;
		TextView textBathroom;
		View viewCarpark;
		TextView textCarpark;
	}
	
	/**
	 * Assigned in InitTask.doInBackground. The adapter that uses it is only created in
	 * onPostExecute, after that assignment.
	 */
	static private	LayoutInflater		inflater;
	/**
	 * ListAdapter wraps an ArrayAdapter of Integer positions that only sets the row count. getView
	 * draws the real rows from the m-lists, and the cacheInBackground and appendCachedData pair
	 * loads and adds further pages.
	 */
	class ListAdapter	extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> list) {
        		// The Integer items themselves are never displayed; real rows are built by
        		// getView, and only the wrapped item count matters.
        		super(new ArrayAdapter<Integer>(MyfavPropList.this, R.layout.proplistitem, R.id.textAddress, list));
        }

				@Override
				protected View getPendingView(ViewGroup parent) {
							// The pending row reuses the list item layout but hides its content,
							// leaving only the loading area.
							View row = getLayoutInflater().inflate(
												R.layout.proplistitem, parent, false);
							(row.findViewById(R.id.layoutListItem)).setVisibility(View.GONE);
							
							// show the loading row only when the last page was full
							if ( lastCount == recordCount ) {
									(row.findViewById(R.id.layoutLoading)).setVisibility(View.VISIBLE);
							}
							return (row);
				}

					@Override
					public View getView(final int position, View convertView, ViewGroup parent) {
									// Positions below the wrapped count are real records. The
									// position past them is the pending row, which is drawn by
									// super below.
									if (position < getWrappedAdapter().getCount()) {
										
											ViewHolder holder;
											// A new row is inflated and its views looked up once;
											// recycled rows reuse the holder stored in their tag.
											if (convertView == null) {
												convertView = inflater.inflate(R.layout.proplistitem, parent, false);
		
												holder = new ViewHolder();
												holder.imageThumbnail 	= (ImageView)convertView.findViewById(R.id.imageThumbnail);
												holder.imageIconPlay 	= (ImageView)convertView.findViewById(R.id.imageIconPlay);
												holder.textBname 	= (TextView)convertView.findViewById(R.id.textBname);
												holder.textDist  	= (TextView)convertView.findViewById(R.id.textDist);
												holder.textAddress 	= (TextView)convertView.findViewById(R.id.textAddress);
												holder.textGross 	= (TextView)convertView.findViewById(R.id.textGross);
												holder.textSaleable = (TextView)convertView.findViewById(R.id.textSaleable);
												holder.textUnitGross = (TextView)convertView.findViewById(R.id.textUnitGross);
												holder.textUnitSaleable = (TextView)convertView.findViewById(R.id.textUnitSaleable);
												holder.textPrice 	= (TextView)convertView.findViewById(R.id.textPrice);
												holder.textFloor 	= (TextView)convertView.findViewById(R.id.textFloor);
												holder.textRent 	= (TextView)convertView.findViewById(R.id.textRent);
												holder.textGold		= (TextView)convertView.findViewById(R.id.textGold);
												holder.textFirsthand= (TextView)convertView.findViewById(R.id.textFirsthand);
												holder.textGF 		= (TextView)convertView.findViewById(R.id.textGF);
												holder.textFloorPlan 	= (TextView)convertView.findViewById(R.id.textFloorPlan);
												holder.textValuation 	= (TextView)convertView.findViewById(R.id.textValuation);
												holder.textUsage 	= (TextView)convertView.findViewById(R.id.textUsage);
											
												holder.viewPrice	= convertView.findViewById(R.id.viewPrice);
												holder.viewRent	= convertView.findViewById(R.id.viewRent);
												holder.textPriceUnit 	= (TextView)convertView.findViewById(R.id.textPriceUnit);
												holder.viewGross			= convertView.findViewById(R.id.viewGross);
												holder.viewSaleable			= convertView.findViewById(R.id.viewSaleable);
												holder.textAreaLine = (TextView)convertView.findViewById(R.id.textAreaLine);
												holder.viewBedroom				= convertView.findViewById(R.id.viewBedroom);
												holder.textBedroom 		= (TextView)convertView.findViewById(R.id.textBedroom);
												holder.viewLivingroom				= convertView.findViewById(R.id.viewLivingroom);
												holder.textLivingroom 	= (TextView)convertView.findViewById(R.id.textLivingroom);
												holder.viewBathroom 			= convertView.findViewById(R.id.viewBathroom);
												holder.textBathroom 		= (TextView)convertView.findViewById(R.id.textBathroom);
												holder.viewCarpark 			= convertView.findViewById(R.id.viewCarpark);
												holder.textCarpark 		= (TextView)convertView.findViewById(R.id.textCarpark);

												convertView.setTag(holder);
											} else {
												holder = (ViewHolder)convertView.getTag();
											}

											// Every value is set on every bind, because a recycled
											// row still shows the previous record's text.
											holder.textBname.setText(mCestate.get(position));
											holder.textDist.setText(mDist.get(position));
											holder.textAddress.setText(mAddress.get(position));
											holder.textGross.setText(mGross.get(position));
											holder.textSaleable.setText(mSaleable.get(position));
											holder.textUnitGross.setText(mUnitGross.get(position));
											holder.textUnitSaleable.setText(mUnitSaleable.get(position));
											holder.textPrice.setText(mPrice.get(position));
											holder.textRent.setText(mRent.get(position));
											holder.textFloor.setText(mFloor.get(position));
											holder.textUsage.setText(mUsage.get(position));
											holder.textPriceUnit.setText(mPriceUnit.get(position));
											
											// The play icon is hidden and the thumbnail tag
											// cleared first, so a recycled row does not keep a
											// previous record's icon. The tag carries the play
											// icon view only for records whose hasvideo value is
											// "1".
											holder.imageIconPlay.setVisibility(View.GONE);
											holder.imageThumbnail.setTag(null);
											if (!mThumbnail.get(position).equals("")) {
												if (mHasvideo.get(position).equals("1")) {
													holder.imageThumbnail.setTag(holder.imageIconPlay);
												}
												imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
												holder.imageThumbnail.setVisibility(View.VISIBLE);
											} else {
												// Records without a thumbnail URL get the
												// placeholder image instead of a download.
												holder.imageThumbnail.setImageResource(R.drawable.placeholder);
												holder.imageThumbnail.setVisibility(View.GONE);
											}
											holder.imageThumbnail.setVisibility(View.VISIBLE);
											// All area views are hidden first and then shown by
											// presence: with both areas present, both views and
											// the separator line show; with only one, just that
											// view shows.
											holder.viewGross.setVisibility(View.GONE);
											holder.viewSaleable.setVisibility(View.GONE);
											holder.textAreaLine.setVisibility(View.GONE);
											if (mGross.get(position).length() > 0 && mSaleable.get(position).length() > 0) {
				  								holder.viewGross.setVisibility(View.VISIBLE);
												holder.viewSaleable.setVisibility(View.VISIBLE);
												holder.textAreaLine.setVisibility(View.VISIBLE);
											} else if (mGross.get(position).length() > 0) {
												holder.viewGross.setVisibility(View.VISIBLE);
											} else if (mSaleable.get(position).length() > 0) {
												holder.viewSaleable.setVisibility(View.VISIBLE);
											}
											
											// Price and rent views are shown only when their
											// formatted strings are non-empty, as appendRecord
											// leaves them.
											if (mPrice.get(position).length() > 0) {
				  								holder.viewPrice.setVisibility(View.VISIBLE);
											} else {
												holder.viewPrice.setVisibility(View.GONE);
											}
											
				  							if (mRent.get(position).equals("")) {
				  							    holder.viewRent.setVisibility(View.GONE);
											} else {
												holder.viewRent.setVisibility(View.VISIBLE);
											}
				  							if (!mGreenform.get(position).equals("Y")) {
		                                       		holder.textGF.setVisibility(View.VISIBLE);
		                                    } else {
		                                       		holder.textGF.setVisibility(View.GONE);
		                                    }
		                                    // Only the codes "-5" and "-3" get a badge, each with
		                                    // its own label; any other value, including empty,
		                                    // hides the badge.
		                                    if (mGold.get(position).equals("-5")) {
		                                    		holder.textGold.setText("黃金");
		                                            holder.textGold.setVisibility(View.VISIBLE);
		                                    } else if (mGold.get(position).equals("-3")) {
		                                    		holder.textGold.setText("置頂");
		                                            holder.textGold.setVisibility(View.VISIBLE);
		                                    } else {
		                                            holder.textGold.setText("");
		                                            holder.textGold.setVisibility(View.GONE);
		                                    }
		                                    if (mShowFP.get(position).equals("1")) {
		                                            holder.textFloorPlan.setVisibility(View.VISIBLE);
		                                    } else {
		                                            holder.textFloorPlan.setVisibility(View.GONE);
		                                    }
		                                    // INVISIBLE keeps the valuation label's space in the
		                                    // layout when it is hidden, unlike GONE.
		                                    if (mShowval.get(position).equals("1")) {
		                                            holder.textValuation.setVisibility(View.VISIBLE);
		                                    } else {
		                                            holder.textValuation.setVisibility(View.INVISIBLE);
		                                    }
		                                    if (mGreenform.get(position).equals("Y")) {
		                                            holder.textGF.setVisibility(View.VISIBLE);
		                                    } else {
		                                            holder.textGF.setVisibility(View.GONE);
		                                    }
		                                    // Only the exact value "Y" shows the label; INVISIBLE
		                                    // again keeps its space.
		                                    if (mFirsthand.get(position).equals("Y")) {
		                                            holder.textFirsthand.setVisibility(View.VISIBLE);
		                                    } else {
		                                            holder.textFirsthand.setVisibility(View.INVISIBLE);
		                                    }
		  							 // Each room count is shown only when the feed supplied one;
		  							 // an empty value hides its whole group.
		  							 if (mBedroom.get(position).length() > 0) {
										holder.textBedroom.setText(mBedroom.get(position));
										holder.viewBedroom.setVisibility(View.VISIBLE);
									} else {
										holder.viewBedroom.setVisibility(View.GONE);
									}
									if (mLivingroom.get(position).length() > 0) {
										holder.textLivingroom.setText(mLivingroom.get(position));
										holder.viewLivingroom.setVisibility(View.VISIBLE);
									} else {
										holder.viewLivingroom.setVisibility(View.GONE);
									}
									if (mBathroom.get(position).length() > 0) {
										holder.textBathroom.setText(mBathroom.get(position));
										holder.viewBathroom.setVisibility(View.VISIBLE);
									} else {
										holder.viewBathroom.setVisibility(View.GONE);
									}
									if (mCarpark.get(position).length() > 0) {
										// A carpark value of "1" shows the carpark view with no
										// number; any other non-empty value is shown as text.
										if (mCarpark.get(position).equalsIgnoreCase("1")) {
											holder.textCarpark.setText("");
										} else {
											holder.textCarpark.setText(mCarpark.get(position));
										}
										holder.viewCarpark.setVisibility(View.VISIBLE);
									} else {
										holder.viewCarpark.setVisibility(View.GONE);
									}
									
											
											return(convertView);
									}

									// Draws the pending row through the base adapter.
									return(super.getView(position, convertView, parent));
					}
			
				@Override
				protected boolean cacheInBackground() {
						downloadXML(recordStart, recordCount);
						return(lastCount > 0);
				}

				@Override
				protected void appendCachedData() {
						// A page asked for before a reload belongs to the old list: it is dropped.
						if (lastCount  > 0 && initTask.getStatus() == AsyncTask.Status.FINISHED) {
							@SuppressWarnings("unchecked")
							ArrayAdapter<Integer> a = (ArrayAdapter<Integer>)getWrappedAdapter();
							// The m-lists are filled before the new positions are added, so each
							// new row's index already has data. Example: with 20 rows present and
							// a page of 20, positions 20 to 39 are added.
							appendRecord();
							int count = a.getCount();
							for (int i = 0; i < lastCount; i++) {
								a.add(count + i);
							}
						}
				}
		}  
	final public	ImagePropDownloader	imageDownloader = new ImagePropDownloader();
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount2dFormat = new DecimalFormat("$#,##0.00");
	
	/**
	 * Loads the first page for a reload and then builds the adapter and click handling on the main
	 * thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		/**
		 * Do the long-running work in here
		 */
		@Override
		protected String doInBackground(Context... params) {
			// Sets the shared inflater that getView uses for new rows.
			inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// A page fetched for the old list before this reload leaves its count behind: it counts for nothing.
			lastCount = 0;

			// With no favorites, no request is made: the task returns "COMPLETE" with lastCount 0,
			// and the no-record layout is shown.
			if (!favoriteList.equals("")) {
				// The favorites string is sent as it is stored, as the myfav parameter.
				queryString = "&myfav=" + favoriteList;
				if(!downloadXML(recordStart, recordCount)) {
					// "XMLERROR" is returned only when a request was made and failed.
					return "XMLERROR";
				}
			}
			
			return "COMPLETE";
		}

		/**
		 * This is called each time you call publishProgress()
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		/**
		 * This is called when doInBackground() is finished
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After the dialog, the method carries on; lastCount is 0 after a failure, so the
			// no-record layout is shown as well.
			if ( result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layoutNoRecord).setVisibility(View.GONE);
				proplistview.setVisibility(View.VISIBLE);
				
				// Positions 0 to lastCount-1 match the m-list indexes, since reloadActivity
				// emptied those lists before this first appendRecord.
				ArrayList<Integer> list = new ArrayList<Integer>();
				if (lastCount > 0) {
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
								list.add(i);
							}
				}
				
				proplistadapter = new ListAdapter(list);
				proplistview.setAdapter(proplistadapter);
				proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
										// The guard ignores taps on the pending row, whose
										// position is past the loaded records.
										if (position < mRef.size()) {
												// The tag is the ViewHolder that getView stored on
												// the row.
												ViewHolder t = (ViewHolder) view.getTag();
												PropListImage.setImageView(activity, t.imageThumbnail);

												// define the intent
												Intent intent = new Intent(MyfavPropList.this, PropDetail.class);
												Bundle bundle = new Bundle();
												// The detail screen receives the record's ref and
												// cestate under the keys "ref" and "cestate".
												bundle.putString("ref", mRef.get(position));
												bundle.putString("cestate", mCestate.get(position));
												intent.putExtras(bundle);
												startActivity(intent);
										}
								}

						});
			}
	
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	
		}

		/**
		 * Called when cancel() is invoked on this AsyncTask
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}//init class
}//main class
