/*
 * Runs a property search screen: it restores search filters from the launching intent, lets the
 * user change them in drop-down panels and the More panel, and lists matching properties a page of
 * 20 at a time. The searchInfo fields and distSelect hold the applied filters. reloadActivity
 * clears the row lists, resets the offset and starts an InitTask. That task builds the filter
 * chips and query string on the UI thread, downloads and parses one XML page in the background,
 * and binds it to a ListAdapter. The ListAdapter fetches later pages as the list grows, going
 * through the same downloadXML and appendRecord pair. downloadXML fills per-field page arrays, and
 * appendRecord turns them into formatted, index-aligned row lists that the list rows read by
 * position.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropList extends ABListActivity {

	/**
	 * Chip kinds for the filter bar. searchItemCreate gives each chip one of these, and
	 * searchItemRemove switches on it to decide which filter a tap clears. The LABEL chip is the
	 * heading and is never removable. SALETYPE chips are also added as not removable, so their
	 * empty case in searchItemRemove is never reached from a tap.
	 */
	private static final int SEARCHITEM_LABEL = 0;
	private static final int SEARCHITEM_SALETYPE = 1;
	private static final int SEARCHITEM_OWNER = 2;
	private static final int SEARCHITEM_DISTRICT = 3;
	private static final int SEARCHITEM_USAGE = 4;
	private static final int SEARCHITEM_RENT = 5;
	private static final int SEARCHITEM_PRICE = 6;
	private static final int SEARCHITEM_GREENFORM = 7;
	private static final int SEARCHITEM_FIRSTHAND = 8;
	private static final int SEARCHITEM_SIZE = 9;
	private static final int SEARCHITEM_YEAR = 10;
	private static final int SEARCHITEM_ROOM = 11;
	private static final int SEARCHITEM_PARKING = 12;
	private static final int SEARCHITEM_VR = 13;

	/**
	 * Static inflaters. inflater is set in InitTask.doInBackground and used by
	 * ListAdapter.getView. distinflater and ownerDistinflater are each assigned just before the
	 * adapter that uses them is created, so an adapter must not be built before its inflater is
	 * set.
	 */
	private static LayoutInflater inflater, distinflater, ownerDistinflater;

	/**
	 * Applied filter state read by createQueryString and searchItemCreate. The panels write it
	 * directly (price, usage, sort, districts) or, for the More panel, through moreSearch. In
	 * onCreate, string filters that arrive as null are replaced with empty strings so the later
	 * length and equals checks can run on them.
	 */
	private int searchInfoRegion;
	private int searchInfoDistrict;
	private int searchInfoOwner;
	private String searchInfoOwnerDistrict;
	private String searchInfoDcode;
	private String searchInfoSaleType;
	private int searchInfoUsage;
	private String searchInfoPrice1;
	private String searchInfoPrice2;
	private int searchInfoVr;
	private String searchInfoRoom1;
	private String searchInfoRoom2;
	private String searchInfoSize1;
	private String searchInfoSize2;
	private String searchInfoYear1;
	private String searchInfoYear2;
	private String searchInfoSort;
	private String searchInfoKeyword;
	/**
	 * Where the screen was opened from. The value "map" makes the map button go back to the
	 * previous screen instead of opening a new map screen.
	 */
	private String enterPage;
	private String queryString;
	View viewShow;
	/**
	 * Holds 1 while a filter panel is open (set in showView, reset in hiddenView). onBackPressed
	 * reads it so Back closes the panel before it leaves the screen.
	 */
	int shearchViewShow;
	/**
	 * Checkbox flags: 1 means ticked, 0 unticked, and -1 when the intent had no value. Only the
	 * value 1 adds a filter. Green form excludes usage, first-hand and parking, as
	 * onGreenFormClick and createQueryString show.
	 */
	private int isGfChecked, isFhChecked, isParkingChecked;
	private int requestCode;

	private Activity activity;
	ListView listArea;
	ArrayAdapter<String> areaAdapter;
	/**
	 * distData holds the district display names and distKeyData the matching keys for the region
	 * shown. The two arrays are index-aligned, and both are empty when no region is chosen or
	 * "all" is picked.
	 */
	String[] distData;
	String[] distKeyData;
	ListView listDist;
	DistAdapter distAdapter;
	ListView listOwnerArea;
	ArrayAdapter<String> ownerAreaAdapter;
	ListView listOwnerDist;
	OwnerDistAdapter ownerDistAdapter;
	String[] ownerDistData;
	String[] ownerDistKeyData;
	TextView distView;
	ListView listSort;
	ArrayAdapter<String> sortItemAdapter;
	ListView listUsageItem;
	ArrayAdapter<String> usageItemAdapter;
	ListView listPriceItem;
	ArrayAdapter<String> priceItemAdapter;
	/**
	 * Labels from string-array resources. usageItemData is indexed by searchInfoUsage, and only
	 * indices above 0 are used as the usage tab label.
	 */
	String[] usageItemData, grossItemData, gdnItemData, priceItemData;
	/**
	 * Whether district, type and More filters are active. createQueryString sets these, and
	 * resetTab uses hasDist, hasType and hasMore to pick each tab label's colour.
	 */
	boolean hasDist, hasType, hasPrice, hasMore;
	TextView usageTextView, moreTextView, searchtitle, priceText;
	ListAdapter proplistadapter;
	ListView listSaleType;
	ArrayAdapter<String> saleTypeAdapter;
	EditText listGross1, listGross2;
	EditText listGdn1, listGdn2;
	EditText listPrice1, listPrice2;
	EditText roomSearch1, roomSearch2;
	EditText sizeSearch1, sizeSearch2;
	EditText yearSearch1, yearSearch2;
	View viewMoreGrossInput, viewMoreGdnInput;

	/**
	 * The load currently running. reloadActivity cancels it before starting a new one, and
	 * ListAdapter.appendCachedData checks whether it has finished before appending a page.
	 */
	private InitTask initTask;

	/**
	 * Row data for the shown list, one list per field. appendRecord adds one entry per result to
	 * each list it fills, using an empty string for a missing field, so entry i of those lists
	 * always describes list row i. reloadActivity clears them together so that alignment survives
	 * a new search.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mDist = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mUnitGross = new ArrayList<String>();
	ArrayList<String> mUnitSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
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
	 * Selected district keys, sent comma-joined as the district filter. DistAdapter adds a key
	 * only while fewer than 5 are selected. It also keeps a list's first key apart from that
	 * list's other keys.
	 */
	ArrayList<String> distSelect = new ArrayList<String>();

	/**
	 * Totals read from the resultset element's total and photototal attributes by downloadXML and
	 * shown in InitTask.onPostExecute. Each is an empty string when its attribute is absent.
	 */
	String propertyTotal;
	String photoTotal;
	/**
	 * One page of parsed results. downloadXML sizes every array to the page's result count, and
	 * appendRecord reads them and then sets them to null. A field missing from a result stays null
	 * here and becomes an empty string in the row lists.
	 */
	private String[] dRef, dThumbnail, dDist, dAddress;
	private String[] dGross, dSaleable, dUnitGross, dUnitSaleable;
	private String[] dPrice, dFloor, dRent, dUpdate, dCestate, dGold;
	private String[] dUsage;
	private String[] dShowFP, dShowval;
	private String[] dFirsthand, dGreenform;
	private String[] dHosprice;
	private String[] dBedroom, dLivingroom, dBathroom, dCarpark;
	private String[] dHasvideo;

	/**
	 * recordStart is the offset of the next page to request, and appendRecord moves it on by
	 * lastCount. recordCount is the page size. lastCount is the number of results in the last page
	 * fetched, and it is 0 when a download fails.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;
	ListView proplistview;
	Button buttonTop;

	public final ImagePropDownloader imageDownloader = new ImagePropDownloader();
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;

	/**
	 * amountFormat rounds to whole dollars with thousands separators: 850 gives $850 and 12345.6
	 * gives $12,346. amount2dFormat keeps two decimals and is used for prices shown in the larger
	 * unit: 1.25 gives $1.25.
	 */
	static DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount2dFormat = new DecimalFormat("$#,##0.00");
	/**
	 * Search-history preference keys are this prefix followed by a slot number from 0 to 9. See
	 * savePropSearchHis.
	 */
	final String propSearchHisPrefix = "propsearchhis_record";

	/**
	 * Whole-region district keys. distListChange removes them from distSelect when a specific
	 * region is chosen.
	 */
	final String[] allitems = {"H", "K", "NE", "NW"};

	// more item
	int ownerselect = 0, roomselect = 0, sizetypeselect = 1, sizeselect = 0, yearselect = 0;

	/**
	 * The More panel's pending choices: ownerselect, roomselect, sizeselect, yearselect and
	 * vrselect are indices into the tab id arrays below, and moreSearch copies them into the
	 * applied filters. sizetypeselect 1 sends the size as saleable1/saleable2 and 2 sends it as
	 * area1/area2.
	 */
	int vrselect = 0;
	/**
	 * Tab view ids in display order. The click helpers look up the tapped id here and store its
	 * index as the selection. The order must match the indices the query code tests: for example,
	 * roomselect 1 (the second room tab) sends room1=O.
	 */
	int[] roomview = {R.id.roomtab1, R.id.roomtab2, R.id.roomtab3, R.id.roomtab4,
			R.id.roomtab5, R.id.roomtab6, R.id.roomtab7};
	int[] yearview = {R.id.yeartab0, R.id.yeartab1, R.id.yeartab2, R.id.yeartab3,
			R.id.yeartab4, R.id.yeartab5};
	int[] sizeview = {R.id.sizetab0, R.id.sizetab1, R.id.sizetab2, R.id.sizetab3,
			R.id.sizetab4, R.id.sizetab5};
	int[] ownerview = {R.id.ownertab1, R.id.ownertab2, R.id.ownertab3};
	int[] vrview = {R.id.vrtab1, R.id.vrtab2, R.id.vrtab3, R.id.vrtab4};

	/**
	 * The owner-district dialog and the key ticked in it. ownerDistSelect becomes the applied
	 * searchInfoOwnerDistrict only when moreSearch runs.
	 */
	Dialog dialogOwnerDistrict;
	String ownerDistSelect;

	/**
	 * Restores the filters passed in the intent, fills the panels' lists and inputs to match,
	 * wires their click handlers and starts the first load. The input views are looked up first
	 * because the restored values are written straight into them. InitTask is started near the end
	 * so that its onPreExecute reads the restored filters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proplist);
		activity = this;

		listGross1 = findViewById(R.id.editTextGross1);
		listGross2 = findViewById(R.id.editTextGross2);
		listGdn1 = findViewById(R.id.editTextGdn1);
		listGdn2 = findViewById(R.id.editTextGdn2);
		listPrice1 = findViewById(R.id.editTextPrice1);
		listPrice2 = findViewById(R.id.editTextPrice2);
		roomSearch1 = findViewById(R.id.roomsearch1);
		roomSearch2 = findViewById(R.id.roomsearch2);
		sizeSearch1 = findViewById(R.id.sizesearch1);
		sizeSearch2 = findViewById(R.id.sizesearch2);
		yearSearch1 = findViewById(R.id.yearsearch1);
		yearSearch2 = findViewById(R.id.yearsearch2);
		distView = findViewById(R.id.distTextView);
		moreTextView = findViewById(R.id.moreTextView);

		imageDownloader.setMode(ImagePropDownloader.Mode.CORRECT);

		// Retrieve search info
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Defaults for missing extras: -1 means no region, district or usage. Owner, VR, room
			// tab and year tab default to 0, the first tab. The size type defaults to 1.
			searchInfoRegion = extras.getInt("region", -1);
			searchInfoDistrict = extras.getInt("district", -1);
			searchInfoDcode = extras.getString("dcode");
			searchInfoUsage = extras.getInt("usage", -1);
			searchInfoSort = extras.getString("sort");
			searchInfoOwner = extras.getInt("owner", 0);
			searchInfoOwnerDistrict = extras.getString("odt", "");
			searchInfoVr = extras.getInt("vr", 0);
			searchInfoRoom1 = extras.getString("room1");
			searchInfoRoom2 = extras.getString("room2");
			roomselect = extras.getInt("roomselect", 0);
			searchInfoSize1 = extras.getString("size1");
			searchInfoSize2 = extras.getString("size2");
			yearselect = extras.getInt("yearselect", 0);
			searchInfoYear1 = extras.getString("year1");
			searchInfoYear2 = extras.getString("year2");
			searchInfoSaleType = extras.getString("saletype");
			searchInfoKeyword = extras.getString("keyword");
			searchInfoPrice1 = extras.getString("price1");
			searchInfoPrice2 = extras.getString("price2");
			enterPage = extras.getString("enterpage");
			sizetypeselect = extras.getInt("sizetype", 1);
			isGfChecked = extras.getInt("isGfChecked", -1);
			isFhChecked = extras.getInt("isFhChecked", -1);
			isParkingChecked = extras.getInt("isParkingChecked", -1);
		}
		// The owner-dialog selection starts at the passed owner district, so a later moreSearch
		// keeps it unless the user picks another one.
		ownerDistSelect = searchInfoOwnerDistrict;
		// dcode is a comma-separated key list. For example, "HS,HA" becomes [HS, HA], and
		// distBtnSearch then labels the district tab 地區(2).
		if (searchInfoDcode == null)
			searchInfoDcode = "";
		else if (!searchInfoDcode.equals("")) {
			distSelect = new ArrayList<String>(Arrays.asList(searchInfoDcode.split(",")));
			distBtnSearch();
		}

		if (searchInfoSaleType == null)
			searchInfoSaleType = "";
		if (searchInfoKeyword == null)
			searchInfoKeyword = "";

		// Passed prices are also written into the input fields, because priceSearch reads
		// searchInfoPrice1 and searchInfoPrice2 back from those fields.
		if (searchInfoPrice1 == null)
			searchInfoPrice1 = "";
		else
			listPrice1.setText(searchInfoPrice1);

		if (searchInfoPrice2 == null)
			searchInfoPrice2 = "";
		else
			listPrice2.setText(searchInfoPrice2);

		if (searchInfoRoom1 == null)
			searchInfoRoom1 = "";
		else
			roomSearch1.setText(searchInfoRoom1);

		if (searchInfoRoom2 == null)
			searchInfoRoom2 = "";
		else
			roomSearch2.setText(searchInfoRoom2);

		if (searchInfoSize1 == null)
			searchInfoSize1 = "";
		else
			sizeSearch1.setText(searchInfoSize1);

		if (searchInfoSize2 == null)
			searchInfoSize2 = "";
		else
			sizeSearch2.setText(searchInfoSize2);

		if (searchInfoYear1 == null)
			searchInfoYear1 = "";
		else
			yearSearch1.setText(searchInfoYear1);

		if (searchInfoYear2 == null)
			searchInfoYear2 = "";
		else
			yearSearch2.setText(searchInfoYear2);

		if (searchInfoSort == null)
			searchInfoSort = "";

		if (enterPage == null)
			enterPage = "";

		searchtitle = findViewById(R.id.SearchTitle);
		// A passed keyword shows the clear button, becomes the title and is saved to the search
		// history.
		if (searchInfoKeyword.length() > 0) {
			findViewById(R.id.bnamedelete).setVisibility(View.VISIBLE);
			searchtitle.setText(searchInfoKeyword);
			savePropSearchHis(searchInfoKeyword);
		}

		listPriceItem = findViewById(R.id.listPrice);
		priceText = findViewById(R.id.priceTextView);

		// Initialize price list
		if (searchInfoSaleType.equals("R"))
			priceItemData = getResources().getStringArray(R.array.prop_rent_list);
		else
			priceItemData = getResources().getStringArray(R.array.prop_price_list);
		// Runs after the price fields are filled above, because it reads them. It sets the price
		// tab label and, when a range is present without a sale type, sets the sale type to S.
		priceSearch();

		proplistview = findViewById(android.R.id.list);
		buttonTop = findViewById(R.id.buttonTop);
		buttonTop.setVisibility(View.INVISIBLE);

		// Shows the go-top button whenever the list has moved from its start. Checking
		// firstVisibleItem alone is not enough, because item 0 can be partly scrolled off, and
		// listIsAtTop catches that case.
		proplistview.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view,
								 int firstVisibleItem,
								 int visibleItemCount,
								 int totalItemCount) {
				if (firstVisibleItem == 0 && listIsAtTop())
					buttonTop.setVisibility(View.INVISIBLE);
				else
					buttonTop.setVisibility(View.VISIBLE);
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		priceItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, priceItemData);
		listPriceItem.setAdapter(priceItemAdapter);
		// Maps a band position to a minimum/maximum pair, where an empty string means open-ended.
		// Rent bands (sale type R) and sale bands use different numbers. For example, sale
		// position 3 gives 200 to 400, and position 6 gives 2000 with no upper limit. The pair is
		// written to the input fields because priceSearch reads the fields; then the panel closes
		// and the search reloads.
		listPriceItem.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						if (searchInfoSaleType.equals("R")) {
							switch (position) {
								case 0:
									searchInfoPrice1 = "";
									searchInfoPrice2 = "";
									break;
								case 1:
									searchInfoPrice1 = "";
									searchInfoPrice2 = "2500";
									break;
								case 2:
									searchInfoPrice1 = "2500";
									searchInfoPrice2 = "5000";
									break;
								case 3:
									searchInfoPrice1 = "5000";
									searchInfoPrice2 = "10000";
									break;
								case 4:
									searchInfoPrice1 = "10000";
									searchInfoPrice2 = "20000";
									break;
								case 5:
									searchInfoPrice1 = "20000";
									searchInfoPrice2 = "50000";
									break;
								case 6:
									searchInfoPrice1 = "50000";
									searchInfoPrice2 = "";
									break;
							}
							listPrice1.setText(searchInfoPrice1);
							listPrice2.setText(searchInfoPrice2);
						} else {
							switch (position) {
								case 0:
									searchInfoPrice1 = "";
									searchInfoPrice2 = "";
									break;
								case 1:
									searchInfoPrice1 = "";
									searchInfoPrice2 = "50";
									break;
								case 2:
									searchInfoPrice1 = "50";
									searchInfoPrice2 = "200";
									break;
								case 3:
									searchInfoPrice1 = "200";
									searchInfoPrice2 = "400";
									break;
								case 4:
									searchInfoPrice1 = "400";
									searchInfoPrice2 = "800";
									break;
								case 5:
									searchInfoPrice1 = "800";
									searchInfoPrice2 = "2000";
									break;
								case 6:
									searchInfoPrice1 = "2000";
									searchInfoPrice2 = "";
									break;
							}
							listPrice1.setText(searchInfoPrice1);
							listPrice2.setText(searchInfoPrice2);
						}
						priceSearch();
						hiddenView();
						reloadActivity();
					}
				}
		);

		listSaleType = findViewById(R.id.listSaleType);
		final String[] str = getResources().getStringArray(R.array.prop_lstype_list);
		saleTypeAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, str);
		listSaleType.setAdapter(saleTypeAdapter);
		// Changing the sale type clears the price inputs and swaps the band list: position 0 is S
		// and position 1 is R. It does not reload, and the applied price values stay as they were
		// until priceSearch reads the now-empty fields.
		listSaleType.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						listPrice1.setText("");
						listPrice2.setText("");
						switch (position) {
							case 0:
								searchInfoSaleType = "S";
								priceText.setText("售盤");
								priceItemData = getResources().getStringArray(R.array.prop_price_list);
								priceItemAdapter = new ArrayAdapter<String>(activity, R.layout.searchlistitem, priceItemData);
								listPriceItem.setAdapter(priceItemAdapter);
								break;
							case 1:
								searchInfoSaleType = "R";
								priceText.setText("租盤");
								priceItemData = getResources().getStringArray(R.array.prop_rent_list);
								priceItemAdapter = new ArrayAdapter<String>(activity, R.layout.searchlistitem, priceItemData);
								listPriceItem.setAdapter(priceItemAdapter);
								break;
						}
					}
				}
		);

		// Initialize usage type list
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);

		usageTextView = findViewById(R.id.usageTextView);
		if (searchInfoUsage > 0)
			usageTextView.setText(usageItemData[searchInfoUsage]);

		listUsageItem = (ListView) findViewById(R.id.listUsageItem);
		usageItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, usageItemData);
		listUsageItem.setAdapter(usageItemAdapter);
		// Records the usage index without reloading; usageSearch applies it. Choosing a usage
		// turns green form off, because createQueryString sends green form and usage only as
		// alternatives.
		listUsageItem.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						searchInfoUsage = position;
						if (searchInfoUsage > 0)
							usageTextView.setText(usageItemData[searchInfoUsage]);
						else
							usageTextView.setText("類別");

						isGfChecked = 0;
						CheckBox cbgf = findViewById(R.id.greenform);
						cbgf.setChecked(false);
					}
				}
		);

		// Restores the checkbox ticks from the passed flags; only the value 1 ticks a box.
		if (isGfChecked == 1) {
			CheckBox cbgf = findViewById(R.id.greenform);
			cbgf.setChecked(true);
		}

		if (isFhChecked == 1) {
			CheckBox cbfh = findViewById(R.id.firsthand);
			cbfh.setChecked(true);
		}

		if (isParkingChecked == 1) {
			CheckBox cbparking = findViewById(R.id.parking);
			cbparking.setChecked(true);
		}

		// Initialize region list
		listArea = findViewById(R.id.listArea);
		final String[] strRegion = getResources().getStringArray(R.array.new_region_list);
		distData = new String[0];
		distKeyData = new String[0];
		// Show distList according to the region passed in
		switch (searchInfoRegion) {
			case 1:
				distData = getResources().getStringArray(R.array.new_district_list_hk);
				distKeyData = getResources().getStringArray(R.array.new_district_key_hk);
				break;
			case 2:
				distData = getResources().getStringArray(R.array.new_district_list_kln);
				distKeyData = getResources().getStringArray(R.array.new_district_key_kln);
				break;
			case 3:
				distData = getResources().getStringArray(R.array.new_district_list_nte);
				distKeyData = getResources().getStringArray(R.array.new_district_key_nte);
				break;
			case 4:
				distData = getResources().getStringArray(R.array.new_district_list_ntw);
				distKeyData = getResources().getStringArray(R.array.new_district_key_ntw);
				break;
		}
		TextView distLabel = findViewById(R.id.distTextView);
		// searchInfoDistrict indexes distData, so it is only meaningful together with a region
		// that filled the array.
		if (searchInfoDistrict > 0)
			distLabel.setText(distData[searchInfoDistrict]);

		areaAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, strRegion);
		listArea.setAdapter(areaAdapter);
		// Position 0 (all) empties the list and clears every selected district. Positions 1 to 4
		// load that region's names and keys. distListChange then rebuilds the district adapter and
		// adjusts distSelect. The estate button is usable only once a specific region is chosen.
		listArea.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						// 0 All 1 HK 2 KLN 3 NTE 4 NTW
						listDist.setVisibility(android.view.View.VISIBLE);
						switch (position) {
							case 0:
								distData = new String[0];
								distKeyData = new String[0];
								distSelect.clear();
								break;
							case 1:
								distData = getResources().getStringArray(R.array.new_district_list_hk);
								distKeyData = getResources().getStringArray(R.array.new_district_key_hk);
								break;
							case 2:
								distData = getResources().getStringArray(R.array.new_district_list_kln);
								distKeyData = getResources().getStringArray(R.array.new_district_key_kln);
								break;
							case 3:
								distData = getResources().getStringArray(R.array.new_district_list_nte);
								distKeyData = getResources().getStringArray(R.array.new_district_key_nte);
								break;
							case 4:
								distData = getResources().getStringArray(R.array.new_district_list_ntw);
								distKeyData = getResources().getStringArray(R.array.new_district_key_ntw);
								break;
						}

						searchInfoRegion = position;
						distListChange();

						if (searchInfoRegion >= 1) {
							buttonEstateSetEnabled(true);
						} else {
							buttonEstateSetEnabled(false);
						}
					}
				}

		);
		// Show distList according to the regionList
		distListChange();
		// End Initialize region list

		listSort = findViewById(R.id.listSort);
		final String[] str2 = getResources().getStringArray(R.array.sort_list_name);
		sortItemAdapter = new ArrayAdapter<String>(this, R.layout.searchsortitem, str2);
		listSort.setAdapter(sortItemAdapter);
		// The sort value sent is the list position plus one, as a string, so tapping the first
		// entry sends sort=1. The search reloads straight away.
		listSort.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						searchInfoSort = (new StringBuilder()).append(position + 1).toString();
						reloadActivity();
						hiddenView();
					}
				}
		);

		// Initialize usage type list
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		grossItemData = getResources().getStringArray(R.array.prop_gross_list);
		gdnItemData = getResources().getStringArray(R.array.prop_gross_list);

		viewMoreGrossInput = findViewById(R.id.moreGrossInput);
		viewMoreGdnInput = findViewById(R.id.moreGdnInput);


		// Re-highlights the passed More choices; each helper also records its index as the pending
		// selection. ownerOnclick gets false so that owner value 1 (the second tab) is highlighted
		// instead of opening the owner-district dialog.
		if (searchInfoOwner > 0)
			ownerOnclick(ownerview[searchInfoOwner], false);

		if (searchInfoVr > 0)
			vrOnclick(vrview[searchInfoVr]);

		// roomOnclick and yearOnclick also rewrite the input fields and the applied room or year
		// values from the chosen tab. A passed tab therefore overrides the passed room or year
		// numbers.
		if (roomselect > 0)
			roomOnclick(roomview[roomselect]);

		if (yearselect > 0)
			yearOnclick(yearview[yearselect]);

		if (sizetypeselect == 1)
			onSizeTypeClicked(R.id.sizetype1);
		else if (sizetypeselect == 2)
			onSizeTypeClicked(R.id.sizetype2);

		// Updates the More tab's count label from the restored values.
		moreSetText();

		// First load. InitTask.onPreExecute builds the chips and query string from the state
		// restored above.
		initTask = new InitTask();
		initTask.execute(new Context[]{this});

		// Holds the estate names ticked in the estate dialog. It must exist before openEstate or
		// an estate row tap uses it.
		estateSelect = new ArrayList<>();
	}

	/**
	 * True when the list has no rows, or when its first child sits exactly at the list's top edge.
	 * A partly scrolled first row has a negative top, so this returns false for it.
	 */
	private boolean listIsAtTop() {
		if (proplistview.getChildCount() == 0) return true;
		return proplistview.getChildAt(0).getTop() == 0;
	}

	/**
	 * Rebuilds the district list for the current distData/distKeyData and shows it when a region
	 * value of 0 or more is set. For a specific region, it also adjusts distSelect so that the
	 * region has a selection.
	 */
	public void distListChange() {
		listDist = findViewById(R.id.listDist);
		if (searchInfoRegion >= 0)
			listDist.setVisibility(android.view.View.VISIBLE);
		// The inflater is assigned before DistAdapter is created, because the adapter's getView
		// uses it.
		distinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		distAdapter = new DistAdapter(distData, distKeyData);
		listDist.setAdapter(distAdapter);

		// remove wrong item from current hk/kln/nte/nw
		if (searchInfoRegion >= 1) {
			// The loop runs over a copy, so removing from distSelect does not disturb it.
			// Whole-region keys from allitems are removed. allAreaExist records whether any
			// remaining key belongs to the region now shown.
			ArrayList<String> distselectTmp = new ArrayList<String>(distSelect);

			boolean allAreaExist = false;
			for (int i = 0; i < distselectTmp.size(); i++) {
				String itemkey = distselectTmp.get(i);
				// remove all item
				if (Arrays.asList(allitems).contains(itemkey))
					distSelect.remove(itemkey);
				else
					// check if contain the region item
					if (Arrays.asList(distKeyData).contains(itemkey))
						allAreaExist = true;
			}
			// If nothing in the new region is selected, the list's first key is added. For
			// example, with [H] selected and region 2 chosen, H is removed as a whole-region key,
			// nothing matches region 2's keys, and region 2's first key becomes the selection.
			if (!allAreaExist)
				distSelect.add(distKeyData[0]);
		}
	}


	/**
	 * Dims the estate button to half opacity and makes it ignore taps when disabled. Enabling
	 * restores full opacity and taps.
	 */
	private void buttonEstateSetEnabled(boolean enabled) {
		Button buttonEstate = (Button) findViewById(R.id.buttonEstate);
		if (enabled) {
			buttonEstate.setAlpha(1f);
		}
		else {
			buttonEstate.setAlpha(0.5f);
		}
		buttonEstate.setClickable(enabled);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onStart() {
		super.onStart();

		// setAnalytics is inherited from ABListActivity and reports this screen name each time the
		// screen starts.
		setAnalytics("Property Search List Screen");
	}

	/**
	 * Returning to the screen closes any filter panel that was left open.
	 */
	public void onResume() {
		super.onResume();

		if (viewShow != null)
			hiddenView();
	}

	/**
	 * Back closes an open filter panel first, and leaves the screen only when no panel is open.
	 */
	@Override
	public void onBackPressed() {
		if (shearchViewShow == 1)
			hiddenView();
		else
			super.onBackPressed();
	}

	/**
	 * Starts a fresh search from the first page with the current filters. It shows the loading
	 * view, empties the row lists, redraws the district and More labels, hides the keyboard, then
	 * replaces any running InitTask with a new one.
	 */
	private void reloadActivity() {
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

		proplistview.setVisibility(View.GONE);

		// All row lists are cleared together so they stay index-aligned for the new results.
		// recordStart goes back to 0 so the first page is requested again.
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

		recordStart = 0;
		distBtnSearch();
		moreSetText();

		// Hides the soft keyboard that the price, room, size or year inputs may have opened.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

		// A load still running would show its own rows and clear the page this one is filling.
		if (initTask != null)
			initTask.cancel(true);
		initTask = new InitTask();
		initTask.execute(new Context[]{this});
	}

	/**
	 * Rebuilds queryString from the applied filters as a series of &name=value pairs, and sets
	 * hasDist, hasType and hasMore for the tab colours. It must run before downloadXML, which
	 * appends queryString to the request URL, so InitTask calls it in onPreExecute.
	 */
	public void createQueryString() {
		queryString = "";

		// Joins the keys with commas: [HS, HA] gives &district=HS,HA.
		if (distSelect.size() > 0) {
			String tempCode = "";
			for (int i = 0; i < distSelect.size(); i++) {
				if (!tempCode.equals(""))
					tempCode = tempCode + ",";
				tempCode = tempCode + distSelect.get(i);
			}
			queryString = queryString + "&district=" + tempCode;

			hasDist = true;
		} else
			hasDist = false;

		// Green form and usage are alternatives, while first-hand and parking can be added to
		// either. Each one sets the type tab label, so when several apply the label shows the last
		// in the order green form, first-hand, parking.
		hasType = false;
		if (isGfChecked == 1) {
			queryString = queryString + "&greenform=1";
			usageTextView.setText("綠表");
			hasType = true;
		} else {
			// Usage indices 1 to 8 each send one usage code. An index of 0 or -1 sends nothing and
			// leaves hasType false.
			if (searchInfoUsage > 0) {
				switch (searchInfoUsage) {
					case 1:
						queryString = queryString + "&usage=R";
						break;
					case 2:
						queryString = queryString + "&usage=H";
						break;
					case 3:
						queryString = queryString + "&usage=C";
						break;
					case 4:
						queryString = queryString + "&usage=OI";
						break;
					case 5:
						queryString = queryString + "&usage=P";
						break;
					case 6:
						queryString = queryString + "&usage=V";
						break;
					case 7:
						queryString = queryString + "&usage=M";
						break;
					case 8:
						queryString = queryString + "&usage=S";
						break;
				}
				hasType = true;
			}
		}

		if (isFhChecked == 1) {
			queryString = queryString + "&fh=1";
			usageTextView.setText("新盤");
			hasType = true;
		}

		if (isParkingChecked == 1) {
			queryString = queryString + "&parking=1";
			usageTextView.setText("連車位");
			hasType = true;
		}

		hasPrice = true;
		// The prices are parsed as floats and sent in that form, so "2500" is sent as 2500.0; the
		// text must therefore be numeric. A missing lower bound is replaced by a small floor (1
		// for rent, 0.001 for sale), and a missing upper bound is left out. Sale prices are
		// divided by 100 first, so a 50 to 200 range becomes price1=0.5&price2=2.0. With no sale
		// type, no price is sent.
		if (searchInfoSaleType.length() > 0) {
			if (searchInfoSaleType.equalsIgnoreCase("R")) {
				if (searchInfoPrice1.length() > 0) {
					float p1 = Float.valueOf(searchInfoPrice1).floatValue();
					queryString = queryString + "&rent1=" + p1;
				} else {
					queryString = queryString + "&rent1=1";
				}
				if (searchInfoPrice2.length() > 0) {
					float p2 = Float.valueOf(searchInfoPrice2).floatValue();
					queryString = queryString + "&rent2=" + p2;
				}
			} else if (searchInfoSaleType.equalsIgnoreCase("S")) {
				if (searchInfoPrice1.length() > 0) {
					float p1 = Float.valueOf(searchInfoPrice1).floatValue() / 100;
					queryString = queryString + "&price1=" + p1;
				} else {
					queryString = queryString + "&price1=0.001";
				}
				if (searchInfoPrice2.length() > 0) {
					float p2 = Float.valueOf(searchInfoPrice2).floatValue() / 100;
					queryString = queryString + "&price2=" + p2;
				}
			}
		}

		hasMore = false;
		if (searchInfoOwner > 0) {
			queryString = queryString + "&owner=" + searchInfoOwner;
			// The owner-district parameter is sent only for owner value 1.
			if (searchInfoOwner == 1)
				queryString = queryString + "&odt=" + searchInfoOwnerDistrict;
			hasMore = true;
		}
		Log.d("debug", "---- searchInfoOwner = " + searchInfoOwner + ", dt = " + searchInfoOwnerDistrict);

		if (searchInfoVr > 0) {
			queryString = queryString + "&vr=" + searchInfoVr;
			hasMore = true;
		}

		// The second room tab (roomselect 1) sends room1=O and ignores the numeric room range.
		if (roomselect == 1) {
			queryString = queryString + "&room1=O";
			hasMore = true;
		} else {
			if (searchInfoRoom1.length() > 0) {
				queryString = queryString + "&room1=" + searchInfoRoom1;
				hasMore = true;
			}
			if (searchInfoRoom2.length() > 0) {
				queryString = queryString + "&room2=" + searchInfoRoom2;
				hasMore = true;
			}
		}

		// Sizes are URL-encoded and sent under saleable or area names depending on sizetypeselect.
		// A filled size still sets hasMore even if the size type is neither 1 nor 2 and nothing is
		// appended.
		if (searchInfoSize1.length() > 0) {
			try {
				String sinfo1 = URLEncoder.encode(searchInfoSize1, "UTF-8");
				if (sizetypeselect == 1) {
					queryString = queryString + "&saleable1=" + sinfo1;
				} else if (sizetypeselect == 2) {
					queryString = queryString + "&area1=" + sinfo1;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			hasMore = true;
		}
		if (searchInfoSize2.length() > 0) {
			try {
				String sinfo2 = URLEncoder.encode(searchInfoSize2, "UTF-8");
				if (sizetypeselect == 1) {
					queryString = queryString + "&saleable2=" + sinfo2;
				} else if (sizetypeselect == 2) {
					queryString = queryString + "&area2=" + sinfo2;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			hasMore = true;
		}

		if (searchInfoYear1.length() > 0) {
			queryString = queryString + "&year1=" + searchInfoYear1;
			hasMore = true;
		}

		if (searchInfoYear2.length() > 0) {
			queryString = queryString + "&year2=" + searchInfoYear2;
			hasMore = true;
		}

		// The keyword is URL-encoded because it is free text and may contain spaces or non-ASCII
		// characters; it is sent as bldg.
		if (searchInfoKeyword.length() > 0) {
			try {
				String kw = URLEncoder.encode(searchInfoKeyword, "UTF-8");
				queryString = queryString + "&bldg=" + kw;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (searchInfoSort.length() > 0) {
			queryString = queryString + "&sort=" + searchInfoSort;
		}
	}

	/**
	 * Rebuilds the chip row that shows the applied filters. Each chip reflects the same fields
	 * that createQueryString sends. The row is hidden while its chips are rebuilt.
	 */
	private void searchItemCreate() {
		ViewGroup layout = findViewById(R.id.viewSearchItem);
		layout.setVisibility(View.GONE);
		layout.removeAllViews();
		// The heading chip comes first and cannot be removed.
		searchItemAdd(layout, SEARCHITEM_LABEL, "搜尋條件 :", "", false);


		// The sale type gets its own chip only when no price range is set, because the price
		// chip's unit already shows the type.
		if (searchInfoSaleType.equalsIgnoreCase("R")) {
			if ((searchInfoPrice1.length() == 0) && (searchInfoPrice2.length() == 0))
				searchItemAdd(layout, SEARCHITEM_SALETYPE, "租盤", "", false);
		} else if (searchInfoSaleType.equalsIgnoreCase("S")) {
			if ((searchInfoPrice1.length() == 0) && (searchInfoPrice2.length() == 0))
				searchItemAdd(layout, SEARCHITEM_SALETYPE, "售盤", "", false);
		}

		// Owner value 1 shows the owner district's name when one is set, using convDistrict; owner
		// value 2 has a plain chip.
		if (searchInfoOwner > 0) {
			if (searchInfoOwner == 1)
				searchItemAdd(layout, SEARCHITEM_OWNER, "業主盤" + (searchInfoOwnerDistrict.length() > 0 ? " - " + convDistrict(searchInfoOwnerDistrict) : ""), "", true);
			else if (searchInfoOwner == 2)
				searchItemAdd(layout, SEARCHITEM_OWNER, "代理盤", "", true);
		}

		if (searchInfoVr > 0) {
			if (searchInfoVr == 1)
				searchItemAdd(layout, SEARCHITEM_VR, "有VR", "", true);
			else if (searchInfoVr == 2)
				searchItemAdd(layout, SEARCHITEM_VR, "有影片", "", true);
			else if (searchInfoVr == 3)
				searchItemAdd(layout, SEARCHITEM_VR, "有VR或影片", "", true);
		}

		// Each selected district gets its own chip, tagged with its key so that a tap removes
		// exactly that key.
		String tempDistName, tempDistCode;
		if (distSelect.size() > 0) {
			for (int i = 0; i < distSelect.size(); i++) {
				tempDistCode = distSelect.get(i);
				tempDistName = convDistrict(tempDistCode);
				searchItemAdd(layout, SEARCHITEM_DISTRICT, tempDistName, tempDistCode, true);
			}
		}

		if (isGfChecked == 1) {
			searchItemAdd(layout, SEARCHITEM_GREENFORM, "綠表", "", true);
		} else {
			if (searchInfoUsage > 0) {
				tempDistName = convUsage(searchInfoUsage);
				searchItemAdd(layout, SEARCHITEM_USAGE, tempDistName, "", true);
			}
		}

		if (isFhChecked == 1) {
			searchItemAdd(layout, SEARCHITEM_FIRSTHAND, "新盤", "", true);
		}

		if (isParkingChecked == 1) {
			searchItemAdd(layout, SEARCHITEM_PARKING, "連車位", "", true);
		}

		// Rent ranges use 元 and sale ranges 萬. For example, a 5000 to 10000 rent shows
		// 5000-10000元, a sale minimum of 2000 alone shows 2000萬以上, and a sale maximum of 50 alone
		// shows 50萬以下.
		if (searchInfoSaleType.equalsIgnoreCase("R")) {
			tempDistName = "";
			if (searchInfoPrice1.length() > 0) {
				if (searchInfoPrice2.length() == 0)
					tempDistName = searchInfoPrice1 + "元以上";
				else
					tempDistName = searchInfoPrice1 + "-" + searchInfoPrice2 + "元";
			} else if (searchInfoPrice2.length() > 0)
				tempDistName = searchInfoPrice2 + "元以下";

			if (tempDistName.length() > 0)
				searchItemAdd(layout, SEARCHITEM_RENT, tempDistName, "", true);
		} else if (searchInfoSaleType.equalsIgnoreCase("S")) {
			tempDistName = "";
			if (searchInfoPrice1.length() > 0) {
				if (searchInfoPrice2.length() == 0)
					tempDistName = searchInfoPrice1 + "萬以上";
				else
					tempDistName = searchInfoPrice1 + "-" + searchInfoPrice2 + "萬";
			} else if (searchInfoPrice2.length() > 0)
				tempDistName = searchInfoPrice2 + "萬以下";

			if (tempDistName.length() > 0)
				searchItemAdd(layout, SEARCHITEM_PRICE, tempDistName, "", true);
		}

		// The room chip shows 開放式 for the second room tab. Otherwise equal bounds collapse to one
		// number: 1 and 1 give 1房, while 2 and 4 give 2-4房.
		if (roomselect == 1) {
			searchItemAdd(layout, SEARCHITEM_ROOM, "開放式", "", true);
		} else {
			tempDistName = "";
			if (searchInfoRoom1.length() > 0) {
				if (searchInfoRoom2.length() == 0)
					tempDistName = searchInfoRoom1 + "房以上";
				else if (searchInfoRoom1.equalsIgnoreCase(searchInfoRoom2))
					tempDistName = searchInfoRoom1 + "房";
				else
					tempDistName = searchInfoRoom1 + "-" + searchInfoRoom2 + "房";
			} else if (searchInfoRoom2.length() > 0)
				tempDistName = searchInfoRoom2 + "房以下";

			if (tempDistName.length() > 0)
				searchItemAdd(layout, SEARCHITEM_ROOM, tempDistName, "", true);
		}

		// The size chip text starts with the size type label, 實用 for type 1 or 建築 for type 2.
		String text_sizetype = "";
		if (sizetypeselect == 1) {
			text_sizetype = "實用 ";
		} else if (sizetypeselect == 2) {
			text_sizetype = "建築 ";
		}

		tempDistName = "";
		if (searchInfoSize1.length() > 0) {
			if (searchInfoSize2.length() == 0)
				tempDistName = searchInfoSize1 + "呎以上";
			else
				tempDistName = searchInfoSize1 + "-" + searchInfoSize2 + "呎";
		} else if (searchInfoSize2.length() > 0)
			tempDistName = searchInfoSize2 + "呎以下";

		if (tempDistName.length() > 0)
			searchItemAdd(layout, SEARCHITEM_SIZE, text_sizetype + tempDistName, "", true);

		// Year texts are parsed as integers, so they must be numeric, and 0 counts the same as
		// empty. Tracing the tab values: 0 and 1 give 1年新樓, 0 and 10 give 10年以下, 10 and 25 give
		// 10-25年, and 50 alone gives 50年以上.
		int tempY1 = 0, tempY2 = 0;
		if (searchInfoYear1.length() > 0)
			tempY1 = Integer.parseInt(searchInfoYear1);

		if (searchInfoYear2.length() > 0)
			tempY2 = Integer.parseInt(searchInfoYear2);

		tempDistName = "";
		if (tempY1 > 0) {
			if (tempY2 == 0)
				tempDistName = searchInfoYear1 + "年以上";
			else if (tempY1 == 1 && tempY2 == 1)
				tempDistName = "1年新樓";
			else
				tempDistName = searchInfoYear1 + "-" + searchInfoYear2 + "年";
		} else if (tempY2 > 0) {
			if (tempY2 == 1)
				tempDistName = "1年新樓";
			else
				tempDistName = searchInfoYear2 + "年以下";
		}

		if (tempDistName.length() > 0)
			searchItemAdd(layout, SEARCHITEM_YEAR, tempDistName, "", true);

		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds one chip TextView to the row. The label chip, removable chips and fixed chips each get
	 * their own style through a ContextThemeWrapper, because a style must be applied when the view
	 * is constructed.
	 */
	private void searchItemAdd(ViewGroup layout, int itemid, String value, String tag, boolean enable) {
		Context context;
		if (itemid == SEARCHITEM_LABEL)
			context = new ContextThemeWrapper(this, R.style.textSearchLabel);
		else if (enable)
			context = new ContextThemeWrapper(this, R.style.textSearchItemX);
		else
			context = new ContextThemeWrapper(this, R.style.textSearchItem);

		TextView input = new TextView(context);
		input.setText(value);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dps = 5;
		// Converts 5 dp to pixels for the right and bottom margins; on a screen of density 2.0
		// that is 10 px.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, getResources().getDisplayMetrics());
		param.setMargins(0, 0, pixels, pixels);
		input.setLayoutParams(param);
		input.setTag(tag);

		// Only removable chips get a click handler. It reads the tag back so a district chip can
		// say which key to remove; other chips carry an empty tag.
		if (enable) {
			final int finalItemid = itemid;
			input.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String tagvalue = view.getTag().toString();
					searchItemRemove(finalItemid, tagvalue);
				}
			});
		}
		layout.addView(input);
	}

	/**
	 * Clears the filter behind a tapped chip and reloads. Owner, size, year, room and VR reset
	 * both their tab highlight and their applied values. Usage, price, green form, first-hand and
	 * parking go through their reset methods, which reload themselves.
	 */
	private void searchItemRemove(int itemid, String value) {
		Log.d("debug", "==== itemid = " + itemid + ", value = " + value);
		int removeid;
		switch (itemid) {
			case SEARCHITEM_SALETYPE:
				break;
			case SEARCHITEM_OWNER:
				ownerOnclick(R.id.ownertab1, false);
				searchInfoOwner = 0;
				searchInfoOwnerDistrict = "";
				moreSetText();
				reloadActivity();
				break;
			// Removes the first selected key that matches the chip's tag, ignoring case, then
			// refreshes the district label and list before reloading.
			case SEARCHITEM_DISTRICT:
				if (distSelect.size() > 0) {
					for (int i = 0; i < distSelect.size(); i++) {
						if (distSelect.get(i).equalsIgnoreCase(value)) {
							removeid = i;
							distSelect.remove(removeid);
							Log.d("debug", "==== remove = " + removeid + ", value = " + value);
							break;
						}
					}
				}
				distBtnSearch();
				distAdapter.notifyDataSetChanged();
				listDist.setAdapter(distAdapter);
				reloadActivity();
				break;
			case SEARCHITEM_USAGE:
				resetUsageType(null);
				break;
			case SEARCHITEM_RENT:
				resetPrice(null);
				break;
			case SEARCHITEM_PRICE:
				resetPrice(null);
				break;
			case SEARCHITEM_GREENFORM:
				resetGreenform(null);
				break;
			case SEARCHITEM_FIRSTHAND:
				resetFirsthand(null);
				break;
			case SEARCHITEM_PARKING:
				resetParking(null);
				break;
			// sizeOnclick only clears the size input fields, so the applied size values are
			// cleared here as well before reloading.
			case SEARCHITEM_SIZE:
				sizeOnclick(R.id.sizetab0);
				searchInfoSize1 = "";
				searchInfoSize2 = "";
				moreSetText();
				reloadActivity();
				break;
			case SEARCHITEM_YEAR:
				yearOnclick(R.id.yeartab0);
				searchInfoYear1 = "";
				searchInfoYear2 = "";
				moreSetText();
				reloadActivity();
				break;
			case SEARCHITEM_ROOM:
				roomOnclick(R.id.roomtab1);
				searchInfoRoom1 = "";
				searchInfoRoom2 = "";
				moreSetText();
				reloadActivity();
				break;
			case SEARCHITEM_VR:
				vrOnclick(R.id.vrtab1);
				searchInfoVr = 0;
				moreSetText();
				reloadActivity();
				break;
		}
	}

	/**
	 * Fetches and parses one page of results into the page arrays and lastCount. It is called from
	 * InitTask.doInBackground and ListAdapter.cacheInBackground. It returns true only when the
	 * whole page parsed; on any exception lastCount is 0 and the totals and arrays may be left
	 * partly filled.
	 */
	public boolean downloadXML(int listIndex, int listCount) {
		boolean result = false;
		lastCount = 0;

		try {
			// Create URL (start, count)
			URL url;
			// The cid parameter is Utils.md5 of the full request URL followed by a string
			// resource. Because the query string and paging are inside the hashed part, every
			// parameter has to be in urlPage before the hash is taken.
			String signature, urlPage = "https://app.property.hk/agent/rss/property_search.php?agtcode=PROPERTYHK&tv=2&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + listIndex + "&count=" + listCount;
			String sign = urlPage + getResources().getString(R.string.KEY_PROPERTY);
			signature = Utils.md5(sign);
			url = new URL(urlPage + "&cid=" + signature);
			Log.d("debug", "----" + url);

			// Get document by URL
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = Utils.parseXML(db, url);
			dom.getDocumentElement().normalize();
			NodeList items = dom.getElementsByTagName("result");

			// Check the number of results
			lastCount = items.getLength();

			// Initialize list
			dRef = new String[lastCount];
			// Every page array is sized to the number of result elements, so index i in each array
			// refers to the i-th result.
			dThumbnail = new String[lastCount];
			dDist = new String[lastCount];
			dAddress = new String[lastCount];
			dGross = new String[lastCount];
			dSaleable = new String[lastCount];
			dUnitGross = new String[lastCount];
			dUnitSaleable = new String[lastCount];
			dPrice = new String[lastCount];
			dFloor = new String[lastCount];
			dRent = new String[lastCount];
			dUpdate = new String[lastCount];
			dCestate = new String[lastCount];
			dUsage = new String[lastCount];
			dGold = new String[lastCount];
			dShowFP = new String[lastCount];
			dShowval = new String[lastCount];
			dFirsthand = new String[lastCount];
			dBedroom = new String[lastCount];
			dLivingroom = new String[lastCount];
			dBathroom = new String[lastCount];
			dCarpark = new String[lastCount];
			dHasvideo = new String[lastCount];
			dGreenform = new String[lastCount];
			dHosprice = new String[lastCount];

			// Parse resultset attribute - photototal and total
			propertyTotal = "";
			photoTotal = "";
			// A response without a resultset element makes item(0) null, and the attribute access
			// throws. The catch below then treats the page as empty.
			Node nodeResultset = dom.getElementsByTagName("resultset").item(0);
			int intAttrLength = nodeResultset.getAttributes().getLength();
			for (int j = 0; j < intAttrLength; j++) {
				Node node = nodeResultset.getAttributes().item(j);
				String nodeName = node.getNodeName();
				if (nodeName.equalsIgnoreCase("total")) {
					propertyTotal = node.getNodeValue().trim();
				} else if (nodeName.equalsIgnoreCase("photototal")) {
					photoTotal = node.getNodeValue().trim();
				}
			}

			// Parse result attribute
			String nodeName;
			// Child elements are matched by name, ignoring case. Unknown names are skipped, and
			// fields that are absent stay null. Each value is the trimmed text of the element's
			// first child, so an element with no content throws and the catch drops the whole
			// page.
			for (int i = 0; i < lastCount; i++) {
				Node curItem = items.item(i);
				NodeList curItemChild = curItem.getChildNodes();
				// Create node list
				for (int j = 0; j < curItemChild.getLength(); j++) {
					Node nodeCur = curItemChild.item(j);
					nodeName = nodeCur.getNodeName();
					if (nodeName.equalsIgnoreCase("ref")) {
						dRef[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("thumbnail")) {
						dThumbnail[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("addr")) {
						dAddress[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("district")) {
						dDist[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("gross")) {
						dGross[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("saleable")) {
						dSaleable[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitpriceg")) {
						dUnitGross[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("unitprices")) {
						dUnitSaleable[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("price")) {
						dPrice[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("floor")) {
						dFloor[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("rent")) {
						dRent[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("update")) {
						dUpdate[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cestate")) {
						dCestate[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("greenform")) {
						dGreenform[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("hosprice")) {
						dHosprice[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("usage")) {
						dUsage[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("gold")) {
						dGold[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("showfp")) {
						dShowFP[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("showval")) {
						dShowval[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("firsthand")) {
						dFirsthand[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("bedroom")) {
						dBedroom[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("livingroom")) {
						dLivingroom[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("bathroom")) {
						dBathroom[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("carpark")) {
						dCarpark[i] = nodeCur.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("hasvideo")) {
						dHasvideo[i] = nodeCur.getFirstChild().getNodeValue().trim();
					}

				}
			}

			result = true;
		} // End try
		catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			// A failed page counts as none, so no partial page is appended.
			lastCount = 0;
		}
		return result;
	}

	/**
	 * Copies the last downloaded page into the row lists, formatting sizes and money on the way.
	 * It must run after a successful downloadXML and before the next one, because the next
	 * download replaces the page arrays. Its callers are InitTask.onPostExecute and
	 * ListAdapter.appendCachedData.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; i++) {
			if (dRef[i] != null)
				mRef.add(dRef[i]);
			else
				mRef.add("");

			if (dThumbnail[i] != null)
				mThumbnail.add(dThumbnail[i]);
			else
				mThumbnail.add("");

			if (dUsage[i] != null)
				mUsage.add(dUsage[i]);
			else
				mUsage.add("");

			if (dDist[i] != null)
				mDist.add(dDist[i]);
			else
				mDist.add("");

			if (dAddress[i] != null)
				mAddress.add(dAddress[i]);
			else
				mAddress.add("");

			// Sizes get their label and unit around the number: gross "700" becomes 建700呎, and
			// saleable values become 實…呎.
			if (dGross[i] != null)
				mGross.add("建" + dGross[i] + "呎");
			else
				mGross.add("");

			// Unit prices are parsed as doubles and shown rounded to whole dollars with an @
			// prefix: "12345.6" gives @$12,346.
			if (dUnitGross[i] != null) {
				Double dg = Double.parseDouble(dUnitGross[i]);
				mUnitGross.add("@" + amountFormat.format(dg));
			} else
				mUnitGross.add("");

			if (dSaleable[i] != null)
				mSaleable.add("實" + dSaleable[i] + "呎");
			else
				mSaleable.add("");

			if (dUnitSaleable[i] != null) {
				Double ds = Double.parseDouble(dUnitSaleable[i]);
				mUnitSaleable.add("@" + amountFormat.format(ds));
			} else
				mUnitSaleable.add("");

			if (dGreenform[i] != null)
				mGreenform.add(dGreenform[i]);
			else
				mGreenform.add("");

			// The price unit defaults to 萬. Values of 10000 or more are divided by 10000 and shown
			// with two decimals as 億: "850" gives $850 with unit 萬, while "12500" gives $1.25 with
			// unit 億.
			String priceUnit = "萬";

			if (dPrice[i] != null) {
				Double dp = Double.parseDouble(dPrice[i]);
				if (dp >= 10000.0) {
					dp = dp / 10000.0;
					mPrice.add(amount2dFormat.format(dp));
					priceUnit = "億";
				} else
					mPrice.add(amountFormat.format(dp));
			} else if (dHosprice[i] != null) {
				// Without a price, hosprice is formatted the same way. With neither value, both
				// the price and its unit are empty, and the row hides its price view.
				Double dp = Double.parseDouble(dHosprice[i]);
				if (dp >= 10000.0) {
					dp = dp / 10000.0;
					mPrice.add(amount2dFormat.format(dp));
					priceUnit = "億";
				} else
					mPrice.add(amountFormat.format(dp));
			} else {
				mPrice.add("");
				priceUnit = "";
			}
			mPriceUnit.add(priceUnit);

			// Rent is shown in whole dollars, for example "15000" gives $15,000. An empty rent
			// hides the rent view in ListAdapter.getView.
			if (dRent[i] != null) {
				Double dr = Double.parseDouble(dRent[i]);
				mRent.add(amountFormat.format(dr));
			} else
				mRent.add("");

			if (dFloor[i] != null)
				mFloor.add(dFloor[i]);
			else
				mFloor.add("");

			if (dCestate[i] != null)
				mCestate.add(dCestate[i]);
			else
				mCestate.add("");

			if (dGold[i] != null)
				mGold.add(dGold[i]);
			else
				mGold.add("");

			if (dFirsthand[i] != null)
				mFirsthand.add(dFirsthand[i]);
			else
				mFirsthand.add("");

			if (dShowFP[i] != null)
				mShowFP.add(dShowFP[i]);
			else
				mShowFP.add("");

			if (dShowval[i] != null)
				mShowval.add(dShowval[i]);
			else
				mShowval.add("");

			if (dBedroom[i] != null)
				mBedroom.add(dBedroom[i]);
			else
				mBedroom.add("");

			if (dLivingroom[i] != null)
				mLivingroom.add(dLivingroom[i]);
			else
				mLivingroom.add("");

			if (dBathroom[i] != null)
				mBathroom.add(dBathroom[i]);
			else
				mBathroom.add("");

			if (dCarpark[i] != null)
				mCarpark.add(dCarpark[i]);
			else
				mCarpark.add("");

			if (dHasvideo[i] != null)
				mHasvideo.add(dHasvideo[i]);
			else
				mHasvideo.add("");
		}

		// Update record start number
		recordStart = recordStart + lastCount;

		// Clear cache data for the next fetching
		dRef = null;
		// The page arrays are released once they are copied. recordStart has already moved on by
		// lastCount, so after a first full page the next request starts at 20.
		dThumbnail = null;
		dAddress = null;
		dGross = null;
		dSaleable = null;
		dPrice = null;
		dFloor = null;
		dRent = null;
		dUpdate = null;
		dCestate = null;
		dGold = null;
		dFirsthand = null;
		dShowFP = null;
		dShowval = null;
		dUsage = null;
		dUnitGross = null;
		dUnitSaleable = null;
		dGreenform = null;
		dHosprice = null;
		dBedroom = null;
		dLivingroom = null;
		dBathroom = null;
		dCarpark = null;
		dHasvideo = null;
	}

	/**
	 * Request code 888 is the keyword search started by btnKeywordOnClick; its returned keyword
	 * extra becomes the building/street keyword.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (reqCode == 888) {
				setBname(data.getStringExtra("keyword"));
			}
		}
	}

	/**
	 * Applies a building or street keyword. A non-empty value becomes the title, is saved to the
	 * history and shows the clear button. An empty value restores the default title and hides the
	 * button. Either way the search reloads.
	 */
	public void setBname(String bn) {
		View vb = findViewById(R.id.bnamedelete);

		if (bn.length() > 0) {
			searchtitle.setText(bn);
			savePropSearchHis(bn);
			vb.setVisibility(View.VISIBLE);
		} else {
			searchtitle.setText("大廈/街道搜尋");
			vb.setVisibility(View.GONE);
		}
		searchInfoKeyword = bn;
		reloadActivity();
	}

	public void resetBname(View view) {
		setBname("");
	}

	/**
	 * Opens SearchActivity for a keyword. The result comes back to onActivityResult under request
	 * code 888.
	 */
	public void btnKeywordOnClick(View view) {
		requestCode = 888;
		startActivityForResult(new Intent(this, SearchActivity.class), requestCode);
	}

	public void myfav(View view) {
		startActivity(new Intent(this, MyfavPropList.class));
	}

	/**
	 * When this screen was opened from the map, going back returns to that map instead of stacking
	 * a new MapSearchV2.
	 */
	public void btnMapsearchOnClick(View view) {
		if (enterPage.equals("map")) {
			// return to previous map screen
			onBackPressed();
		} else {
			startActivity(new Intent(this, MapSearchV2.class));
		}
	}

	/**
	 * Sets the district tab label to distData[idx], or to the default 地區 for -1, then closes the
	 * panels. idx must be a valid index into the current distData.
	 */
	public void distSearch(int idx) {
		viewShow = findViewById(R.id.DistView);
		TextView distLabel = findViewById(R.id.distTextView);

		if (idx > -1)
			distLabel.setText(distData[idx]);
		else
			distLabel.setText("地區");

		hiddenView();
	}

	/**
	 * Hides all five filter panels, clears the open-panel flag and viewShow, and recolours the
	 * tabs.
	 */
	public void hiddenView() {
		viewShow = findViewById(R.id.DistView);
		viewShow.setVisibility(View.GONE);
		viewShow = findViewById(R.id.PriceView);
		viewShow.setVisibility(View.GONE);
		viewShow = findViewById(R.id.UsageView);
		viewShow.setVisibility(View.GONE);
		viewShow = findViewById(R.id.MoreView);
		viewShow.setVisibility(View.GONE);
		viewShow = findViewById(R.id.SortView);
		viewShow.setVisibility(View.GONE);

		shearchViewShow = 0;
		viewShow = null;

		resetTab();
	}

	/**
	 * Clears every tab's background and colours its label. District, type and More labels are
	 * highlighted only when their has flag from createQueryString is true, while the price label
	 * is always highlighted.
	 */
	public void resetTab() {
		LinearLayout tempLL = findViewById(R.id.itemDist);
		TextView tempTV = findViewById(R.id.distTextView);
		tempLL.setBackgroundColor(Color.parseColor("#00ffffff"));
		if (hasDist)
			tempTV.setTextColor(Color.parseColor("#fff35d"));
		else
			tempTV.setTextColor(Color.parseColor("#ffffff"));

		tempLL = findViewById(R.id.itemPrice);
		tempLL.setBackgroundColor(Color.parseColor("#00ffffff"));
		tempTV = findViewById(R.id.priceTextView);
		tempTV.setTextColor(Color.parseColor("#fff35d"));

		tempLL = findViewById(R.id.itemRoom);
		tempLL.setBackgroundColor(Color.parseColor("#00ffffff"));
		tempTV = findViewById(R.id.usageTextView);
		if (hasType)
			tempTV.setTextColor(Color.parseColor("#fff35d"));
		else
			tempTV.setTextColor(Color.parseColor("#ffffff"));

		tempLL = findViewById(R.id.itemMore);
		tempLL.setBackgroundColor(Color.parseColor("#00ffffff"));
		tempTV = findViewById(R.id.moreTextView);
		if (hasMore)
			tempTV.setTextColor(Color.parseColor("#fff35d"));
		else
			tempTV.setTextColor(Color.parseColor("#ffffff"));
	}

	/**
	 * Opens the sort panel after closing any other panel.
	 */
	public void showSortView(View view) {
		hiddenView();
		viewShow = findViewById(R.id.SortView);
		viewShow.setVisibility(View.VISIBLE);
	}

	/**
	 * Scrolls the list back to its first row.
	 */
	public void goTopOnClick(View view) {
		proplistview.setSelection(0);
	}

	/**
	 * Opens panel idx (0 district, 1 price, 2 type, 3 more), closing the previously open one and
	 * marking its tab with a white background. idx -1 only closes the current panel.
	 */
	public void showView(int idx) {
		if (viewShow != null) {
			viewShow.setVisibility(View.GONE);
			shearchViewShow = 0;
		}

		LinearLayout tempLL;
		TextView tempTV;
		resetTab();
		if (idx > -1) {
			switch (idx) {
				case 0:
					viewShow = findViewById(R.id.DistView);
					tempLL = findViewById(R.id.itemDist);
					tempLL.setBackgroundColor(Color.parseColor("#ffffff"));
					tempTV = findViewById(R.id.distTextView);
					tempTV.setTextColor(Color.parseColor("#52acab"));

					// The estate button needs a specific region, the same rule as in the region
					// click handler.
					if (searchInfoRegion >= 1) {
						buttonEstateSetEnabled(true);
					} else {
						buttonEstateSetEnabled(false);
					}
					break;
				case 1:
					viewShow = findViewById(R.id.PriceView);
					tempLL = findViewById(R.id.itemPrice);
					tempLL.setBackgroundColor(Color.parseColor("#ffffff"));
					tempTV = findViewById(R.id.priceTextView);
					tempTV.setTextColor(Color.parseColor("#52acab"));
					break;
				case 2:
					viewShow = findViewById(R.id.UsageView);
					tempLL = findViewById(R.id.itemRoom);
					tempLL.setBackgroundColor(Color.parseColor("#ffffff"));
					tempTV = findViewById(R.id.usageTextView);
					tempTV.setTextColor(Color.parseColor("#52acab"));
					break;
				case 3:
					viewShow = findViewById(R.id.MoreView);
					tempLL = findViewById(R.id.itemMore);
					tempLL.setBackgroundColor(Color.parseColor("#ffffff"));
					tempTV = findViewById(R.id.moreTextView);
					tempTV.setTextColor(Color.parseColor("#52acab"));
					break;
			}

			shearchViewShow = 1;
			viewShow.setVisibility(View.VISIBLE);
		}
	}

	ArrayList<String> estateSelect;

	/**
	 * Shows the estate picker dialog for the selected districts and sale type, and loads its rows
	 * in a LoadPropertyEstateTask. OK turns the ticked estates into the keyword search, Reset
	 * unticks them all, and Cancel just closes.
	 */
	public void openEstate(View view) {
		final Dialog dialogEstate = new Dialog(this);
		dialogEstate.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogEstate.setContentView(getLayoutInflater().inflate(R.layout.property_estate, null));
		dialogEstate.show();

		// Set buttonCancel
		Button buttonCancel = dialogEstate.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogEstate.dismiss();
			}

		});

		// Set buttonOK
		Button buttonOK = dialogEstate.findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogEstate.dismiss();
				hiddenView();

				// The ticked estate names, joined with commas, become the keyword search. With
				// none ticked, the keyword is cleared.
				String estateNames = String.join(",", estateSelect);
				setBname(estateNames);
			}
		});

		// Set buttonReset
		Button buttonReset = dialogEstate.findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The ticks are cleared both in estateSelect and in each Estate, so recycled rows
				// redraw unticked.
				estateSelect.clear();
				ListView lv = dialogEstate.findViewById(R.id.lvEstate);
				EstateAdapter adapter = ((EstateAdapter) lv.getAdapter());
				// No list yet while the estates load or when none came.
				if (adapter == null)
					return;
				Estate estate;
				for (int i=0; i<adapter.getCount(); i++) {
					estate = adapter.getItem(i);
					if (estate.getmSelect()) estate.setmSelect(false);
				}
				adapter.notifyDataSetChanged();
			}
		});

		// Adjust height/width of dialogEstate
		Window window = dialogEstate.getWindow();
		float density = activity.getResources().getDisplayMetrics().density;
		// The dialog fills the screen minus 40 dp across and 80 dp down. On a 1080 px wide screen
		// of density 3.0, the width is 1080 - 120 = 960 px.
		int windowWidth = Utils.getDisplayWidthPx(this) - (int) (40*density);
		int windowHeight = Utils.getDisplayHeightPx(this) - (int) (80*density);
		window.setLayout(windowWidth, windowHeight);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Estates are requested for the comma-joined selected districts. Sale type S is sent as 1
		// and anything else as 2.
		String dt = String.join(",", distSelect);
		String saleType = (searchInfoSaleType.equalsIgnoreCase("S")) ? "1" : "2";
		new LoadPropertyEstateTask(dialogEstate, dt, saleType).execute(activity);
	}

	/**
	 * Clears every district and the region, resets the district label and reloads.
	 */
	public void resetDist(View view) {
		distSelect.clear();
		distAdapter.notifyDataSetChanged();
		listDist.setAdapter(distAdapter);
		searchInfoRegion = -1;
		searchInfoDistrict = -1;
		distSearch(-1);
		reloadActivity();
	}

	/**
	 * Applies the district panel: closes the panels and reloads.
	 */
	public void distBtnSearch(View view) {
		hiddenView();
		reloadActivity();
	}

	/**
	 * Labels the district tab from distSelect. One key shows its name from
	 * PropertyUtils.getDistName, several show the count (for example 地區(3)), and none shows the
	 * default 地區.
	 */
	public void distBtnSearch() {
		if (distSelect.size() > 0) {
			int count = distSelect.size();
			if (count <= 1)
				distView.setText(PropertyUtils.getDistName(distSelect.get(0)));
			else
				distView.setText("地區(" + count + ")");
		} else
			distView.setText("地區");
	}

	/**
	 * One estate row in the estate dialog. mSelect is its tick state, kept with the item so that a
	 * recycled row view redraws the right checkbox.
	 */
	public class Estate
	{
		private String mEstate;
		private String mDistrict;
		private boolean mSelect;

		public Estate (String estate, String district){
			this.mEstate = estate;
			this.mDistrict = district;
			this.mSelect = false;
		}

		public String getmEstate() {
			return mEstate;
		}
		public void setmEstate(String estate) {
			this.mEstate = estate;
		}

		public String getmDistrict() {
			return mDistrict;
		}
		public void setmDistrict(String district) {
			this.mDistrict = district;
		}

		public boolean getmSelect() {
			return mSelect;
		}
		public void setmSelect(boolean select) {
			this.mSelect = select;
		}

	}

	/**
	 * Inflates or reuses a row view and fills it from the Estate at that position, including the
	 * checkbox from mSelect.
	 */
	public class EstateAdapter extends ArrayAdapter<Estate> {
		private List<Estate> estateList = new ArrayList<>();
		private Context mContext;

		public EstateAdapter(Context context, ArrayList<Estate> list) {
			super(context, 0, list);
			mContext = context;
			estateList = list;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View listItem = convertView;
			if(listItem == null)
				listItem = LayoutInflater.from(mContext).inflate(R.layout.propertyestatelist,parent,false);

			Estate estate = estateList.get(position);

			TextView textEstate = (TextView) listItem.findViewById(R.id.textEstate);
			textEstate.setText(estate.getmEstate());

			TextView textDistrict = (TextView) listItem.findViewById(R.id.textDistrict);
			textDistrict.setText(estate.getmDistrict());

			CheckBox checkBoxSelect = (CheckBox) listItem.findViewById(R.id.checkBoxSelect);
			checkBoxSelect.setChecked(estate.getmSelect());

			return listItem;
		}

	}

	/**
	 * Loads the estate list for the dialog. The loading view shows in onPreExecute, the JSON
	 * request and parsing run in doInBackground, and onPostExecute shows either the list or the
	 * no-record view.
	 */
	protected class LoadPropertyEstateTask extends AsyncTask<Context, Integer, String> {
		Dialog dialog;
		ListView lvEstate;
		ArrayList<Estate> estateList;
		private int count = 0;
		View layoutLoading, layoutNoRecord;
		String dt, saleType;

		/**
		 * Looks the dialog's views up once. The dialog must already have its content view set,
		 * which openEstate does before starting this task.
		 */
		LoadPropertyEstateTask(Dialog dialog, String dt, String saleType) {
			this.dialog = dialog;
			this.dt = dt;
			this.saleType = saleType;
			estateList = new ArrayList<>();
			lvEstate = (ListView) dialog.findViewById(R.id.lvEstate);
			layoutLoading = dialog.findViewById(R.id.layoutLoading);
			layoutNoRecord = dialog.findViewById(R.id.layoutNoRecord);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			lvEstate.setVisibility(View.GONE);
			layoutNoRecord.setVisibility(View.GONE);
			layoutLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Context... arg0) {
			String result = null;

			String dtEncoded;
			try {
				// The district list is URL-encoded because it contains commas. If encoding fails,
				// the request goes out with an empty dt.
				dtEncoded = URLEncoder.encode(dt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				dtEncoded = "";
			}
			String urlString = "https://app.property.hk/agent/rss/property_estate.php?dt=" + dtEncoded + "&saleType=" + saleType;
			JSONParser jParser = new JSONParser();
			// A null result from JSONParser.getUrl means nothing came back, and it is reported as
			// XMLERROR.
			String jsonString = jParser.getUrl(urlString, 1);

			JSONArray jsonArray;
			if (jsonString != null) {
				try {
					jsonArray = new JSONArray(jsonString);
					count = jsonArray.length();

					JSONObject jsonObject;
					for (int i = 0; i < count; i++) {
						jsonObject = jsonArray.getJSONObject(i);

						// Each array element must have estate and district_name strings; getString
						// throws JSONException otherwise, which ends the parse.
						estateList.add(new Estate(jsonObject.getString("estate"), jsonObject.getString("district_name")));
					}

					result = "COMPLETE";
				} catch (JSONException e) {
					e.printStackTrace();
					result = "XMLERROR";
				}
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url");
				result = "XMLERROR";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// estateSelect is cleared on every load, so ticks from an earlier opening of the
			// dialog do not carry over. count stays 0 when the response was missing or was not a
			// JSON array, and then the no-record view shows.
			estateSelect.clear();

			if(count==0) {
				layoutLoading.setVisibility(View.GONE);
				layoutNoRecord.setVisibility(View.VISIBLE);
			} else {
				EstateAdapter adapter = new EstateAdapter(activity, estateList);
				lvEstate.setAdapter(adapter);
				// A tap toggles the estate's tick in both the Estate and the checkbox, and keeps
				// estateSelect in step by name. At most 5 can be ticked: a sixth tap shows an
				// alert and changes nothing.
				lvEstate.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						Estate estate = (Estate) adapterView.getAdapter().getItem(i);
						CheckBox checkBoxSelect = view.findViewById(R.id.checkBoxSelect);

						if (checkBoxSelect.isChecked()) {
							estate.setmSelect(false);
							checkBoxSelect.setChecked(false);

							estateSelect.remove(estate.getmEstate());
						} else {
							if (estateSelect.size() >= 5) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
								alertDialogBuilder.setMessage("最多選擇5個屋苑");
								alertDialogBuilder.setPositiveButton("確定", null);
								alertDialogBuilder.show();

								return;
							}

							estate.setmSelect(true);
							checkBoxSelect.setChecked(true);

							estateSelect.add(estate.getmEstate());
						}
					}
				});

				layoutLoading.setVisibility(View.GONE);
				lvEstate.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One load cycle. onPreExecute rebuilds the filter chips and the query string on the UI
	 * thread. The first page is fetched in the background, and the results are bound back on the
	 * UI thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		/**
		 * onPreExecute runs before the background step, so queryString is final before downloadXML
		 * reads it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			searchItemCreate();
			createQueryString();
			findViewById(R.id.viewSearchResult).setVisibility(View.INVISIBLE);
		}

		/**
		 * Fetches the page at recordStart, which reloadActivity resets to 0. inflater is assigned
		 * here because ListAdapter.getView, which uses it, runs only after this task has set the
		 * adapter.
		 */
		@Override
		protected String doInBackground(Context... params) {
			// Get the service for inflating the layouts
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Get XML from server
			if (downloadXML(recordStart, recordCount))
				return "COMPLETE";
			else
				return "XMLERROR";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Shows the error dialog on failure, fills in the totals, and then shows either the
		 * no-record view or the first page's rows.
		 */
		@Override
		protected void onPostExecute(String invokeStatus) {
			super.onPostExecute(invokeStatus);

			// Show message if there is error
			if (invokeStatus.equalsIgnoreCase("XMLERROR"))
				Dialogs.connectionFailed(activity);

			resetTab();

			((TextView) findViewById(R.id.textTotal)).setText(propertyTotal);
			((TextView) findViewById(R.id.textPhotoTotal)).setText(photoTotal);

			findViewById(R.id.viewSearchResult).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			// A failed download leaves lastCount at 0, so the no-record view appears together with
			// the error dialog.
			if (lastCount == 0)
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			else {
				findViewById(R.id.layoutNoRecord).setVisibility(View.GONE);
				proplistview.setVisibility(View.VISIBLE);

				// The wrapped adapter holds only the row numbers 0 to lastCount-1.
				// ListAdapter.getView reads the real values from the row lists by position.
				ArrayList<Integer> n = new ArrayList<Integer>();
				if (lastCount > 0) {
					PropList.this.appendRecord();
					for (int i = 0; i < lastCount; i++)
						n.add(Integer.valueOf(i));
				}

				proplistadapter = new ListAdapter(n);
				proplistview.setAdapter(proplistadapter);
				proplistview.setOnItemClickListener(
						new android.widget.AdapterView.OnItemClickListener() {
							// The position can be the trailing loading row, which has no data, so
							// it is checked against mRef first. A data row opens PropDetail with
							// that row's ref and cestate.
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (position < mRef.size()) {
									ViewHolder holder = (ViewHolder) view.getTag();

									PropListImage.setImageView(activity, holder.imageThumbnail);

									Intent intent = new Intent(PropList.this, PropDetail.class);
									Bundle bundle = new Bundle();
									bundle.putString("ref", mRef.get(position));
									bundle.putString("cestate", mCestate.get(position));
									intent.putExtras(bundle);
									startActivity(intent);
								}
							}
						}
				);
			}
		}
	}

	/**
	 * Label for the selected usage index 1 to 8, used for the usage chip; any other index gives an
	 * empty string. The indices match the codes in createQueryString, so index 1 sends usage=R and
	 * shows 住宅.
	 */
	private String convUsage(int u) {
		String result = "";
		switch (searchInfoUsage) {
			case 1:
				result = "住宅";
				break;
			case 2:
				result = "居屋";
				break;
			case 3:
				result = "商舖";
				break;
			case 4:
				result = "工商";
				break;
			case 5:
				result = "車位";
				break;
			case 6:
				result = "村屋";
				break;
			case 7:
				result = "倉地/農地/雜項";
				break;
			case 8:
				result = "服務式住宅";
		}
		return result;
	}

	/**
	 * Display name for a district key, used in the district and owner-district chips. An unknown
	 * key gives an empty string, so its chip has no text. H, K, NE and NW are the whole-region
	 * keys listed in allitems.
	 */
	private String convDistrict(String key) {
		String result = "";
		switch (key) {
			case "H":
				result = "全香港島";
				break;
			case "HS":
				result = "山頂/南區";
				break;
			case "HA":
				result = "香港仔";
				break;
			case "HWH":
				result = "黃竹坑";
				break;
			case "HPF":
				result = "薄扶林";
				break;
			case "HKT":
				result = "堅尼地城";
				break;
			case "HSY":
				result = "西營盤";
				break;
			case "HT":
				result = "中上環";
				break;
			case "HMA":
				result = "中半山/西半山";
				break;
			case "HMH":
				result = "東半山/跑馬地";
				break;
			case "HWB":
				result = "灣仔/銅鑼灣";
				break;
			case "HNP":
				result = "北角/北角半山/天后";
				break;
			case "HQB":
				result = "鰂魚涌";
				break;
			case "HSK":
				result = "筲箕灣/西灣河";
				break;
			case "HE":
				result = "柴灣/小西灣";
				break;
			case "K":
				result = "全九龍";
				break;
			case "KTS":
				result = "尖沙咀/九龍站";
				break;
			case "KY":
				result = "油麻地/旺角";
				break;
			case "KTK":
				result = "大角咀/奧運站";
				break;
			case "KSS":
				result = "深水埗/南昌站";
				break;
			case "KCS":
				result = "長沙灣";
				break;
			case "KLC":
				result = "荔枝角/美孚";
				break;
			case "KHH":
				result = "紅磡";
				break;
			case "KTW":
				result = "土瓜灣";
				break;
			case "KHM":
				result = "何文田";
				break;
			case "KKL":
				result = "九龍塘";
				break;
			case "KKC":
				result = "九龍城";
				break;
			case "KSK":
				result = "石硤尾/又一村";
				break;
			case "KSP":
				result = "新蒲崗";
				break;
			case "KW":
				result = "黃大仙/橫頭磡";
				break;
			case "KD":
				result = "鑽石山/牛池灣";
				break;
			case "KKB":
				result = "九龍灣";
				break;
			case "KA":
				result = "啟德站";
				break;
			case "KNT":
				result = "牛頭角";
				break;
			case "KT":
				result = "觀塘/藍田/油塘";
				break;
			case "NE":
				result = "全新界東";
				break;
			case "NTK":
				result = "將軍澳";
				break;
			case "NSK":
				result = "西貢/清水灣";
				break;
			case "NMO":
				result = "馬鞍山";
				break;
			case "NST":
				result = "沙田/大圍/火炭";
				break;
			case "NTP":
				result = "大埔";
				break;
			case "NFL":
				result = "粉嶺";
				break;
			case "NSS":
				result = "上水";
				break;
			case "NW":
				result = "全新界西";
				break;
			case "NKC":
				result = "葵涌";
				break;
			case "NTW":
				result = "荃灣";
				break;
			case "NC":
				result = "青山公路/深井";
				break;
			case "NTM":
				result = "屯門";
				break;
			case "NTS":
				result = "天水圍";
				break;
			case "NYL":
				result = "元朗/錦田";
				break;
			case "NTY":
				result = "青衣";
				break;
			case "NMW":
				result = "馬灣";
				break;
			case "NTC":
				result = "東涌";
				break;
			case "NDB":
				result = "愉景灣";
				break;
			case "NIS":
				result = "離島";
				break;
		}
		return result;
	}
	// End more item

	public void savePropSearchHis(String value) {
		// Keeps the last ten keywords in preference slots 0 to 9, newest in slot 0, with no
		// duplicates among slots 0 to 8. An empty value is not saved.
		if (value.length() > 0) {
			app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
			int i, insert_at = -1, overwrite_at = -1;

			// Check maximum number of records in preference
			for (i = 0; i < 9; i++) {
				// The new entry goes into the first empty slot among 0 to 8. If all nine are
				// filled, slot 9 is used, and its old value is pushed out by the shift below.
				if (app_preferences.getString(propSearchHisPrefix + i, "").length() == 0) {
					insert_at = i;
					break;
				}
			}
			// No blank record, use Cycle to add new one
			if (insert_at == -1)
				insert_at = 9;

			// Check if key exists before
			for (i = 0; i < 9; i++) {
				// A value already stored moves to the front instead of being added again: with A,
				// C, B stored, saving A shifts C to slot 1 and writes A to slot 0, giving A, C, B.
				if (app_preferences.getString(propSearchHisPrefix + i, "").equals(value)) {
					overwrite_at = i;
					break;
				}
			}
			if (overwrite_at != -1)
				insert_at = overwrite_at;

			editor = app_preferences.edit();
			// Each slot from insert_at down to 1 takes the value of the slot before it, then slot
			// 0 gets the new value. For example, A, B and an empty slot 2, saving C gives C, A, B.
			for (i = insert_at; i >= 1; i--) {
				String preTo = app_preferences.getString(propSearchHisPrefix + (i - 1), "");
				editor.putString(propSearchHisPrefix + i, preTo);
			}
			editor.putString(propSearchHisPrefix + "0", value);
			editor.apply();
		}
	}

	/**
	 * Endless list adapter over the row lists. The wrapped ArrayAdapter holds only row numbers;
	 * getView binds the data, and the last three overrides fetch and append the next page.
	 */
	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> list) {
			// R.id.textAddress is the text view the wrapped ArrayAdapter would fill. getView binds
			// its own rows, so that default binding is not used for data rows.
			super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// The trailing row shown while the next page loads. The spinner appears only when the
			// last page was full (20 rows), because a shorter page is treated as the end;
			// otherwise the row stays blank.
			View row = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount)
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions below the wrapped count are data rows. Any later position is the trailing
			// row, which the base class supplies.
			if (position < (getWrappedAdapter()).getCount()) {
				ViewHolder holder;
				// A new row looks up all its views once and keeps them in a ViewHolder in its tag;
				// a recycled row takes them from the tag.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.proplistitem, parent, false);
					holder = new ViewHolder();
					holder.imageThumbnail = convertView.findViewById(R.id.imageThumbnail);
					holder.imageIconPlay = convertView.findViewById(R.id.imageIconPlay);
					holder.textBname = convertView.findViewById(R.id.textBname);
					holder.textDist = convertView.findViewById(R.id.textDist);
					holder.textAddress = convertView.findViewById(R.id.textAddress);
					holder.textGross = convertView.findViewById(R.id.textGross);
					holder.textSaleable = convertView.findViewById(R.id.textSaleable);
					holder.textUnitGross = convertView.findViewById(R.id.textUnitGross);
					holder.textUnitSaleable = convertView.findViewById(R.id.textUnitSaleable);
					holder.textPrice = convertView.findViewById(R.id.textPrice);
					holder.textFloor = convertView.findViewById(R.id.textFloor);
					holder.textRent = convertView.findViewById(R.id.textRent);
					holder.textGold = convertView.findViewById(R.id.textGold);
					holder.textFirsthand = convertView.findViewById(R.id.textFirsthand);
					holder.textGF = convertView.findViewById(R.id.textGF);
					holder.textFloorPlan = convertView.findViewById(R.id.textFloorPlan);
					holder.textValuation = convertView.findViewById(R.id.textValuation);
					holder.textUsage = convertView.findViewById(R.id.textUsage);
					holder.viewPrice = convertView.findViewById(R.id.viewPrice);
					holder.viewRent = convertView.findViewById(R.id.viewRent);
					holder.textPriceUnit = convertView.findViewById(R.id.textPriceUnit);
					holder.viewGross = convertView.findViewById(R.id.viewGross);
					holder.viewSaleable = convertView.findViewById(R.id.viewSaleable);
					holder.textAreaLine = convertView.findViewById(R.id.textAreaLine);
					holder.viewBedroom = convertView.findViewById(R.id.viewBedroom);
					holder.textBedroom = convertView.findViewById(R.id.textBedroom);
					holder.viewLivingroom = convertView.findViewById(R.id.viewLivingroom);
					holder.textLivingroom = convertView.findViewById(R.id.textLivingroom);
					holder.viewBathroom = convertView.findViewById(R.id.viewBathroom);
					holder.textBathroom = convertView.findViewById(R.id.textBathroom);
					holder.viewCarpark = convertView.findViewById(R.id.viewCarpark);
					holder.textCarpark = convertView.findViewById(R.id.textCarpark);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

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

				// The thumbnail's tag is reset first so that a recycled row does not keep the
				// previous row's play icon. It carries the play icon view only for video items
				// (hasvideo 1). A row with no thumbnail hides the image.
				holder.imageIconPlay.setVisibility(View.GONE);
				holder.imageThumbnail.setTag(null);
				if (!mThumbnail.get(position).equals("")) {
					if (mHasvideo.get(position).equals("1"))
						holder.imageThumbnail.setTag(holder.imageIconPlay);
					imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
					holder.imageThumbnail.setVisibility(View.VISIBLE);
				} else {
					holder.imageThumbnail.setImageResource(R.drawable.placeholder);
					holder.imageThumbnail.setVisibility(View.GONE);
				}

				// Area views are hidden first, then shown by what is present: both sizes also show
				// the separator line, and a single size shows only its own view.
				holder.viewGross.setVisibility(View.GONE);
				holder.viewSaleable.setVisibility(View.GONE);
				holder.textAreaLine.setVisibility(View.GONE);
				if (mGross.get(position).length() > 0 && mSaleable.get(position).length() > 0) {
					holder.viewGross.setVisibility(View.VISIBLE);
					holder.viewSaleable.setVisibility(View.VISIBLE);
					holder.textAreaLine.setVisibility(View.VISIBLE);
				} else if (mGross.get(position).length() > 0)
					holder.viewGross.setVisibility(View.VISIBLE);
				else if (mSaleable.get(position).length() > 0)
					holder.viewSaleable.setVisibility(View.VISIBLE);

				if (mPrice.get(position).length() > 0)
					holder.viewPrice.setVisibility(View.VISIBLE);
				else
					holder.viewPrice.setVisibility(View.GONE);

				if (mRent.get(position).equals(""))
					holder.viewRent.setVisibility(View.GONE);
				else
					holder.viewRent.setVisibility(View.VISIBLE);

				if (!mGreenform.get(position).equals("Y")) {
					holder.textGF.setVisibility(View.VISIBLE);
				} else
					holder.textGF.setVisibility(View.GONE);

				// Gold values -5 and -3 choose the two badge texts; any other value hides the
				// badge.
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

				if (mShowFP.get(position).equals("1"))
					holder.textFloorPlan.setVisibility(View.VISIBLE);
				else
					holder.textFloorPlan.setVisibility(View.GONE);

				// INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the
				// same whether or not it shows.
				if (mShowval.get(position).equals("1"))
					holder.textValuation.setVisibility(View.VISIBLE);
				else
					holder.textValuation.setVisibility(View.INVISIBLE);

				if (mGreenform.get(position).equals("Y")) {
					holder.textGF.setVisibility(View.VISIBLE);
				} else
					holder.textGF.setVisibility(View.GONE);

				if (mFirsthand.get(position).equals("Y")) {
					holder.textFirsthand.setVisibility(View.VISIBLE);
				} else
					holder.textFirsthand.setVisibility(View.INVISIBLE);

				if (mBedroom.get(position).length() > 0) {
					holder.textBedroom.setText(mBedroom.get(position));
					holder.viewBedroom.setVisibility(View.VISIBLE);
				} else
					holder.viewBedroom.setVisibility(View.GONE);

				if (mLivingroom.get(position).length() > 0) {
					holder.textLivingroom.setText(mLivingroom.get(position));
					holder.viewLivingroom.setVisibility(View.VISIBLE);
				} else
					holder.viewLivingroom.setVisibility(View.GONE);

				if (mBathroom.get(position).length() > 0) {
					holder.textBathroom.setText(mBathroom.get(position));
					holder.viewBathroom.setVisibility(View.VISIBLE);
				} else
					holder.viewBathroom.setVisibility(View.GONE);

				// A carpark value of 1 shows the carpark view with no text; any other non-empty
				// value is shown as its text.
				if (mCarpark.get(position).length() > 0) {
					if (mCarpark.get(position).equalsIgnoreCase("1"))
						holder.textCarpark.setText("");
					else
						holder.textCarpark.setText(mCarpark.get(position));
					holder.viewCarpark.setVisibility(View.VISIBLE);
				} else
					holder.viewCarpark.setVisibility(View.GONE);
			} else
				convertView = super.getView(position, convertView, parent);

			return convertView;
		}

		@Override
		protected boolean cacheInBackground() {
			// Requests the page after the rows already appended. The result is true only when that
			// page had rows, so an empty or failed page returns false.
			downloadXML(recordStart, recordCount);
			return (lastCount > 0);
		}

		@Override
		protected void appendCachedData() {
			// A page asked for before a new search started belongs to the old search: it is dropped.
			if (lastCount > 0 && initTask.getStatus() == AsyncTask.Status.FINISHED) {
				// Placeholder numbers continue after the current count: with 20 rows and a full
				// next page, 20 to 39 are added.
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
				PropList.this.appendRecord();
				int i = a.getCount();
				for (int j = 0; j < lastCount; j++)
					a.add(Integer.valueOf(j + i));
			}
		}
	}

	/**
	 * View references for one list row, stored in the row's tag so that recycled rows skip the
	 * lookups. The detail click reads imageThumbnail from it.
	 */
	public static class ViewHolder {
		ImageView imageThumbnail, imageIconPlay;
		TextView textBname, textDist, textAddress, textGross, textSaleable;
		TextView textUnitGross, textUnitSaleable, textPrice, textPriceUnit, textFloor, textRent;
		TextView textGold, textFloorPlan, textValuation, textUsage, textFirsthand, textGF, textAreaLine;
		TextView textBedroom, textLivingroom, textBathroom, textCarpark;
		View viewPrice, viewRent, viewGross, viewSaleable, viewBedroom, viewLivingroom, viewBathroom, viewCarpark;
	}

	/**
	 * Tab tap from the layout; true lets the second owner tab open the owner-district dialog.
	 */
	public void ownerOnclick(View view) {
		ownerOnclick(view.getId(), true);
	}

	/**
	 * Highlights the given owner tab and records its index in ownerselect. When myprop is true,
	 * the second owner tab opens the district dialog instead and changes nothing else; that
	 * dialog's row tap later calls back here with false to highlight it.
	 */
	public void ownerOnclick(int id, boolean myprop) {

		if (id == R.id.ownertab2 && myprop) {
			openOwnerDistrict();
			return;
		}

		for (int i = 0; i < ownerview.length; i++) {
			TextView view = (TextView) findViewById(ownerview[i]);
			if (id == ownerview[i]) {
				view.setTextColor(ContextCompat.getColor(activity, R.color.searcherbluetext));
				view.setBackgroundResource(R.drawable.rounded_border_active);
				ownerselect = i;
			} else {
				view.setTextColor(Color.parseColor("#000000"));
				view.setBackgroundResource(R.drawable.rounded_border);
			}
		}
	}

	public void vrOnclick(View view) {
		vrOnclick(view.getId());
	}

	/**
	 * Highlights the given VR tab and records its index in vrselect. The applied searchInfoVr
	 * changes only in moreSearch.
	 */
	public void vrOnclick(int id) {
		for (int i = 0; i < vrview.length; i++) {
			TextView view = (TextView) findViewById(vrview[i]);
			if (id == vrview[i]) {
				view.setTextColor(ContextCompat.getColor(activity, R.color.searcherbluetext));
				view.setBackgroundResource(R.drawable.rounded_border_active);
				vrselect = i;
			} else {
				view.setTextColor(Color.parseColor("#000000"));
				view.setBackgroundResource(R.drawable.rounded_border);
			}
		}

	}

	public void roomOnclick(View view) {
		roomOnclick(view.getId());
	}

	/**
	 * Highlights the given room tab, records its index in roomselect and fills the room inputs.
	 * The first two tabs clear them, and the other five set both bounds to 1 through 5. The
	 * applied room values are updated straight away from the fields.
	 */
	public void roomOnclick(int id) {
		for (int i = 0; i < roomview.length; i++) {
			TextView view = (TextView) findViewById(roomview[i]);
			if (id == roomview[i]) {
				view.setTextColor(ContextCompat.getColor(activity, R.color.searcherbluetext));
				view.setBackgroundResource(R.drawable.rounded_border_active);
				roomselect = i;
			} else {
				view.setTextColor(ContextCompat.getColor(activity, R.color.darkgray));
				view.setBackgroundResource(R.drawable.rounded_border);
			}
		}

		switch (id) {
			case R.id.roomtab1:
				roomSearch1.setText("");
				roomSearch2.setText("");
				break;
			case R.id.roomtab2:
				roomSearch1.setText("");
				roomSearch2.setText("");
				break;
			case R.id.roomtab3:
				roomSearch1.setText("1");
				roomSearch2.setText("1");
				break;
			case R.id.roomtab4:
				roomSearch1.setText("2");
				roomSearch2.setText("2");
				break;
			case R.id.roomtab5:
				roomSearch1.setText("3");
				roomSearch2.setText("3");
				break;
			case R.id.roomtab6:
				roomSearch1.setText("4");
				roomSearch2.setText("4");
				break;
			case R.id.roomtab7:
				roomSearch1.setText("5");
				roomSearch2.setText("5");
				break;
		}
		searchInfoRoom1 = roomSearch1.getText().toString();
		searchInfoRoom2 = roomSearch2.getText().toString();
	}

	public void onSizeTypeClicked(View view) {
		onSizeTypeClicked(view.getId());
	}

	/**
	 * Ticks exactly one of the two size-type radio buttons and sets sizetypeselect to 1 or 2; any
	 * other id changes nothing.
	 */
	public void onSizeTypeClicked(int id) {
		RadioButton sizetype1 = (RadioButton) findViewById(R.id.sizetype1);
		RadioButton sizetype2 = (RadioButton) findViewById(R.id.sizetype2);
		switch (id) {
			case R.id.sizetype1:
				sizetype1.setChecked(true);
				sizetype2.setChecked(false);
				sizetypeselect = 1;
				break;
			case R.id.sizetype2:
				sizetype1.setChecked(false);
				sizetype2.setChecked(true);
				sizetypeselect = 2;
				break;
		}
	}

	public void sizeOnclick(View view) {
		sizeOnclick(view.getId());
	}

	/**
	 * Highlights the given size tab and fills the size inputs, for example 100 to 500 for the
	 * third tab. The applied size values change only in moreSearch, which reads the fields.
	 */
	public void sizeOnclick(int id) {
		for (int i = 0; i < sizeview.length; i++) {
			TextView view = (TextView) findViewById(sizeview[i]);
			if (id == sizeview[i]) {
				view.setTextColor(ContextCompat.getColor(activity, R.color.searcherbluetext));
				view.setBackgroundResource(R.drawable.rounded_border_active);
				sizeselect = i;
			} else {
				view.setTextColor(ContextCompat.getColor(activity, R.color.darkgray));
				view.setBackgroundResource(R.drawable.rounded_border);
			}
		}

		switch (id) {
			case R.id.sizetab0:
				sizeSearch1.setText("");
				sizeSearch2.setText("");
				break;
			case R.id.sizetab1:
				sizeSearch1.setText("");
				sizeSearch2.setText("100");
				break;
			case R.id.sizetab2:
				sizeSearch1.setText("100");
				sizeSearch2.setText("500");
				break;
			case R.id.sizetab3:
				sizeSearch1.setText("500");
				sizeSearch2.setText("1000");
				break;
			case R.id.sizetab4:
				sizeSearch1.setText("1000");
				sizeSearch2.setText("2000");
				break;
			case R.id.sizetab5:
				sizeSearch1.setText("2000");
				sizeSearch2.setText("");
				break;
		}
	}

	public void yearOnclick(View view) {
		yearOnclick(view.getId());
	}

	/**
	 * Highlights the given year tab, fills the year inputs and updates the applied year values
	 * from them. For example, the second tab gives 0 to 1 and the last tab gives 50 with no upper
	 * limit.
	 */
	public void yearOnclick(int id) {
		for (int i = 0; i < yearview.length; i++) {
			TextView view = (TextView) findViewById(yearview[i]);
			if (id == yearview[i]) {
				view.setTextColor(ContextCompat.getColor(activity, R.color.searcherbluetext));
				view.setBackgroundResource(R.drawable.rounded_border_active);
				yearselect = i;
			} else {
				view.setTextColor(ContextCompat.getColor(activity, R.color.darkgray));
				view.setBackgroundResource(R.drawable.rounded_border);
			}
		}

		switch (id) {
			case R.id.yeartab0:
				yearSearch1.setText("");
				yearSearch2.setText("");
				break;
			case R.id.yeartab1:
				yearSearch1.setText("0");
				yearSearch2.setText("1");
				break;
			case R.id.yeartab2:
				yearSearch1.setText("0");
				yearSearch2.setText("10");
				break;
			case R.id.yeartab3:
				yearSearch1.setText("10");
				yearSearch2.setText("25");
				break;
			case R.id.yeartab4:
				yearSearch1.setText("25");
				yearSearch2.setText("50");
				break;
			case R.id.yeartab5:
				yearSearch1.setText("50");
				yearSearch2.setText("");
				break;
		}
		searchInfoYear1 = yearSearch1.getText().toString();
		searchInfoYear2 = yearSearch2.getText().toString();
	}

	/**
	 * Applies the More panel: copies the pending owner, owner district and VR picks and the room,
	 * size and year fields into the applied filters, then closes the panels and reloads.
	 */
	public void moreSearch(View view) {
		searchInfoOwner = ownerselect;
		searchInfoOwnerDistrict = ownerDistSelect;
		searchInfoVr = vrselect;
		searchInfoRoom1 = roomSearch1.getText().toString();
		searchInfoRoom2 = roomSearch2.getText().toString();
		searchInfoSize1 = sizeSearch1.getText().toString();
		searchInfoSize2 = sizeSearch2.getText().toString();
		searchInfoYear1 = yearSearch1.getText().toString();
		searchInfoYear2 = yearSearch2.getText().toString();

		hiddenView();
		reloadActivity();
	}

	/**
	 * Counts the More categories in use (owner, VR, room, size and year, so at most 5), using both
	 * applied values and pending tab picks. For example, an owner tab plus a size range gives
	 * 更多(2).
	 */
	public void moreSetText() {
		int count = 0;
		if (searchInfoOwner > 0 || ownerselect > 0) {
			count++;
		}

		if (searchInfoVr > 0 || vrselect > 0) {
			count++;
		}

		if (!searchInfoRoom1.equals("") || !searchInfoRoom2.equals("") || roomselect > 0) {
			count++;
		}

		if (!searchInfoSize1.equals("") || !searchInfoSize2.equals("") || sizeselect > 0) {
			count++;
		}

		if (!searchInfoYear1.equals("") || !searchInfoYear2.equals("") || yearselect > 0) {
			count++;
		}

		if (count > 0) {
			moreTextView.setText("更多(" + count + ")");
		} else {
			moreTextView.setText("更多");
		}
	}

	/**
	 * Ticking green form clears usage, first-hand and parking, because the query sends green form
	 * only without them. The search reloads at once.
	 */
	public void onGreenFormClick(View view) {
		CheckBox cbgf = findViewById(R.id.greenform);
		if (cbgf.isChecked()) {
			isGfChecked = 1;
			searchInfoUsage = 0;

			CheckBox cbfh = findViewById(R.id.firsthand);
			cbfh.setChecked(false);
			isFhChecked = 0;

			CheckBox cbparking = findViewById(R.id.parking);
			cbparking.setChecked(false);
			isParkingChecked = 0;
		} else {
			isGfChecked = 0;
		}
		reloadActivity();
		hiddenView();
	}

	/**
	 * Ticking first-hand clears green form. It does not reload, so the change is sent with the
	 * next search.
	 */
	public void onFirsthandClick(View view) {
		CheckBox cbfh = findViewById(R.id.firsthand);
		if (cbfh.isChecked()) {
			isFhChecked = 1;
			CheckBox cbgf = findViewById(R.id.greenform);
			cbgf.setChecked(false);
			isGfChecked = 0;
		} else {
			isFhChecked = 0;
		}
	}

	/**
	 * Ticking parking clears green form. Like first-hand, it waits for the next search.
	 */
	public void onParkingClick(View view) {
		CheckBox cbparking = findViewById(R.id.parking);
		if (cbparking.isChecked()) {
			isParkingChecked = 1;
			CheckBox cbgf = findViewById(R.id.greenform);
			cbgf.setChecked(false);
			isGfChecked = 0;
		} else {
			isParkingChecked = 0;
		}
	}

	/**
	 * Clears only the usage index; green form, first-hand and parking stay. -1 and 0 both mean no
	 * usage to createQueryString.
	 */
	public void resetUsageType(View view) {
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		listUsageItem.setAdapter(usageItemAdapter);
		usageTextView.setText("類別");
		searchInfoUsage = -1;
		hiddenView();
		reloadActivity();
	}

	/**
	 * Clears the usage index and all three type checkboxes, then reloads.
	 */
	public void resetUsage(View view) {
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		listUsageItem.setAdapter(usageItemAdapter);
		usageTextView.setText("類別");
		searchInfoUsage = -1;
		isGfChecked = 0;
		CheckBox cbgf = findViewById(R.id.greenform);
		cbgf.setChecked(false);
		isFhChecked = 0;
		CheckBox cbfh = findViewById(R.id.firsthand);
		cbfh.setChecked(false);
		isParkingChecked = 0;
		CheckBox cbparking = findViewById(R.id.parking);
		cbparking.setChecked(false);
		hiddenView();
		reloadActivity();
	}

	/**
	 * After green form is cleared, the type label falls back to the usage name or 類別; then
	 * first-hand and, last, parking override it when ticked, the same order createQueryString
	 * uses.
	 */
	public void resetGreenform(View view) {
		isGfChecked = 0;
		CheckBox cbgf = findViewById(R.id.greenform);
		cbgf.setChecked(false);
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		if (searchInfoUsage > 0)
			usageTextView.setText(usageItemData[searchInfoUsage]);
		else
			usageTextView.setText("類別");

		if (isFhChecked == 1)
			usageTextView.setText("新盤");

		if (isParkingChecked == 1)
			usageTextView.setText("連車位");
		hiddenView();
		reloadActivity();
	}

	/**
	 * After first-hand is cleared, the label falls back to the usage name or 類別, and then green
	 * form and parking override it when ticked.
	 */
	public void resetFirsthand(View view) {
		isFhChecked = 0;
		CheckBox cbfh = findViewById(R.id.firsthand);
		cbfh.setChecked(false);
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		if (searchInfoUsage > 0)
			usageTextView.setText(usageItemData[searchInfoUsage]);
		else
			usageTextView.setText("類別");

		if (isGfChecked == 1)
			usageTextView.setText("綠表");

		if (isParkingChecked == 1)
			usageTextView.setText("連車位");
		hiddenView();
		reloadActivity();
	}

	/**
	 * After parking is cleared, the label falls back to the usage name or 類別, and then green form
	 * and first-hand override it when ticked.
	 */
	public void resetParking(View view) {
		isParkingChecked = 0;
		CheckBox cbparking = findViewById(R.id.parking);
		cbparking.setChecked(false);
		usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		if (searchInfoUsage > 0)
			usageTextView.setText(usageItemData[searchInfoUsage]);
		else
			usageTextView.setText("類別");

		if (isGfChecked == 1)
			usageTextView.setText("綠表");

		if (isFhChecked == 1)
			usageTextView.setText("新盤");
		hiddenView();
		reloadActivity();
	}

	/**
	 * Applies the type panel. Usage 8 also switches the search to rent, clears the price range and
	 * swaps in the rent bands before reloading.
	 */
	public void usageSearch(View view) {
		Log.d("debug", "========== usageSearch = " + searchInfoUsage);
		if (searchInfoUsage == 8) { // service apartment - set sale type to rent
			priceText.setText("租盤");
			searchInfoSaleType = "R";
			searchInfoPrice1 = "";
			searchInfoPrice2 = "";
			priceItemData = getResources().getStringArray(R.array.prop_rent_list);
			priceItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, priceItemData);
			listPriceItem.setAdapter(priceItemAdapter);
		}
		hiddenView();
		reloadActivity();
	}

	/**
	 * Returns every More tab to its first entry, clears the applied More filters and the More
	 * label, then reloads.
	 */
	public void resetMore(View v) {
		ownerOnclick(R.id.ownertab1, false);
		vrOnclick(R.id.vrtab1);
		roomOnclick(R.id.roomtab1);
		sizeOnclick(R.id.sizetab0);
		yearOnclick(R.id.yeartab0);

		searchInfoOwner = 0;
		searchInfoOwnerDistrict = "";
		searchInfoVr = 0;
		searchInfoRoom1 = "";
		searchInfoRoom2 = "";
		searchInfoSize1 = "";
		searchInfoSize2 = "";
		searchInfoYear1 = "";
		searchInfoYear2 = "";
		moreTextView.setText("更多");
		hiddenView();
		reloadActivity();
	}

	/**
	 * Clears the price range in both the applied values and the input fields, resets the price
	 * label to the sale type, then reloads.
	 */
	public void resetPrice(View view) {
		searchInfoPrice1 = "";
		searchInfoPrice2 = "";
		listPrice1.setText("");
		listPrice2.setText("");

		if (searchInfoSaleType.equals("R")) {
			priceText.setText("租盤");
			priceItemData = getResources().getStringArray(R.array.prop_rent_list);
			listPriceItem.setAdapter(priceItemAdapter);
		} else {
			priceText.setText("售盤");
			priceItemData = getResources().getStringArray(R.array.prop_price_list);
			listPriceItem.setAdapter(priceItemAdapter);
		}
		hiddenView();
		reloadActivity();
	}

	/**
	 * Applies the price inputs, closes the panels and reloads.
	 */
	public void priceSearch(View view) {
		priceSearch();
		hiddenView();
		reloadActivity();
	}

	/**
	 * Reads the price inputs into the applied range and labels the price tab from them. For
	 * example, 50 and 200 give 50-200萬, an empty minimum with 50 gives 50萬以下, and both empty show
	 * just 售盤 or 租盤.
	 */
	public void priceSearch() {
		searchInfoPrice1 = listPrice1.getText().toString();
		searchInfoPrice2 = listPrice2.getText().toString();

		String pricetxt = "";
		boolean text1 = searchInfoPrice1.length() > 0;
		boolean text2 = searchInfoPrice2.length() > 0;
		// Without a sale type (e.g. from MapSearchV2 or PropHis) the list shows sale bands, so a
		// chosen band searches sales.
		if (searchInfoSaleType.equals("") && (text1 || text2))
			searchInfoSaleType = "S";
		if (searchInfoSaleType.equals("S")) {
			if (text1 || text2) {
				if ((searchInfoPrice1.equals("")) & text2)
					pricetxt = searchInfoPrice2 + "萬以下";
				else if (searchInfoPrice2.equals(""))
					pricetxt = searchInfoPrice1 + "萬以上";
			}
			if (text1 & text2)
				priceText.setText(searchInfoPrice1 + "-" + searchInfoPrice2 + "萬");
			else
				priceText.setText(pricetxt);

			if ((searchInfoPrice1.equals("")) & (searchInfoPrice2.equals("")))
				priceText.setText("售盤");
		} else if (searchInfoSaleType.equals("R")) {
			if (text1 || text2) {
				if ((searchInfoPrice1.equals("")) & text2)
					pricetxt = searchInfoPrice2 + "元以下";
				else if (searchInfoPrice2.equals(""))
					pricetxt = searchInfoPrice1 + "元以上";
			}
			if (text1 & text2)
				priceText.setText(searchInfoPrice1 + "-" + searchInfoPrice2 + "元");
			else
				priceText.setText(pricetxt);

			if ((searchInfoPrice1.equals("")) & (searchInfoPrice2.equals("")))
				priceText.setText("租盤");
		}
	}

	/**
	 * Close handler for the panels' dismiss area.
	 */
	public void hidSearchView(View view) {
		hiddenView();
		shearchViewShow = 0;
	}

	/**
	 * Maps a tab tap to its panel: district, price, type or More; any other view only closes the
	 * open panel.
	 */
	public void fadeinout(View view) {
		switch (view.getId()) {
			case R.id.itemDist: // 地區
				showView(0);
				break;
			case R.id.itemPrice: // 價格
				showView(1);
				break;
			case R.id.itemRoom: // 類別
				showView(2);
				break;
			case R.id.itemMore: // 更多
				showView(3);
				break;
			default:
				showView(-1);
				break;
		}
	}

	/**
	 * Shows the owner-district dialog with the region list and the first region's districts. A
	 * district tap applies the owner filter at once; Cancel closes the dialog without changes.
	 */
	public void openOwnerDistrict() {
		dialogOwnerDistrict = new Dialog(this);
		dialogOwnerDistrict.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialogOwnerDistrict.setContentView(getLayoutInflater().inflate(R.layout.property_owner_district, null));
		dialogOwnerDistrict.show();

		// Set buttonCancel
		Button buttonCancel = dialogOwnerDistrict.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogOwnerDistrict.dismiss();
			}

		});

		// Adjust height/width of dialogOwnerDistrict
		Window window = dialogOwnerDistrict.getWindow();
		float density = activity.getResources().getDisplayMetrics().density;
		int windowWidth = Utils.getDisplayWidthPx(this) - (int) (40*density);
		int windowHeight = Utils.getDisplayHeightPx(this) - (int) (80*density);
		window.setLayout(windowWidth, windowHeight);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The dialog starts with no district ticked, and a choice is kept only if a row is tapped.
		ownerDistSelect = "";

		listOwnerArea = (ListView) dialogOwnerDistrict.findViewById(R.id.listOwnerArea);
		final String[] strRegion = getResources().getStringArray(R.array.owner_region_list);
		ownerDistData = getResources().getStringArray(R.array.owner_district_list_hk);
		ownerDistKeyData = getResources().getStringArray(R.array.owner_district_key_hk);

		ownerAreaAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, strRegion);
		listOwnerArea.setAdapter(ownerAreaAdapter);
		listOwnerArea.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					// Positions 0 to 3 choose a region; there is no "all" entry in this list. Its
					// district list then replaces the one shown.
					public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
						// 0 HK 1 KLN 2 NTE 3 NTW
						listOwnerDist.setVisibility(android.view.View.VISIBLE);
						switch (position) {
							case 0:
								ownerDistData = getResources().getStringArray(R.array.owner_district_list_hk);
								ownerDistKeyData = getResources().getStringArray(R.array.owner_district_key_hk);
								break;
							case 1:
								ownerDistData = getResources().getStringArray(R.array.owner_district_list_kln);
								ownerDistKeyData = getResources().getStringArray(R.array.owner_district_key_kln);
								break;
							case 2:
								ownerDistData = getResources().getStringArray(R.array.owner_district_list_nte);
								ownerDistKeyData = getResources().getStringArray(R.array.owner_district_key_nte);
								break;
							case 3:
								ownerDistData = getResources().getStringArray(R.array.owner_district_list_ntw);
								ownerDistKeyData = getResources().getStringArray(R.array.owner_district_key_ntw);
								break;
						}

						ownerDistListChange();
					}
				}

		);
		// Show distList according to the regionList
		ownerDistListChange();
	}
	/**
	 * Rebuilds the owner-district list for the current ownerDistData/ownerDistKeyData. Its
	 * inflater is assigned before the adapter that uses it is created.
	 */
	public void ownerDistListChange() {
		listOwnerDist = dialogOwnerDistrict.findViewById(R.id.listOwnerDist);
		listOwnerDist.setVisibility(android.view.View.VISIBLE);
		ownerDistinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ownerDistAdapter = new OwnerDistAdapter(ownerDistData, ownerDistKeyData);
		listOwnerDist.setAdapter(ownerDistAdapter);
	}

	/**
	 * Single-choice district list inside the owner-district dialog. distname and distKey are
	 * index-aligned.
	 */
	public class OwnerDistAdapter extends BaseAdapter {
		String[] distname;
		String[] distKey;

		public OwnerDistAdapter(String[] distname, String[] distKey) {
			this.distname = distname;
			this.distKey = distKey;
		}

		@Override
		public int getCount() {
			return distname.length;
		}

		@Override
		public Object getItem(int position) {
			return distname[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DistHolder holder;
			if (convertView == null) {
				convertView = ownerDistinflater.inflate(R.layout.searchdistitem, parent, false);
				holder = new DistHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (DistHolder) convertView.getTag();
			}
			holder.tv.setText(distname[position]);

			// Only the row whose key equals ownerDistSelect, ignoring case, shows the tick.
			if (ownerDistSelect.equalsIgnoreCase(distKey[position]))
				holder.img.setVisibility(View.VISIBLE);
			else
				holder.img.setVisibility(View.GONE);

			final DistHolder holdclick = holder;
			// A tap picks the key, highlights the second owner tab without reopening the dialog
			// (false), closes the dialog and applies every More choice at once through moreSearch.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holdclick.img.setVisibility(View.VISIBLE);
					ownerDistSelect = distKey[position];
					ownerOnclick(R.id.ownertab2, false);
					dialogOwnerDistrict.dismiss();
					moreSearch(v);
				}
			});
			return convertView;
		}
	}

	/**
	 * Row views for the district lists, kept in each row's tag.
	 */
	public class DistHolder {
		TextView tv;
		ImageView img;
	}

	/**
	 * Multi-choice district list for the region shown. A row is ticked when its key is in
	 * distSelect, and taps change distSelect directly. distname and distKey are index-aligned.
	 */
	public class DistAdapter extends BaseAdapter {
		String[] distname;
		String[] distKey;

		public DistAdapter(String[] distname, String[] distKey) {
			this.distname = distname;
			this.distKey = distKey;
		}

		@Override
		public int getCount() {
			return distname.length;
		}

		@Override
		public Object getItem(int position) {
			return distname[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removes every key in the given array from distSelect. It iterates over a copy so that
		 * the removals do not disturb the loop.
		 */
		private void deSelectDistrict(String[] districtToRemove) {
			ArrayList<String> distselect = new ArrayList<String>(distSelect);
			for (int i = 0; i < distselect.size(); i++) {
				String itemkey = distselect.get(i);
				if (Arrays.asList(districtToRemove).contains(itemkey))
					distSelect.remove(itemkey);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DistHolder holder;
			if (convertView == null) {
				convertView = distinflater.inflate(R.layout.searchdistitem, parent, false);
				holder = new DistHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (DistHolder) convertView.getTag();
			}
			holder.tv.setText(distname[position]);

			if (distSelect.contains(distKey[position]))
				holder.img.setVisibility(View.VISIBLE);
			else
				holder.img.setVisibility(View.GONE);

			final DistHolder holdclick = holder;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 全選 = remove 香港/九龍/新界東/新界西
					if (position == 0) {
						// Row 0 clears this list's picks, including row 0 itself, so the toggle
						// below adds it back. Tapping row 0 therefore leaves only that row ticked
						// for the list, unless five keys are already picked.
						deSelectDistrict(distKey);
						distAdapter.notifyDataSetChanged();
						listDist.setAdapter(distAdapter);
					} else {
						// 其他選項 remove 全選
						if (distSelect.size() > 0) {
							// Any other row first drops row 0's key, so the first entry and single
							// districts of this list are not selected together.
							String[] removeAllItem = {distKey[0]};
							deSelectDistrict(removeAllItem);
							distAdapter.notifyDataSetChanged();
							listDist.setAdapter(distAdapter);
						}
					}

					// A ticked row is unticked. An unticked row is added only while fewer than 5
					// keys are picked; otherwise an alert shows. With 5 picked, tapping a ticked
					// row still removes it, leaving 4.
					boolean distExist = false;
					int j;
					if (distSelect.size() > 0) {
						for (j = 0; j < distSelect.size(); j++) {
							if (distKey[position].equals(distSelect.get(j))) {
								holdclick.img.setVisibility(View.GONE);
								distSelect.remove(j);
								distExist = true;
							}
						}

						if (distSelect.size() >= 5) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PropList.this);
							alertDialogBuilder.setTitle("對不起! 只可選擇5個地區");
							alertDialogBuilder.setNegativeButton("OK", null);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						} else if (!distExist) {
							distSelect.add(distKey[position]);
							holdclick.img.setVisibility(View.VISIBLE);
						}
					} else {
						holdclick.img.setVisibility(View.VISIBLE);
						distSelect.add(distKey[position]);
					}

					// The estate button is usable only while at least one district is selected.
					if (distSelect.size() == 0)
						buttonEstateSetEnabled(false);
					else
						buttonEstateSetEnabled(true);
				}
			});
			return convertView;
		}
	}

}
