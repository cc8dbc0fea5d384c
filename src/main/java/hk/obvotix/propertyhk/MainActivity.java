/*
 * Runs the app's home screen. It has a right-side navigation drawer with expandable sub-menus, a
 * search panel in the list header, and a paged list of property listings that keeps loading as it
 * is scrolled. InitTask.doInBackground and ListAdapter.cacheInBackground call downloadXML, which
 * stages one page in the d* arrays and sets lastCount; appendRecord then turns that page into
 * display strings in the parallel m* lists and advances recordStart. The search panel keeps its
 * choices in searcherDistrict, searcherUsage and searcherSaleType and hands them to PropList.
 * onStart reacts to forum deep links, and onResume paces reload timestamps and a daily version
 * check.
 */
package hk.obvotix.propertyhk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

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

public class MainActivity extends ABListActivity {

	/**
	 * Set to this in onCreate and again in initMainHeader. It serves as the Context for dialogs,
	 * adapters and Utils calls made from inner classes and tasks.
	 */
	private Activity activity;
	/**
	 * Two minutes in milliseconds (2 × 60 × 1000 = 120000). onResume calls loadData only when more
	 * time than this has passed since reloadTime.
	 */
	private static final int UPDATE_EFFECT_TIME = 2 * 60 * 1000;

	/**
	 * Each MAINMENU_* value equals the row position of its entry in the menuItems1 array built in
	 * initMainMenu, so reordering that array means renumbering these constants.
	 */
	private static final int MAINMENU_HOME = 0;
	private static final int MAINMENU_PROPERTYSEARCH = 1;
	private static final int MAINMENU_LISTING = 2;
	private static final int MAINMENU_MULTIPLE = 3;
	private static final int MAINMENU_ARTICLE = 4;
	private static final int MAINMENU_NEWS = 5;
	private static final int MAINMENU_DATA = 6;
	private static final int MAINMENU_HANDBOOK = 7;
	private static final int MAINMENU_ABOUTUS = 8;

	/**
	 * Holds the main-menu row whose sub-menu was opened last. SubMenuItemClickListener passes it
	 * to subMenuSelectItem to tell which sub-menu a sub-item belongs to, and closeOtherSubMenu
	 * leaves that row open.
	 */
	int mainMenu_selected = MAINMENU_HOME;

	/**
	 * Sub-menu constants are row positions within the arrays built in subMenuPropertSearch,
	 * subMenuListing, subMenuArticle and subMenuHandbook. Values repeat across groups, so they
	 * only mean something together with mainMenu_selected.
	 */
	private static final int SUBMENU_PROPERTYSEARCH_PROPERTY = 0;
	private static final int SUBMENU_PROPERTYSEARCH__TRAN = 1;
	private static final int SUBMENU_PROPERTYSEARCH__AGENT = 2;
	private static final int SUBMENU_PROPERTYSEARCH_NEWPROPERTY = 3;
	private static final int SUBMENU_LISTING_INDEX = 0;
	private static final int SUBMENU_LISTING_AGENT = 1;
	private static final int SUBMENU_LISTING_DELETE = 2;
	private static final int SUBMENU_ARTICLE_INDEX = 0;
	private static final int SUBMENU_ARTICLE_MSG = 1;
	private static final int SUBMENU_ARTICLE_FORUM = 2;
	private static final int SUBMENU_ARTICLE_REG = 3;
	private static final int SUBMENU_HANDBOOK_FLOW = 0;
	private static final int SUBMENU_HANDBOOK_RENTVSBUY = 1;
	private static final int SUBMENU_HANDBOOK_1HANDVS2HAND = 2;
	private static final int SUBMENU_HANDBOOK_HOUSEBOOK = 3;
	private static final int SUBMENU_HANDBOOK_HOS = 4;
	private static final int SUBMENU_HANDBOOK_VILLAGE = 5;
	private static final int SUBMENU_HANDBOOK_EXPLORE = 6;
	private static final int SUBMENU_HANDBOOK_MAKEUP = 7;
	private static final int SUBMENU_HANDBOOK_UNLUCKY = 8;
	private static final int SUBMENU_HANDBOOK_CHECK = 9;
	private static final int SUBMENU_HANDBOOK_VALUATION = 10;
	private static final int SUBMENU_HANDBOOK_MORTGAGECAL = 11;
	private static final int SUBMENU_HANDBOOK_DICTIONARY = 12;
	private static final int SUBMENU_HANDBOOK_PDC = 13;
	private static final int SUBMENU_HANDBOOK_RENTCOMPASS = 14;
	private static final int SUBMENU_HANDBOOK_RELATIVELINK = 15;

	/**
	 * Row positions in the menuItems2 array of the bottom drawer list.
	 */
	private static final int BOTTOMMENU_MYFAV = 0;
	private static final int BOTTOMMENU_PROPHIS = 1;
	private static final int BOTTOMMENU_LISTING = 2;

	int bottomMenu_selected = BOTTOMMENU_MYFAV;

	/**
	 * Row views of the main-menu items that own a sub-menu, recorded the first time each one is
	 * opened. They stay null until then, which closeSubMenu tolerates.
	 */
	View viewMainMenu_PropertySearch = null;
	View viewMainMenu_Listing = null;
	View viewMainMenu_Article = null;
	View viewMainMenu_Handbook = null;

	/**
	 * Static and set in onCreate. NavDrawerAdapter and ListAdapter both inflate rows with it, so
	 * neither can build views before onCreate has run.
	 */
	private static LayoutInflater inflater;
	/**
	 * Static, so every instance of this activity shares it. getParameters sets it after acting on
	 * a forum link, so the link is not acted on again each time onStart runs.
	 */
	private static boolean isOpenForum = false;
	/**
	 * Search panel inflated in initMainHeader and added as the list header. It shifts every
	 * listing's list position up by one in the row click handler.
	 */
	View mainHeader;
	ListView proplistview;

	ListAdapter proplistadapter;
	/**
	 * Staging arrays for one downloaded page. downloadXML allocates them with lastCount slots,
	 * index i holding one field of the i-th result element; appendRecord copies them into the m*
	 * lists and then sets them to null. A field missing from a result stays null in its slot.
	 */
	private String[] dRef, dThumbnail, dDist, dAddress, dGross, dSaleable, dUnitGross, dUnitSaleable, dPrice;
	private String[] dFloor, dRent, dUpdate, dCestate, dUsage, dGold, dShowFP, dShowval, dHasvideo;
	private String[] dFirsthand, dBedroom, dLivingroom, dBathroom, dCarpark, dGreenform, dHosprice;

	private InitTask initTask;

	/**
	 * Extra query parameters for the listing request; createQueryString sets it to empty.
	 */
	private String queryString;
	/**
	 * Selected region codes (H, K, NE, NW) and district codes, in the order they were tapped.
	 * buttonSearchOnClick joins them with commas, and regionOnClick and districtOnClick refuse
	 * most additions once five entries are held.
	 */
	ArrayList<String> searcherDistrict = new ArrayList<String>();
	/**
	 * S for sale or R for rent, switched by tabBuyOnClick and tabRentOnClick and passed to
	 * PropList as saletype.
	 */
	String searcherSaleType = "S";
	/**
	 * Usage code parsed from the tapped usage view's tag; 0 is the value buttonResetOnClick
	 * restores together with the ALL highlight.
	 */
	int searcherUsage = 0;

	/**
	 * Time of the last loadData call in milliseconds. Starting at 0 makes the first onResume
	 * always call loadData.
	 */
	long reloadTime = 0;
	/**
	 * Region codes; each districtListX array holds the district codes of region X. The same codes
	 * are view tags and form the view id names textDistrict<code> that selectedTextDistrict and
	 * unSelectedTextDistrict look up.
	 */
	String districtAll[] = {"H", "K", "NE", "NW"};
	String districtListH[] = {"HS", "HA", "HWH", "HPF", "HKT", "HSY", "HT", "HMA", "HMH", "HWB", "HNP", "HQB", "HSK", "HE"};
	String districtListK[] = {"KTS", "KY", "KTK", "KSS", "KCS", "KLC", "KHH", "KTW", "KHM", "KKL", "KKC", "KSK", "KSP", "KW", "KD", "KKB", "KA", "KNT", "KT"};
	String districtListNE[] = {"NTK", "NSK", "NMO", "NST", "NTP", "NFL", "NSS"};
	String districtListNW[] = {"NKC", "NTW", "NC", "NTM", "NTS", "NYL", "NTY", "NMW", "NTC", "NDB", "NIS"};
	
	
	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;

	ListView lvLeftMenu;
	ListView lvBottomMenu;
	Toolbar toolbar;
	ImageButton menubtn;

	/**
	 * Set in CheckAppVersionUpdate.onPreExecute. Together with APP_UPDATE_CHECK (86400000 ms, 24
	 * hours) it limits version checks to one a day for this activity instance.
	 */
	long lastAppUpdateCheckTime = 0;
	private static final int APP_UPDATE_CHECK = 86400000;

	/**
	 * Accumulated display values for every loaded listing, one list per field. appendRecord adds
	 * exactly one entry per record to each list that the row view reads. The same index in each
	 * list therefore describes the same listing and matches the integer held in the wrapped
	 * adapter.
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
	 * Offset of the next page to request. appendRecord adds lastCount to it, so after one full
	 * page of 20 the next request uses start=20.
	 */
	int recordStart = 0;
	/**
	 * Page size sent to the server. A page shorter than this counts as the last one when
	 * getPendingView decides whether to show the loading indicator.
	 */
	final int recordCount = 20;
	/**
	 * Number of results in the latest download. It is reset to 0 at the start of downloadXML and
	 * on any failure, and appendRecord and the adapter read it afterwards.
	 */
	int lastCount = 0;
	private static final int SETTING_EFFECT_TIME = 1 * 24 * 60 * 60 * 1000;
	/**
	 * Thumbnail loader, set to CORRECT mode in onCreate. Each row passes it a thumbnail URL and
	 * the target ImageView.
	 */
	public final ImagePropDownloader imageDownloader = new ImagePropDownloader();
	/**
	 * Formats whole dollar amounts with grouping, e.g. 1234567 becomes $1,234,567. amount2dFormat
	 * keeps two decimals, e.g. 1.25 becomes $1.25.
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount2dFormat = new DecimalFormat("$#,##0.00");

	/**
	 * Installed versionName, compared as a float with the store version in CheckAppVersionUpdate.
	 * It is left empty if the package lookup fails.
	 */
	String currentVersion = "";

	/**
	 * Go-to-top button, hidden at start and then toggled by the scroll listener.
	 */
	Button buttonTop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		activity = this;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageDownloader.setMode(ImagePropDownloader.Mode.CORRECT);
		proplistview = (ListView) findViewById(android.R.id.list);
		buttonTop =(Button)findViewById(R.id.buttonTop);
		buttonTop.setVisibility(View.INVISIBLE);

		// Shows the go-to-top button as soon as the list leaves its top position, even when the
		// first row is only partly scrolled away.
		proplistview.setOnScrollListener(new AbsListView.OnScrollListener() {

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {

		    }

		    @Override
		    public void onScroll(
		        AbsListView view,
		        int firstVisibleItem,
		        int visibleItemCount,
		        int totalItemCount) {

		        // Hide the go-to-top button only while the list sits at its very top.
		        if (firstVisibleItem == 0 && listIsAtTop()) {
		            buttonTop.setVisibility(View.INVISIBLE);
		        } else {
		        	buttonTop.setVisibility(View.VISIBLE);
		        }
		    }
		});

		initMainMenu();
		initMainHeader();

		initTask = new InitTask();
		// Loads the first page in the background; its onPostExecute builds the adapter once the
		// data has arrived.
		initTask.execute(this);

		try {
			String packageName = activity.getPackageName();
		    currentVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
		    currentVersion = "";
		} 
	}

	/**
	 * Returns true when the list has no child views, or when its first child starts exactly at the
	 * top edge. A first row scrolled up by even one pixel has a negative top and gives false.
	 */
	private boolean listIsAtTop()   {
	int count = proplistview.getChildCount();
	    if (count == 0) {
	        return true; 
	    } else if (proplistview.getChildAt(0).getTop() != 0) {
	        return false;
	    } else {
	        return true;
	    }
	}

	/**
	 * Builds both drawer lists and wires the menu button. The button handler and the drawer
	 * listener both rotate the icon and swap its image, so the icon matches the drawer whether it
	 * was toggled by the button or by a swipe.
	 */
	public void initMainMenu() {

		menubtn = (ImageButton) findViewById(R.id.menubtn);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.dl_left);
		lvLeftMenu = (ListView) findViewById(R.id.lv_left_menu);

		// Order matters: each entry's index must equal its MAINMENU_* constant, because selectItem
		// switches on the clicked position.
		NavDrawerItem[] menuItems1 = {
				new NavDrawerItem("主頁"),
				new NavDrawerItem("揀樓/成交"),
				new NavDrawerItem("業主放盤"),
				new NavDrawerItem("宅谷按揭"),
				new NavDrawerItem("地產博客"),
				new NavDrawerItem("地產新聞"),
				new NavDrawerItem("數據公佈"),
				new NavDrawerItem("置業手冊"),
				new NavDrawerItem("關於我們"),
		};

		NavDrawerAdapter adapter = new NavDrawerAdapter(this, R.layout.slide_item_row, menuItems1);
		lvLeftMenu.setAdapter(adapter);
		lvLeftMenu.setOnItemClickListener(new DrawerItemClickListener());

		lvBottomMenu = (ListView) findViewById(R.id.lv_bottom_menu);

		// Order must match BOTTOMMENU_*, because bottomMenuSelectItem switches on the clicked
		// position.
		NavDrawerItem[] menuItems2 = {
				new NavDrawerItem("收藏樓盤"),
				new NavDrawerItem("瀏覽記錄"),
				new NavDrawerItem("即時免費放盤"),
		};

		adapter = new NavDrawerAdapter(this, R.layout.slide_item_row, menuItems2);
		lvBottomMenu.setAdapter(adapter);
		lvBottomMenu.setOnItemClickListener(new BottomMenuClickListener());

		menubtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The drawer sits on the end side, so the check and both the open and close calls
				// use Gravity.END.
				if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
					mDrawerLayout.closeDrawer(Gravity.END);
					startAnimation(menubtn, 0);
					menubtn.setImageResource(R.drawable.icon_menu);	
				} else {
					mDrawerLayout.openDrawer(Gravity.END);
					// 180 and 0 are absolute rotation targets, so repeated taps alternate between
					// the two angles instead of adding up.
					startAnimation(menubtn, 180);
					menubtn.setImageResource(R.drawable.micon_close);	
				}
			}	
		});

		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				toolbar,
				R.string.open,  /* "open drawer" description for accessibility */
				R.string.close  /* "close drawer" description for accessibility */
				) {
			@Override
			public void onDrawerOpened(View drawerView) {
				startAnimation(menubtn, 180);
				menubtn.setImageResource(R.drawable.micon_close);	
				super.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(View view) {
				startAnimation(menubtn, 0);
				menubtn.setImageResource(R.drawable.icon_menu);	
				super.onDrawerClosed(view);
			}
		};

		// syncState aligns the toggle with the drawer's current open or closed state before the
		// listener is registered.
		mDrawerToggle.syncState();
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	/**
	 * Attaches the search panel as the list header and prepares its state. That covers the forum
	 * preferences, the ALL region tab underlined as the default choice, and building-name
	 * autocomplete.
	 */
	public void initMainHeader() {
		mainHeader = getLayoutInflater().inflate(R.layout.main_header, null); 
		proplistview.addHeaderView(mainHeader); 

		// isOpenForum is static, so it is reset here and in onNewIntent. It keeps a deep link from
		// opening the forum more than once.
		isOpenForum = false;
		initForumData();

		activity = this;
		TextView textRegionALL = (TextView) mainHeader.findViewById(R.id.textRegionALL);
		textRegionALL.setPaintFlags(textRegionALL.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		final AutoCompleteTextView editBldg = (AutoCompleteTextView) findViewById(R.id.editBldg);
		// Suggestions are requested from the first typed character.
		editBldg.setThreshold(1);
		// The drop-down is the screen width minus 110 dp converted to pixels. At density 2.0 on a
		// 1080 px wide screen that is 1080 − 220 = 860 px.
		final float scale = activity.getResources().getDisplayMetrics().density;
		editBldg.setDropDownWidth((int)Utils.getDisplayWidth(activity) - (int)(110 * scale));
		editBldg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each non-blank change starts a new lookup. Text that trims to empty, such as the
				// reset clearing the field, starts none.
				String bldg = s.toString().trim();
				if (!bldg.isEmpty()) {
					new LoadBuildingTask(bldg).execute(activity);
				}		
			}
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(){
		super.onStart();
		getParameters();
		showBanner("hotlist");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("debug", "===== onResume");
		// Time elapsed since reloadTime decides whether loadData runs; the first resume always
		// qualifies because reloadTime starts at 0.
		if (System.currentTimeMillis() - reloadTime > UPDATE_EFFECT_TIME) {
			loadData();
		}

		setAnalytics("Home");

		// The update check is spaced a day apart, measured from the start of the previous check.
		if ((System.currentTimeMillis() - lastAppUpdateCheckTime) > APP_UPDATE_CHECK) {
			Log.d("debug", "===== CheckAppVersionUpdate = true");
			new CheckAppVersionUpdate().execute();
		} else {
			Log.d("debug", "===== CheckAppVersionUpdate = false");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	public void createQueryString() {
		// downloadXML appends queryString verbatim just before &start=, adding no separator of its
		// own.
		queryString = "";
	}

	/**
	 * Fetches one page of listings and parses it into the d* arrays, returning true only if the
	 * whole request and parse succeed. It only stages data; appendRecord must follow before the
	 * page shows. Any exception leaves lastCount at 0 and returns false, and the page is dropped
	 * as a whole. That includes a result child element that has no text node.
	 */
	public boolean downloadXML(int start, int count) {		
		boolean success = false;
		lastCount = 0;
		try {
			String baseurl = "https://app.homelisting.example/agent/rss/property_search.php?agtcode=PROPERTYHK&tv=2&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + start +"&count=" + count;
			// The cid parameter is the MD5 of the full request URL followed by a string resource,
			// computed before cid itself is appended.
			String password = getResources().getString(R.string.KEY_PROPERTY);
			String cid = Utils.md5(baseurl + password);
			URL url = new URL(baseurl + "&cid=" + cid);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();		
			Document doc = Utils.parseXML(db, url);
			// normalize merges adjacent text nodes, so getFirstChild returns a field's whole text.
			doc.getDocumentElement().normalize();

			NodeList items = doc.getElementsByTagName("result");
			// One slot per result element; every array below is sized to this count.
			lastCount = items.getLength();

			dRef = new String[lastCount];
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

			for (int i = 0; i < lastCount; i++) {
				// Child tags are matched case-insensitively. Tags not named here, and whitespace
				// text nodes between elements, fall through untouched.
				NodeList item = items.item(i).getChildNodes();
				for (int j = 0; j < item.getLength(); j++) {
					Node cData = item.item(j);				
					String childName = cData.getNodeName();         		    		
					if(childName.equalsIgnoreCase("ref")){
						dRef[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("thumbnail")){
						dThumbnail[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("addr")){
						dAddress[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("district")){
						dDist[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("gross")){
						dGross[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("saleable")){
						dSaleable[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("unitpriceg")){
						dUnitGross[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("unitprices")){
						dUnitSaleable[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("price")){
						dPrice[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("floor")){
						dFloor[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("rent")){
						dRent[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("update")){
						dUpdate[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("cestate")){
						dCestate[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("greenform")){
						dGreenform[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("hosprice")){
						dHosprice[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("usage")){
						dUsage[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("gold")){
						dGold[i] = cData.getFirstChild().getNodeValue().trim();
					}else if(childName.equalsIgnoreCase("showfp")){
						dShowFP[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("showval")){
						dShowval[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("firsthand")){
						dFirsthand[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("bedroom")){
						dBedroom[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("livingroom")){
						dLivingroom[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("bathroom")){
						dBathroom[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("carpark")){
						dCarpark[i] = cData.getFirstChild().getNodeValue().trim();
					} else if(childName.equalsIgnoreCase("hasvideo")){
						dHasvideo[i] = cData.getFirstChild().getNodeValue().trim();
					}
				}
			}

			success = true;

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
			lastCount = 0;
		}

		return success;

	}

	/**
	 * Converts the staged page into display strings, appends them to the m* lists, then advances
	 * recordStart and releases the arrays. It is called from InitTask.onPostExecute and
	 * ListAdapter.appendCachedData after a download that returned records. A null field becomes an
	 * empty string, which getView treats as missing.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; i++) {
			if(dRef[i] != null){
				mRef.add(dRef[i]);
			}else{
				mRef.add("");
			}
			if(dThumbnail[i] != null){
				mThumbnail.add(dThumbnail[i]);
			}else{
				mThumbnail.add("");
			}
			if(dUsage[i] != null){
				mUsage.add(dUsage[i]);
			}else{
				mUsage.add("");
			}
			if(dDist[i] != null){
				mDist.add(dDist[i]);
			}else{
				mDist.add("");
			}
			if(dAddress[i] != null){
				mAddress.add(dAddress[i]);
			}else{
				mAddress.add("");
			}		
			if(dGross[i] != null){
				// Area texts wrap the number, e.g. gross 650 becomes 建650呎; saleable area uses 實
				// instead of 建.
				mGross.add("建" + dGross[i] + "呎");
			}else{
				mGross.add("");
			}
			if(dUnitGross[i] != null){
				// Unit prices are rounded to whole dollars, e.g. 12345.6 becomes @$12,346.
				Double d = Double.parseDouble(dUnitGross[i]);
				mUnitGross.add("@" + amountFormat.format(d));
			}else{
				mUnitGross.add("");
			}
			if(dSaleable[i] != null){
				mSaleable.add("實" + dSaleable[i] + "呎");
			}else{
				mSaleable.add("");
			}
			if(dUnitSaleable[i] != null){
				Double d = Double.parseDouble(dUnitSaleable[i]);
				mUnitSaleable.add("@" + amountFormat.format(d));
			}else{
				mUnitSaleable.add("");
			}
			if(dGreenform[i] != null){
				mGreenform.add(dGreenform[i]);
			}else{
				mGreenform.add("");
			}
			// Price is in 萬 by default. From 10000 upward it is divided by 10000 and shown with
			// two decimals in 億, e.g. 12500 becomes $1.25 億 while 850 stays $850 萬. When price is
			// absent, hosprice is formatted the same way. When both are absent, price and unit are
			// empty, which hides the price view.
			String priceUnit = "萬";
			if(dPrice[i] != null){
				Double d = Double.parseDouble(dPrice[i]);
				if (d >= 10000) {
					d = d / 10000;
					mPrice.add(amount2dFormat.format(d));
					priceUnit = "億";
				} else {
					mPrice.add(amountFormat.format(d));
				}
			}else{
				if (dHosprice[i] == null){
					mPrice.add("");
					priceUnit = "";
				} else {
					Double d = Double.parseDouble(dHosprice[i]);
					if (d >= 10000) {
						d = d / 10000;
						mPrice.add(amount2dFormat.format(d));
						priceUnit = "億";
					} else {
						mPrice.add(amountFormat.format(d));
					}
				}
			}
			mPriceUnit.add(priceUnit);

			if(dRent[i] != null){
				// Rent is shown as whole dollars with no unit, e.g. 18000 becomes $18,000.
				Double d = Double.parseDouble(dRent[i]);
				mRent.add(amountFormat.format(d));
			}else{
				mRent.add("");
			}
			if(dFloor[i] != null){
				mFloor.add(dFloor[i]);
			}else{
				mFloor.add("");
			}
			if(dCestate[i] != null){
				mCestate.add(dCestate[i]);
			}else{
				mCestate.add("");
			}
			if(dGold[i] != null){
				mGold.add(dGold[i]);
			}else{
				mGold.add("");
			}
			if(dShowFP[i] != null){
				mShowFP.add(dShowFP[i]);
			}else{
				mShowFP.add("");
			}
			if(dShowval[i] != null){
				mShowval.add(dShowval[i]);
			}else{
				mShowval.add("");
			}
			if(dFirsthand[i] != null){
				mFirsthand.add(dFirsthand[i]);
			}else{
				mFirsthand.add("");
			}
			if(dBedroom[i] != null){
				mBedroom.add(dBedroom[i]);
			}else{
				mBedroom.add("");
			}
			if(dLivingroom[i] != null){
				mLivingroom.add(dLivingroom[i]);
			}else{
				mLivingroom.add("");
			}
			if(dBathroom[i] != null){
				mBathroom.add(dBathroom[i]);
			}else{
				mBathroom.add("");
			}
			if(dCarpark[i] != null){
				mCarpark.add(dCarpark[i]);
			}else{
				mCarpark.add("");
			}
			if(dHasvideo[i] != null){
				mHasvideo.add(dHasvideo[i]);
			}else{
				mHasvideo.add("");
			}		
		}
		// Moves the request offset past the records just appended, so the next cacheInBackground
		// fetches the following page.
		recordStart += lastCount;
		// Releasing the arrays frees the page; the next downloadXML allocates fresh ones.
		dRef = null;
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
		dShowFP = null;
		dShowval = null;
		dUsage = null;

		dUnitGross = null;
		dUnitSaleable = null;
		dGreenform = null;
		dHosprice = null;
		dFirsthand = null;
		dBedroom = null;
		dLivingroom = null;
		dBathroom = null;
		dCarpark = null;
		dHasvideo = null;
	}

	/**
	 * Animates the button's rotation property to the given absolute angle over 300 ms. The
	 * API-level check guards ObjectAnimator, which exists from API 11.
	 */
	public void startAnimation(ImageButton view, float rotate) {
		if (Build.VERSION.SDK_INT >= 11) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", rotate);     
	        animator.setDuration(300);
	        animator.start();   
		}
	}

	/**
	 * Jumps to position 0, which is the header holding the search panel.
	 */
	public void goTop() {
		proplistview.setSelection(0);
	}

	/**
	 * Returns true when the item toggles a sub-menu, so DrawerItemClickListener leaves the drawer
	 * open. Every other item opens its screen and returns false, so the drawer closes. Home only
	 * scrolls the list back to its header.
	 */
	public boolean selectItem(View view, int position) {
		// The selected index is stored before the sub-menu opens because SubMenuItemClickListener
		// uses it to route sub-item clicks. Only the sub-menu rows store it, so an open sub-menu
		// keeps routing after another main item is tapped.
		switch (position) {
		case MAINMENU_HOME:
			goTop();
			break;
		case MAINMENU_PROPERTYSEARCH:
			mainMenu_selected = position;
			subMenuPropertSearch(view);
			viewMainMenu_PropertySearch = view;
			return true;
		case MAINMENU_LISTING:
			mainMenu_selected = position;
			subMenuListing(view);
			viewMainMenu_Listing = view;
			return true;
		case MAINMENU_MULTIPLE:
			openMultiple();
			break;
		case MAINMENU_ARTICLE:
			mainMenu_selected = position;
			subMenuArticle(view);
			viewMainMenu_Article = view;
			return true;
		case MAINMENU_NEWS:
			openNews();
			break;
		case MAINMENU_DATA:
			openData();
			break;
		case MAINMENU_HANDBOOK:
			mainMenu_selected = position;
			subMenuHandbook(view);
			viewMainMenu_Handbook = view;
			return true;
		case MAINMENU_ABOUTUS:
			openContactUs();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Always returns false, so BottomMenuClickListener closes the drawer after every bottom-menu
	 * tap. bottomMenu_selected is recorded but not read here.
	 */
	public boolean bottomMenuSelectItem(View view, int position) {
		bottomMenu_selected = position;
		switch (position) {
		case BOTTOMMENU_MYFAV:
			openMyFav();
			break;
		case BOTTOMMENU_PROPHIS:
			openPropHis();
			break;
		case BOTTOMMENU_LISTING:
			openListing();
			break;
		default:
			break;
		}

		return false;
	}

	public void subMenuPropertSearch(View view) {
		NavDrawerItem[] menuItems = {
				new NavDrawerItem("揀樓"),
				new NavDrawerItem("買賣成交"),
				new NavDrawerItem("揀地產代理"),
				new NavDrawerItem("一手消耗表")
		};

		toggleSubMenu(view, menuItems);
	}

	public void subMenuListing(View view) {
		NavDrawerItem[] menuItems = {
				new NavDrawerItem("放盤主頁"),
				new NavDrawerItem("揀地產代理"),
				new NavDrawerItem("刪除樓盤")
		};

		toggleSubMenu(view, menuItems);
	}

	public void subMenuArticle(View view) {
		NavDrawerItem[] menuItems = {
				new NavDrawerItem("博客主頁"),
				new NavDrawerItem("所有回應"),
				new NavDrawerItem("地產論壇"),
				new NavDrawerItem("註冊成為會員")
		};

		toggleSubMenu(view, menuItems);
	}

	public void subMenuHandbook(View view) {
		NavDrawerItem[] menuItems = {
				new NavDrawerItem("置業流程"),
				new NavDrawerItem("租樓 vs 買樓"),
				new NavDrawerItem("一手 vs 二手"),
				new NavDrawerItem("睇樓書"),
				new NavDrawerItem("居屋百科"),
				new NavDrawerItem("村屋"),
				new NavDrawerItem("物業起底"),
				new NavDrawerItem("化妝樓"),
				new NavDrawerItem("凶宅"),
				new NavDrawerItem("驗樓 DIY"),
				new NavDrawerItem("即時估價"),
				new NavDrawerItem("按揭計算機"),
				new NavDrawerItem("英中詞彙"),
				new NavDrawerItem("買樓避雷針"),
				new NavDrawerItem("租屋指南針"),
				new NavDrawerItem("相關網站")
		};
		toggleSubMenu(view, menuItems);
	}

	/**
	 * Two-level dispatch: menu is the main-menu row that owns the sub-menu and position is the
	 * sub-item row. Positions with no case, and menus without a sub-menu, do nothing. The
	 * property-search and listing groups both use openAgent for their agent entries.
	 */
	public void subMenuSelectItem(int menu, View view, int position) {
		switch (menu) {
		case MAINMENU_PROPERTYSEARCH:			
			switch (position) {
			case SUBMENU_PROPERTYSEARCH_PROPERTY:
				openPropertySearch();
				break;
			case SUBMENU_PROPERTYSEARCH__TRAN:
				openTran();
				break;
			case SUBMENU_PROPERTYSEARCH__AGENT:
				openAgent();
				break;
			case SUBMENU_PROPERTYSEARCH_NEWPROPERTY:
				openNewProperty();
				break;
			}
			break;
		case MAINMENU_LISTING:
			switch (position) {
			case SUBMENU_LISTING_INDEX:
				openListing();
				break;
			case SUBMENU_LISTING_AGENT:
				openAgent();
				break;
			case SUBMENU_LISTING_DELETE:
				openPropertyDelete();
				break;
			}
			break;
		case MAINMENU_ARTICLE:
			switch (position) {
			case SUBMENU_ARTICLE_INDEX:
				openArticle();
				break;
			case SUBMENU_ARTICLE_MSG:
				openMsgList();
				break;
			case SUBMENU_ARTICLE_FORUM:
				openForum();
				break;
			case SUBMENU_ARTICLE_REG:
				openForumReg();
				break;
			}
			break;
		case MAINMENU_HANDBOOK:
			switch (position) {
			case SUBMENU_HANDBOOK_FLOW:
				openHandBook_flow();
				break;
			case SUBMENU_HANDBOOK_RENTVSBUY:
				openHandBook_rentvsbuy();
				break;
			case SUBMENU_HANDBOOK_1HANDVS2HAND:
				openHandBook_1handvs2hand();
				break;
			case SUBMENU_HANDBOOK_HOUSEBOOK:
				openHandBook_housebook();
				break;
			case SUBMENU_HANDBOOK_HOS:
				openHandBook_hos();
				break;
			case SUBMENU_HANDBOOK_VILLAGE:
				openHandBook_village();
				break;
			case SUBMENU_HANDBOOK_EXPLORE:
				openHandBook_explore();
				break;
			case SUBMENU_HANDBOOK_MAKEUP:
				openHandBook_makeup();
				break;
			case SUBMENU_HANDBOOK_UNLUCKY:
				openUnlucky();
				break;
			case SUBMENU_HANDBOOK_CHECK:
				openHandBook_check();
				break;
			case SUBMENU_HANDBOOK_VALUATION:
				openHandBook_valuation();
				break;
			case SUBMENU_HANDBOOK_MORTGAGECAL:
				openMortcal();
				break;
			case SUBMENU_HANDBOOK_DICTIONARY:
				openHandBook_dictionary();
				break;
			case SUBMENU_HANDBOOK_PDC:
				openHandBook_pdc();
				break;
			case SUBMENU_HANDBOOK_RENTCOMPASS:
				openHandBook_rentcompass();
				break;
			case SUBMENU_HANDBOOK_RELATIVELINK:
				openHandBook_relativelink();
				break;
			}
			break;
		}

	}

	/**
	 * Opens or closes the sub-menu nested in a main-menu row. The sub-list adapter is created only
	 * the first time the row opens, so later calls ignore items. Opening also closes any other
	 * open sub-menu, which relies on mainMenu_selected having been set to this row before the
	 * call.
	 */
	public void toggleSubMenu(View view, final NavDrawerItem[] items) {
		View viewSubMenu = view.findViewById(R.id.viewSubMenu);
		if (viewSubMenu.getVisibility() == View.VISIBLE) {
			closeSubMenu(view);
		} else {
			ListView lvSubMenu = (ListView) view.findViewById(R.id.lvSubMenu);
			if (lvSubMenu.getAdapter() == null) {
				NavDrawerAdapter adapter = new NavDrawerAdapter(this, R.layout.submenu_slide_item_row, items);
				lvSubMenu.setAdapter(adapter);
				lvSubMenu.setOnItemClickListener(new SubMenuItemClickListener());
			}

			showSubMenu(view);	
			closeOtherSubMenu();
		}
	}

	/**
	 * Closes each remembered sub-menu row except the one for mainMenu_selected, so at most one
	 * stays expanded.
	 */
	public void closeOtherSubMenu() {
		if (mainMenu_selected != MAINMENU_PROPERTYSEARCH) {
			closeSubMenu(viewMainMenu_PropertySearch);
		}
		if (mainMenu_selected != MAINMENU_LISTING) {
			closeSubMenu(viewMainMenu_Listing);
		}
		if (mainMenu_selected != MAINMENU_ARTICLE) {
			closeSubMenu(viewMainMenu_Article);
		}
		if (mainMenu_selected != MAINMENU_HANDBOOK) {
			closeSubMenu(viewMainMenu_Handbook);
		}	
	}

	/**
	 * An expanded row shows a down arrow. closeSubMenu restores the right arrow and removes the
	 * sub-list from the layout with GONE.
	 */
	public void showSubMenu(View view) {
		View viewSubMenu = view.findViewById(R.id.viewSubMenu);
		ImageView imageArrow = (ImageView)view.findViewById(R.id.imageArrow);					
		imageArrow.setImageResource(R.drawable.micon_arrowdown);
		viewSubMenu.setVisibility(View.VISIBLE);
	}

	public void closeSubMenu(View view) {
		if (view == null) {
			return;
		}
		View viewSubMenu = view.findViewById(R.id.viewSubMenu);
		ImageView imageArrow = (ImageView)view.findViewById(R.id.imageArrow);					
		imageArrow.setImageResource(R.drawable.micon_arrowright);
		viewSubMenu.setVisibility(View.GONE);
	}

	/**
	 * Closes the drawer and resets the menu button's angle and icon, the same steps as
	 * onDrawerClosed.
	 */
	public void closeMenu() {
		mDrawerLayout.closeDrawer(Gravity.END);
		startAnimation(menubtn, 0);
		menubtn.setImageResource(R.drawable.icon_menu);	
	}

	/**
	 * Closes the drawer after any main-menu tap except one that toggles a sub-menu.
	 */
	public class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if (!selectItem(view, position)) {
				closeMenu();
			}
		}
	}

	public class BottomMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			if (!bottomMenuSelectItem(view, position)) {
				closeMenu();
			}
		}
	}

	/**
	 * Routes a sub-item by the owning main-menu row held in mainMenu_selected, then always closes
	 * the drawer.
	 */
	public class SubMenuItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			subMenuSelectItem(mainMenu_selected, view, position);
			closeMenu();
		}
	}

	/**
	 * Label for one drawer or sub-menu row.
	 */
	public class NavDrawerItem {
		public String name;
		public NavDrawerItem(String name) {
			this.name = name;
		}
	}

	/**
	 * Caches the label view in a drawer row's tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolderMainMenu {
		TextView textViewName;
	}

	/**
	 * Renders drawer and sub-menu rows from a fixed item array, reusing recycled views through the
	 * ViewHolderMainMenu kept in each row's tag. It uses the static inflater, so onCreate must
	 * have run first.
	 */
	public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

		Context context;
		int layoutResourceId;
		NavDrawerItem data[] = null;

		public NavDrawerAdapter(Context context, int layoutResourceId, NavDrawerItem[] data) {
			super(context, layoutResourceId, data);
			this.context = context;
			this.layoutResourceId = layoutResourceId;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewItem = convertView;
			ViewHolderMainMenu viewHolderMainMenu = null;

			if(viewItem == null) {
				viewItem = inflater.inflate(layoutResourceId, parent, false);

				viewHolderMainMenu = new ViewHolderMainMenu();
				viewHolderMainMenu.textViewName = (TextView)viewItem.findViewById(R.id.textViewName);

				viewItem.setTag(viewHolderMainMenu);

			} else {
				viewHolderMainMenu = (ViewHolderMainMenu)viewItem.getTag();	 
			}

			NavDrawerItem itemData = data[position];

			viewHolderMainMenu.textViewName.setText(itemData.name);

			return viewItem;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Store the new intent for future reference
		setIntent(intent);
		// Each new link is handled once, as in onCreate.
		isOpenForum = false;

	}

	/**
	 * Only records the current time in reloadTime, which onResume compares with
	 * UPDATE_EFFECT_TIME.
	 */
	public void loadData() {
		reloadTime = System.currentTimeMillis();
	}

	/**
	 * Listing adapter that keeps loading as the list is scrolled. The wrapped ArrayAdapter holds
	 * only row indices into the m* lists, and its count decides which positions are real rows.
	 * Each further page goes through cacheInBackground, which downloads it, and then
	 * appendCachedData, which appends it to the m* lists and adds the matching indices.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(
					MainActivity.this,
					R.layout.proplistitem,
					R.id.textAddress,
					list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);

			view.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount) {
				view.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}

			return(view);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Positions beyond the loaded indices belong to the pending row, which the superclass
			// supplies.
			if (position < getWrappedAdapter().getCount()) {
				ViewHolder holder = null;
				if(convertView == null){
					convertView = inflater.inflate(R.layout.proplistitem, parent, false);
					holder = new ViewHolder();

					holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.imageThumbnail);
					holder.imageIconPlay = (ImageView) convertView.findViewById(R.id.imageIconPlay);
					holder.textBname = (TextView) convertView.findViewById(R.id.textBname);
					holder.textDist = (TextView) convertView.findViewById(R.id.textDist);
					holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
					holder.textGross = (TextView) convertView.findViewById(R.id.textGross);
					holder.textSaleable = (TextView) convertView.findViewById(R.id.textSaleable);

					holder.textUnitGross = (TextView) convertView.findViewById(R.id.textUnitGross);
					holder.textUnitSaleable = (TextView) convertView.findViewById(R.id.textUnitSaleable);

					holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
					holder.textFloor = (TextView) convertView.findViewById(R.id.textFloor);
					holder.textRent = (TextView) convertView.findViewById(R.id.textRent);
					holder.textGold = (TextView) convertView.findViewById(R.id.textGold);
					holder.textFirsthand = (TextView) convertView.findViewById(R.id.textFirsthand);
					holder.textGF = (TextView) convertView.findViewById(R.id.textGF);
					holder.textFloorPlan = (TextView) convertView.findViewById(R.id.textFloorPlan);
					holder.textValuation = (TextView) convertView.findViewById(R.id.textValuation);
					holder.textUsage = (TextView) convertView.findViewById(R.id.textUsage);

					holder.viewPrice = convertView.findViewById(R.id.viewPrice);
					holder.viewRent = convertView.findViewById(R.id.viewRent);
					holder.textPriceUnit = (TextView) convertView.findViewById(R.id.textPriceUnit);

					holder.viewGross = convertView.findViewById(R.id.viewGross);
					holder.viewSaleable = convertView.findViewById(R.id.viewSaleable);
					holder.textAreaLine = (TextView) convertView.findViewById(R.id.textAreaLine);

					holder.viewBedroom = convertView.findViewById(R.id.viewBedroom);
					holder.textBedroom = (TextView) convertView.findViewById(R.id.textBedroom);
					holder.viewLivingroom = convertView.findViewById(R.id.viewLivingroom);
					holder.textLivingroom = (TextView) convertView.findViewById(R.id.textLivingroom);
					holder.viewBathroom = convertView.findViewById(R.id.viewBathroom);
					holder.textBathroom = (TextView) convertView.findViewById(R.id.textBathroom);
					holder.viewCarpark = convertView.findViewById(R.id.viewCarpark);
					holder.textCarpark = (TextView) convertView.findViewById(R.id.textCarpark);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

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

				holder.imageIconPlay.setVisibility(View.GONE);
				// The tag stays null unless the listing has a video
				holder.imageThumbnail.setTag(null);

				if(!mThumbnail.get(position).equals("")) {
					if (mHasvideo.get(position).equals("1")) {
						// Hand the play icon to the image downloader through the thumbnail's tag
						holder.imageThumbnail.setTag(holder.imageIconPlay);
					}
					imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
					holder.imageThumbnail.setVisibility(View.VISIBLE);
				} else {
					// A row without a thumbnail gets the placeholder image before it is hidden, so
					// a recycled row never keeps an older listing's picture.
					holder.imageThumbnail.setImageResource(R.drawable.placeholder);
					holder.imageThumbnail.setVisibility(View.GONE);
				}
				// All three area views start hidden because recycled rows keep the previous
				// listing's state. The separator line shows only when both gross and saleable
				// values exist.
				holder.viewGross.setVisibility(View.GONE);
				holder.viewSaleable.setVisibility(View.GONE);
				holder.textAreaLine.setVisibility(View.GONE);
				if(mGross.get(position).length() > 0 && mSaleable.get(position).length() > 0) {
					holder.viewGross.setVisibility(View.VISIBLE);	
					holder.viewSaleable.setVisibility(View.VISIBLE);
					holder.textAreaLine.setVisibility(View.VISIBLE);
				} else if(mGross.get(position).length() > 0) {
					holder.viewGross.setVisibility(View.VISIBLE);	
				} else if(mSaleable.get(position).length() > 0) {
					holder.viewSaleable.setVisibility(View.VISIBLE);
				}

				// An empty price, produced when both price and hosprice were missing, hides the
				// whole price block including its unit.
				if(mPrice.get(position).length() > 0) {
					holder.viewPrice.setVisibility(View.VISIBLE);
				} else {
					holder.viewPrice.setVisibility(View.GONE);
				}

				// The rent block shows only when a rent value was supplied.
				if(mRent.get(position).equals("")){
					holder.viewRent.setVisibility(View.GONE);
				}else{
					holder.viewRent.setVisibility(View.VISIBLE);
				}

				if(!mGreenform.get(position).equals("Y")){
					holder.textGF.setVisibility(View.VISIBLE);
				} else {
					holder.textGF.setVisibility(View.GONE);
				}
				// Gold codes -5 and -3 each get their own badge label; any other value hides the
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
				if(mShowFP.get(position).equals("1")){
					holder.textFloorPlan.setVisibility(View.VISIBLE);
				} else {
					holder.textFloorPlan.setVisibility(View.GONE);
				}
				// INVISIBLE keeps the badge's space in the layout, unlike the GONE used for the
				// floor-plan badge.
				if(mShowval.get(position).equals("1")){
					holder.textValuation.setVisibility(View.VISIBLE);
				}else{
					holder.textValuation.setVisibility(View.INVISIBLE);
				}

				// This check runs after the earlier greenform check, so it sets the final state:
				// the badge is visible only for Y.
				if(mGreenform.get(position).equals("Y")){
					holder.textGF.setVisibility(View.VISIBLE);
				} else {
					holder.textGF.setVisibility(View.GONE);
				}
				if(mFirsthand.get(position).equals("Y")){
					holder.textFirsthand.setVisibility(View.VISIBLE);
				}else{
					holder.textFirsthand.setVisibility(View.INVISIBLE);
				}
				if(mBedroom.get(position).length() > 0){
					holder.textBedroom.setText(mBedroom.get(position));
					holder.viewBedroom.setVisibility(View.VISIBLE);
				}else{
					holder.viewBedroom.setVisibility(View.GONE);
				}
				if(mLivingroom.get(position).length() > 0){
					holder.textLivingroom.setText(mLivingroom.get(position));
					holder.viewLivingroom.setVisibility(View.VISIBLE);
				}else{
					holder.viewLivingroom.setVisibility(View.GONE);
				}
				if(mBathroom.get(position).length() > 0){
					holder.textBathroom.setText(mBathroom.get(position));
					holder.viewBathroom.setVisibility(View.VISIBLE);
				}else{
					holder.viewBathroom.setVisibility(View.GONE);
				}
				if(mCarpark.get(position).length() > 0){
					// A carpark value of 1 shows the icon with no number; any other non-empty
					// value is shown next to the icon.
					if(mCarpark.get(position).equalsIgnoreCase("1")){
						holder.textCarpark.setText("");
					} else {
						holder.textCarpark.setText(mCarpark.get(position));
					}
					holder.viewCarpark.setVisibility(View.VISIBLE);
				}else{
					holder.viewCarpark.setVisibility(View.GONE);
				}
			} else {
				return (super.getView(position, convertView, parent));
			}
			return (convertView);
		}

		/**
		 * Downloads the page at recordStart. Returning false when nothing came back stops further
		 * loading.
		 */
		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			return (lastCount > 0);
		}

		@Override
		protected void appendCachedData() {
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> wrapperAdapter=(ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				int startPos = wrapperAdapter.getCount();
				for (int i = 0; i < lastCount; i++) {
					wrapperAdapter.add(startPos + i);
				}
			}
		}
	}

	/**
	 * Caches a listing row's child views in the row's tag, so recycled rows are rebound without
	 * findViewById.
	 */
	public static class ViewHolder {
		ImageView  imageIconPlay;
		ImageView  imageThumbnail;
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
	 * Loads the first page off the UI thread. Back on the UI thread, it either shows the empty
	 * state or builds the adapter with indices 0 to lastCount−1 and the row click handler. A
	 * failed download shows the connection dialog and, because lastCount is then 0, the no-record
	 * layout as well.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {

			createQueryString();
			boolean downloadResult = downloadXML(recordStart, recordCount);
			if (!downloadResult) {
				return "XMLERROR";
			} else {
				return "COMPLETE";
			}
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

			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			if(lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layoutNoRecord).setVisibility(View.GONE);
				proplistview.setVisibility(View.VISIBLE);

				ArrayList<Integer> list = new ArrayList<Integer>();
				if (lastCount > 0) {	
					// appendRecord also advances recordStart, so the adapter's first
					// cacheInBackground asks for the second page.
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						list.add(i);
					}
				}

				proplistadapter = new ListAdapter(list);
				proplistview.setAdapter(proplistadapter);
				proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {					
						// Position 0 is the header view
						if (position > 0 && position <= mRef.size()) {
							// Listings occupy positions 1 to mRef.size(). The bound rejects the
							// trailing loading row at mRef.size()+1, and the decrement turns the
							// list position into an m* index.
							position--;
							ViewHolder vh = (ViewHolder)view.getTag();
							PropListImage.setImageView(activity, vh.imageThumbnail);
							// Only ref and cestate are passed on to PropDetail.
							Intent myIntent = new Intent(MainActivity.this, PropDetail.class);
							Bundle extras = new Bundle();
							extras.putString("ref",  mRef.get(position));
							extras.putString("cestate",  mCestate.get(position));
							myIntent.putExtras(extras);
							startActivity(myIntent);
						}
					}

				});
			}
		}
	}

	/**
	 * Handles a region tab tap, whose tag is ALL, H, K, NE or NW. After possibly adding the region
	 * code, it drops the other region codes, then underlines only the tapped tab and shows only
	 * its district panel; ALL clears every selection instead. For example, with [KTS] selected,
	 * tapping H gives [KTS, H]; with [HS] selected, tapping H leaves [HS].
	 */
	public void regionOnClick(View view) {
		String selectedRegion = view.getTag().toString();

		if (!selectedRegion.equals("ALL")) {
			String regionDistrict[]= {};
			switch (selectedRegion) {
			case "H":
				regionDistrict = districtListH;
				break;
			case "K":
				regionDistrict = districtListK;
				break;
			case "NE":
				regionDistrict = districtListNE;
				break;
			case "NW":
				regionDistrict = districtListNW;
				break;
			default:
				break;
			}

			// A region counts as covered when any one of its districts, or the region code itself,
			// is selected. In that case the region code is not added again.
			int foundDistrict = 0;
			for (int i = 0; i < searcherDistrict.size(); i++) {
				String district = searcherDistrict.get(i);
				if (Arrays.asList(regionDistrict).contains(district)) {
					foundDistrict = 1;
					break;
				}
			}

			if (foundDistrict == 0 && !searcherDistrict.contains(selectedRegion)) {
				// Reaching the five-entry cap shows a notice and returns before the tabs and
				// panels are updated.
				if (searcherDistrict.size() >= 5) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("對不起! 只可選擇5個地區");
					builder.setNegativeButton("確定", null);
					AlertDialog alertDialog = builder.create();	
					alertDialog.show();
					return;
				} else {
					searcherDistrict.add(selectedRegion);
					selectedTextDistrict(selectedRegion);
				}
			}

			// Only region codes other than the tapped one are removed; districts of other regions
			// stay selected.
			for (int i = 0; i < districtAll.length; i++) {
				String district = districtAll[i];
				if (!selectedRegion.equals(district)) {
					if (searcherDistrict.contains(district)) {
						searcherDistrict.remove(district);
						unSelectedTextDistrict(district);
					}
				}
			}
		}

		TextView textViewALL = (TextView)findViewById(R.id.textRegionALL);
		TextView textViewH = (TextView)findViewById(R.id.textRegionH);
		TextView textViewK = (TextView)findViewById(R.id.textRegionK);
		TextView textViewNE = (TextView)findViewById(R.id.textRegionNE);
		TextView textViewNW = (TextView)findViewById(R.id.textRegionNW);
		View viewDistrictH = findViewById(R.id.viewDistrictH);
		View viewDistrictK = findViewById(R.id.viewDistrictK);
		View viewDistrictNE = findViewById(R.id.viewDistrictNE);
		View viewDistrictNW = findViewById(R.id.viewDistrictNW);

		// setPaintFlags(0) clears every paint flag on the tabs, not just underline, before the
		// tapped tab gets its underline back.
		textViewALL.setPaintFlags(0);
		textViewH.setPaintFlags(0);
		textViewK.setPaintFlags(0);
		textViewNE.setPaintFlags(0);
		textViewNW.setPaintFlags(0);

		viewDistrictH.setVisibility(View.GONE);
		viewDistrictK.setVisibility(View.GONE);
		viewDistrictNE.setVisibility(View.GONE);
		viewDistrictNW.setVisibility(View.GONE);

		switch (selectedRegion) {
		case "ALL":
			textViewALL.setPaintFlags(textViewALL.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			deSelectAllDistrict();
			break;
		case "H":
			textViewH.setPaintFlags(textViewH.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			viewDistrictH.setVisibility(View.VISIBLE);
			break;
		case "K":
			textViewK.setPaintFlags(textViewK.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			viewDistrictK.setVisibility(View.VISIBLE);
			break;
		case "NE":
			textViewNE.setPaintFlags(textViewNE.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			viewDistrictNE.setVisibility(View.VISIBLE);
			break;
		case "NW":
			textViewNW.setPaintFlags(textViewNW.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			viewDistrictNW.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Unhighlights each selected entry before clearing the list, because each highlight is found
	 * through its code.
	 */
	public void deSelectAllDistrict() {
		for (int i = 0; i < searcherDistrict.size(); i++) {
			unSelectedTextDistrict(searcherDistrict.get(i));
		}
		searcherDistrict.clear();
	}

	/**
	 * Looks up the view by the id name textDistrict plus the code, so every code in
	 * searcherDistrict needs a view with that id. #00000000 is fully transparent.
	 */
	public void unSelectedTextDistrict(String district) {
		TextView textView = (TextView)findViewById(getResources().getIdentifier("textDistrict" + district, "id", getPackageName()));
		textView.setBackgroundColor(Color.parseColor("#00000000"));
	}

	/**
	 * Same lookup as unSelectedTextDistrict, painted with the highlight colour instead.
	 */
	public void selectedTextDistrict(String district) {
		TextView textView = (TextView)findViewById(getResources().getIdentifier("textDistrict" + district, "id", getPackageName()));
		textView.setBackgroundColor(Color.parseColor("#ff02b7ca"));
	}

	/**
	 * Toggles one code in the district panel. A region-wide code replaces all of that region's
	 * districts and any other region code, and is added without the five-entry check. A single
	 * district first drops its region's code, then is added unless five entries are already held;
	 * the region code stays dropped in that case. For example, with [H, KTS], tapping HS gives
	 * [KTS, HS].
	 */
	public void districtOnClick(View view) {

		TextView textViewDistrict = (TextView)view;
		String selectedDistrict = textViewDistrict.getTag().toString();
		if (searcherDistrict.contains(selectedDistrict)) {
			searcherDistrict.remove(selectedDistrict);
			textViewDistrict.setBackgroundColor(Color.parseColor("#00000000"));
		} else {
			if (Arrays.asList(districtAll).contains(selectedDistrict)) {
				switch (selectedDistrict) {
				case "H":
					deSelectDistrict(districtListH);
					break;
				case "K":
					deSelectDistrict(districtListK);
					break;
				case "NE":
					deSelectDistrict(districtListNE);
					break;
				case "NW":
					deSelectDistrict(districtListNW);				
					break;
				default:
					break;
				}
				deSelectDistrict(districtAll);
				searcherDistrict.add(selectedDistrict);
				textViewDistrict.setBackgroundColor(Color.parseColor("#ff02b7ca"));	
			} else {
				if (Arrays.asList(districtListH).contains(selectedDistrict)) {
					searcherDistrict.remove("H");
					TextView textViewItem = (TextView) findViewById(R.id.textDistrictH);
					textViewItem.setBackgroundColor(Color.parseColor("#00000000"));
				} else if (Arrays.asList(districtListK).contains(selectedDistrict)) {
					searcherDistrict.remove("K");
					TextView textViewItem = (TextView) findViewById(R.id.textDistrictK);
					textViewItem.setBackgroundColor(Color.parseColor("#00000000"));
				} else if (Arrays.asList(districtListNE).contains(selectedDistrict)) {
					searcherDistrict.remove("NE");
					TextView textViewItem = (TextView) findViewById(R.id.textDistrictNE);
					textViewItem.setBackgroundColor(Color.parseColor("#00000000"));
				} else if (Arrays.asList(districtListNW).contains(selectedDistrict)) {
					searcherDistrict.remove("NW");
					TextView textViewItem = (TextView) findViewById(R.id.textDistrictNW);
					textViewItem.setBackgroundColor(Color.parseColor("#00000000"));
				}
				if (searcherDistrict.size() >= 5) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("對不起! 只可選擇5個地區");
					builder.setNegativeButton("確定", null);
					AlertDialog alertDialog = builder.create();	
					alertDialog.show();
					return;
				} else {

					searcherDistrict.add(selectedDistrict);
					textViewDistrict.setBackgroundColor(Color.parseColor("#ff02b7ca"));	
				}
			}

		}
	}

	/**
	 * Removes and unhighlights every selected code found in arrayDistrict. It loops over a copy
	 * because removing from searcherDistrict while indexing it would skip the entry that shifts
	 * into the removed slot.
	 */
	public void deSelectDistrict(String[] arrayDistrict) {
		ArrayList<String> tmpSearcherDistrict = new ArrayList<>(searcherDistrict);
		for (int i = 0; i < tmpSearcherDistrict.size(); i++) {
			String district = tmpSearcherDistrict.get(i);
			if (Arrays.asList(arrayDistrict).contains(district)) {
				searcherDistrict.remove(district);
				TextView textViewDistrict = (TextView) findViewById(getResources().getIdentifier
						("textDistrict" + district, "id", getPackageName()));
				textViewDistrict.setBackgroundColor(Color.parseColor("#00000000"));
			}
		}
	}

	/**
	 * Makes the tapped usage the only highlighted one; tapping the current usage does nothing.
	 * Usage 8 also switches the search to rent.
	 */
	public void usageOnClick(View view) {

		TextView textViewUsage = (TextView)view;
		// Each usage view's tag must be an integer string, or parseInt throws.
		int selectedUsage = Integer.parseInt(textViewUsage.getTag().toString());

		if (selectedUsage == searcherUsage) {
			return;
		}

		TextView textViewALL = (TextView) findViewById(R.id.textUsageALL);
		TextView textViewR = (TextView) findViewById(R.id.textUsageR);
		TextView textViewH = (TextView) findViewById(R.id.textUsageH);
		TextView textViewC = (TextView) findViewById(R.id.textUsageC);
		TextView textViewO = (TextView) findViewById(R.id.textUsageO);
		TextView textViewP = (TextView) findViewById(R.id.textUsageP);
		TextView textViewV = (TextView) findViewById(R.id.textUsageV);
		TextView textViewM = (TextView) findViewById(R.id.textUsageM);
		TextView textViewS = (TextView) findViewById(R.id.textUsageS);

		textViewALL.setBackgroundColor(Color.parseColor("#00000000"));
		textViewR.setBackgroundColor(Color.parseColor("#00000000"));
		textViewH.setBackgroundColor(Color.parseColor("#00000000"));
		textViewC.setBackgroundColor(Color.parseColor("#00000000"));
		textViewO.setBackgroundColor(Color.parseColor("#00000000"));
		textViewP.setBackgroundColor(Color.parseColor("#00000000"));
		textViewV.setBackgroundColor(Color.parseColor("#00000000"));
		textViewM.setBackgroundColor(Color.parseColor("#00000000"));
		textViewS.setBackgroundColor(Color.parseColor("#00000000"));

		searcherUsage = selectedUsage;
		textViewUsage.setBackgroundColor(Color.parseColor("#ff02b7ca"));	

		if (selectedUsage == 8) {
			tabRentOnClick(((TextView) findViewById(R.id.viewRent)));
		}
	}

	/**
	 * Packs the panel state into PropList extras. Districts are joined with commas and the
	 * trailing comma is cut, e.g. [H, KTS] becomes H,KTS; no selection gives an empty string. Each
	 * checkbox becomes 0 or 1.
	 */
	public void buttonSearchOnClick(View view) {
		String dcode = "";
		for (int i = 0; i < searcherDistrict.size(); i++) {
			dcode += searcherDistrict.get(i) + ",";
		}

		if (dcode.length() > 0) {
			dcode = dcode.substring(0,  dcode.length() - 1);
		}

		CheckBox checkGreenform = (CheckBox)findViewById(R.id.checkGreenform);
		int isGfChecked = 0;
		if (checkGreenform.isChecked()) isGfChecked = 1;

		CheckBox checkFirsthand = (CheckBox)findViewById(R.id.checkFirsthand);
		int isFhChecked = 0;
		if (checkFirsthand.isChecked()) isFhChecked = 1;

		EditText editBldg = (AutoCompleteTextView) findViewById(R.id.editBldg);
		String keyword = editBldg.getText().toString();

		Intent myIntent = new Intent(this, PropList.class);
		Bundle extras = new Bundle();
		extras.putString("dcode", dcode);
		extras.putString("saletype", searcherSaleType);
		extras.putInt("usage", searcherUsage);
		extras.putInt("isGfChecked", isGfChecked);
		extras.putInt("isFhChecked", isFhChecked);
		extras.putString("keyword", keyword);
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	/**
	 * Resets region, usage, checkboxes and keyword. The ALL region tab's tag must be ALL for
	 * regionOnClick to clear the districts. The buy or rent choice is left as it is.
	 */
	public void buttonResetOnClick(View view) {
		TextView textViewALL = (TextView) findViewById(R.id.textRegionALL);
		regionOnClick(textViewALL);

		TextView textViewUsageALL = (TextView) findViewById(R.id.textUsageALL);
		TextView textViewR = (TextView) findViewById(R.id.textUsageR);
		TextView textViewH = (TextView) findViewById(R.id.textUsageH);
		TextView textViewC = (TextView) findViewById(R.id.textUsageC);
		TextView textViewO = (TextView) findViewById(R.id.textUsageO);
		TextView textViewP = (TextView) findViewById(R.id.textUsageP);
		TextView textViewV = (TextView) findViewById(R.id.textUsageV);
		TextView textViewM = (TextView) findViewById(R.id.textUsageM);
		TextView textViewS = (TextView) findViewById(R.id.textUsageS);

		textViewUsageALL.setBackgroundColor(Color.parseColor("#ff02b7ca"));
		textViewR.setBackgroundColor(Color.parseColor("#00000000"));
		textViewH.setBackgroundColor(Color.parseColor("#00000000"));
		textViewC.setBackgroundColor(Color.parseColor("#00000000"));
		textViewO.setBackgroundColor(Color.parseColor("#00000000"));
		textViewP.setBackgroundColor(Color.parseColor("#00000000"));
		textViewV.setBackgroundColor(Color.parseColor("#00000000"));
		textViewM.setBackgroundColor(Color.parseColor("#00000000"));
		textViewS.setBackgroundColor(Color.parseColor("#00000000"));

		searcherUsage = 0;

		CheckBox checkGreenform = (CheckBox)findViewById(R.id.checkGreenform);
		checkGreenform.setChecked(false);
		CheckBox checkFirsthand = (CheckBox)findViewById(R.id.checkFirsthand);
		checkFirsthand.setChecked(false);
		EditText editBldg = (AutoCompleteTextView) findViewById(R.id.editBldg);
		editBldg.setText("");
	}

	/**
	 * Both tab handlers only swap the panel background and searcherSaleType; the view argument
	 * goes unused.
	 */
	public void tabBuyOnClick(final View view) {
		View viewSearcherBox = findViewById(R.id.viewSearcherBox);
		viewSearcherBox.setBackgroundResource(R.drawable.index_searcher_buy_background);
		searcherSaleType = "S";
	}

	public void tabRentOnClick(final View view) {
		View viewSearcherBox = findViewById(R.id.viewSearcherBox);
		viewSearcherBox.setBackgroundResource(R.drawable.index_searcher_rent_background);
		searcherSaleType = "R";
	}

	/**
	 * Opens the listing screen with only a sale type, none of the panel's filters.
	 */
	public void btnPropertySaleOnClick(View view) {
		Intent myIntent = new Intent(this, PropList.class);
		Bundle extras = new Bundle();
		extras.putString("saletype", "S");
		myIntent.putExtras(extras);
		startActivity(myIntent);		
	}

	public void btnPropertyRentOnClick(View view) {
		Intent myIntent = new Intent(this, PropList.class);
		Bundle extras = new Bundle();
		extras.putString("saletype", "R");
		myIntent.putExtras(extras);
		startActivity(myIntent);		
	}

	public void openPropHis(){
		Intent myIntent = new Intent(this, PropHis.class);
		startActivity(myIntent);
	}

	public void openContactUs() {
		openWebView("關於我們", "https://www.homelisting.example/profile.php?app=1");
	}

	public void mapsearchOnClick(View v){
		openMapsearch();
	}

	public void openMapsearch(){
		Intent myIntent = new Intent(this, MapSearchV2.class);
		startActivity(myIntent);
	}

	public void openPropertySearch(){
		Intent myIntent = new Intent(this, PropSearcher.class);
		startActivity(myIntent);
	}

	public void tranOnClick(View v) {
		openTran();
	}

	public void openTran() {
		Intent myIntent = new Intent(this, TranSearcher.class);
		startActivity(myIntent);
	}

	public void mortcalOnClick(View v){
		openMortcal();
	}

	public void openMortcal(){
		Intent myIntent = new Intent(this, MortCalEx.class);
		startActivity(myIntent);
	}

	public void dataOnClick(View v){
		openData();
	}

	public void openData(){
		Intent myIntent = new Intent(this, StatisticList.class);
		startActivity(myIntent);
	}

	public void multipleOnClick(View v){
		openMultiple();
	}

	/**
	 * ACTION_VIEW on a web URL hands the page to an external app, rather than the in-app
	 * WebViewer2v that openWebView uses.
	 */
	public void openMultiple() {
		Uri webpage = Uri.parse("https://multiple.homelisting.example/");
		Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(myIntent);
	}

	public void agentLoginOnClick(View v){
		openAgentLogin();
	}

	public void openAgentLogin() {
		Uri webpage = Uri.parse("https://agent2.homelisting.example/admin/");
		Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(myIntent);
	}

	public void openNewProperty() {
		Intent myIntent = new Intent(this, NewPropertyList.class);
		startActivity(myIntent);		
	}

	public void openForum() {
		Intent myIntent = new Intent(this, ForumList.class);
		startActivity(myIntent);
	}

	/**
	 * Sends the same extras as openArticle: ArticleList with type A.
	 */
	public void forumonClick(View v) {
		Intent myIntent = new Intent(this, ArticleList.class);
		Bundle extras = new Bundle();
		extras.putString("type",  "A");
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	public void unluckyOnClick(View v){
		openUnlucky();
	}

	public void openUnlucky() {
		Intent myIntent = new Intent(this, HauntedSearcher.class);
		startActivity(myIntent);
	}

	public void articleBlogOnClick(View v){
		openArticle();
	}

	public void openArticle(){
		Intent myIntent = new Intent(this, ArticleList.class);
		Bundle extras = new Bundle();
		extras.putString("type",  "A");
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	public void propertyNewsOnClick(View v){
		openNews();
	}

	public void openNews() {
		Intent myIntent = new Intent(this, ArticleList.class);
		Bundle extras = new Bundle();
		extras.putString("type",  "N");
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	public void ownerListingOnClick(View v){
		openListing();
	}

	/**
	 * Unlike openWebView, this appends the device-info query string to the link.
	 */
	public void openListing() {
		Intent myIntent = new Intent(this, WebViewer2v.class);
		Bundle extras = new Bundle();
		extras.putString("title", "免費業主放盤");
		extras.putString("link", "https://www.homelisting.example/listing/phk/?app=1&" + Utils.getDeviceInfoUrl(activity));
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	public void openAgent() {
		openWebView("揀地產代理", "https://www.homelisting.example/揀地產代理?app=1");
	}

	public void openPropertyDelete() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://agent2.homelisting.example/property_manage/"));
		startActivity(browserIntent);	
	}

	public void openMsgList() {
		Intent myIntent = new Intent(this, MsgList.class);
		startActivity(myIntent);
	}

	public void openForumReg() {
		Intent myIntent = new Intent(this, ForumReg.class);
		startActivity(myIntent);
	}

	public void openMyFav() {
		Intent myIntent = new Intent(this, MyfavPropList.class);
		startActivity(myIntent);
	}

	public void openHandBook_flow() {
		openWebView("置業流程", "https://www.homelisting.example/置業手冊/置業流程?app=1");
	}

	public void openHandBook_rentvsbuy() {
		openWebView("租樓 VS 買樓", "https://www.homelisting.example/置業手冊/租樓-買樓?app=1");
	}

	public void openHandBook_1handvs2hand() {
		openWebView("一手 VS 二手", "https://www.homelisting.example/置業手冊/一手-二手?app=1");
	}

	public void openHandBook_housebook() {
		openWebView("睇樓書", "https://www.homelisting.example/置業手冊/睇樓書?app=1");
	}

	public void openHandBook_hos() {
		openWebView("居屋百科", "https://www.homelisting.example/置業手冊/居屋百科?app=1");
	}

	public void openHandBook_village() {
		openWebView("村屋", "https://www.homelisting.example/置業手冊/村屋?app=1");
	}

	public void openHandBook_explore() {
		openWebView("物業起底", "https://www.homelisting.example/置業手冊/物業起底?app=1");
	}

	public void openHandBook_makeup() {
		openWebView("化妝樓", "https://www.homelisting.example/置業手冊/化妝樓?app=1");
	}

	public void openHandBook_check() {
		openWebView("驗樓DIY", "https://www.homelisting.example/置業手冊/驗樓DIY?app=1");
	}

	public void openHandBook_dictionary() {
		openWebView("英中詞彙", "https://www.homelisting.example/置業手冊/英中詞彙?app=1");
	}

	/**
	 * Opens ArticleWebViewer for one author code, which is passed both inside the link and as
	 * author_code. openHandBook_rentcompass follows the same pattern with its own code.
	 */
	public void openHandBook_pdc() {
		Intent myIntent = new Intent(this, ArticleWebViewer.class);
		Bundle extras = new Bundle();
		extras.putString("title", "買樓避雷針");
		extras.putString("link", "https://app.homelisting.example/article/article_content_phk.php?os=android&agtcode=PROPERTYHK&author=PHK_PDC");
		extras.putString("author_code", "PHK_PDC");
		extras.putString("type", "A");
		extras.putInt("pagewidth", 570);
		extras.putString("adBannerID", "articlecontent");
		myIntent.putExtras(extras);
		startActivity(myIntent);		
	}

	public void openHandBook_rentcompass() {
		Intent myIntent = new Intent(this, ArticleWebViewer.class);
		Bundle extras = new Bundle();
		extras.putString("title", "租屋指南針");
		extras.putString("link", "https://app.homelisting.example/article/article_content_phk.php?os=android&agtcode=PROPERTYHK&author=PHK_RENTCOMPASS");
		extras.putString("author_code", "PHK_RENTCOMPASS");
		extras.putString("type", "A");
		extras.putInt("pagewidth", 570);
		extras.putString("adBannerID", "articlecontent");
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	public void openHandBook_relativelink() {
		openWebView("相關網站", "https://www.homelisting.example/置業手冊/相關網站?app=1");
	}

	public void openHandBook_valuation() {
		openWebView("即時估價", "https://www.homelisting.example/置業手冊/即時估價?app=1");
	}

	/**
	 * Shared helper for in-app web pages: WebViewer2v receives the screen title and the URL as
	 * extras.
	 */
	public void openWebView(String title, String link) {
		Intent myIntent = new Intent(this, WebViewer2v.class);
		Bundle extras = new Bundle();
		extras.putString("title",  title);
		extras.putString("link", link);
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

	/**
	 * Same action as goTop, with the signature of a view click handler.
	 */
	public void goTopOnClick(View v) {
		proplistview.setSelection(0);
	}

	/**
	 * Fetches building-name suggestions for one query and installs them as the autocomplete
	 * adapter. count stays 0 unless the JSON array parses, and onPostExecute runs whatever the
	 * result string is, so a failed lookup installs an empty list.
	 */
	protected class LoadBuildingTask extends AsyncTask<Context, Integer, String> {

		private int count = 0;
		private String[] dBldg;
		String bldg;

		LoadBuildingTask(String bldg) {
			this.bldg = bldg;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {

			String bldgEncode = "";
			try {
				// If encoding fails, bldgEncode stays empty and the request goes out with an empty
				// q.
				bldgEncode = URLEncoder.encode(bldg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url = "https://app.homelisting.example/agent/rss/autocomplete/building.php?s=P&q=" + bldgEncode;
			JSONParser jParser = new JSONParser();
			String jsonStr = jParser.getUrl(url, 1);
			if(jsonStr != null) {	
				try {
					JSONArray json = new JSONArray(jsonStr);
					count = json.length();

					dBldg = new String[count];
					
					for(int i = 0; i < count; i++){
						JSONObject c = json.getJSONObject(i);
						// Each array element must be an object with a bldg string; a missing key
						// throws JSONException and the task returns XMLERROR.
						dBldg[i] = c.getString("bldg");
					}						
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}				
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url");
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			List<String> list = new ArrayList<>();
			if (count > 0) {		
				for (int i = 0; i < count; i++) {
					list.add(dBldg[i]);
				}
			}

			// Every completed lookup sets a new adapter, replacing the previous suggestions.
			final ArrayAdapter<String> listAdapter = new ArrayAdapter<>(MainActivity.this, R.layout.autocompletelist, R.id.autocompleteitem, list);

			AutoCompleteTextView editBldg= (AutoCompleteTextView) findViewById(R.id.editBldg);
			editBldg.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks Utils for the published version off the UI thread. If that version is higher than
	 * currentVersion, it shows an update dialog that back and outside taps cannot cancel. Both
	 * versions are compared as floats: 2.3 against 2.4 shows the dialog, while 2.4 against 2.4
	 * does not. A null or empty result shows nothing.
	 */
	private class CheckAppVersionUpdate extends AsyncTask<Void, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stamped before the request, so onResume waits a full day even if this check gets no
			// answer.
			lastAppUpdateCheckTime = System.currentTimeMillis();
		}

		@Override
		protected String doInBackground(Void... params) {
			return Utils.getVersionNumber(activity);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("debug", "====== Current version " + currentVersion + ", playstore version " + result);
			if ((result != null) && !result.isEmpty()) {
				float currentVer = Float.valueOf(currentVersion);
				float storeVer = Float.valueOf(result);
				if (currentVer < storeVer) {
					final String appPackageName = getPackageName();
					String title = Utils.getAppLable(activity);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("版本更新");
					builder.setCancelable(false);
					builder.setMessage(title + "有新版本可用。請立即更新到" + result + "版本。");
					builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try {
								// The market: URI opens the store app. If no app handles it,
								// ActivityNotFoundException falls back to the store's web page.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							}
						}
					});
					builder.setNegativeButton("稍後", null);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
						}
					});
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			}
		}
	}

	/**
	 * Reacts to deep links by the host part of the intent's data URI; a missing URI or host counts
	 * as empty and does nothing. forumactivesuccess shows a confirmation and opens the forum once
	 * that dialog is dismissed; forum opens it at once. isOpenForum makes each link act only once,
	 * because onStart calls this again whenever the activity returns to view with the same intent.
	 */
	private void getParameters() {
		Uri data = getIntent().getData();
		String host = "";
		if (data != null) {
			host = data.getHost();
			if (host == null) {
				host = "";
			}
		}

		if (host.equalsIgnoreCase("forumactivesuccess")) {
			if (!isOpenForum) {
				isOpenForum = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("賬號啟動完成");    
				builder.setMessage("您的賬號已啟動，請即登入地產論壇。"); 
				builder.setPositiveButton("確定", null);    				
				AlertDialog d = builder.create();
				d.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						openForum();
					}
				});
				d.show();    
			}
		} else if (host.equalsIgnoreCase("forum")) {
			if (!isOpenForum) {
				isOpenForum = true;
				openForum();
			}
		}
	}

	/**
	 * Creates the forum preferences on first use. When no forum_sessionid is stored, it saves a
	 * fresh 32-character random session id and sets every other forum key to an empty string. Once
	 * an id exists, nothing is touched, so stored forum values survive later launches.
	 */
	private void initForumData() {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		String forum_sessionid = settings.getString("forum_sessionid", "");
		if (forum_sessionid.length() == 0) {
			editor = settings.edit();
			forum_sessionid = Utils.getRandomString(32);
			editor.putString("forum_sessionid", forum_sessionid);
			editor.putString("forum_usrid", "");
			editor.putString("forum_password", "");
			editor.putString("forum_level", "");
			editor.putString("forum_lastactivetime", "");
			editor.putString("forum_authcode", "");
			editor.putString("forum_nickname", "");
			editor.putString("forum_membertitle", "");
			editor.putString("forum_iscreatemember", "");
			editor.putString("forum_currentarticlepid", "");
			editor.putString("forum_currentarticletitle", "");
			editor.apply();
		}
	}

	/**
	 * Shows value, or defValue when value is empty; value must not be null.
	 */
	public void setDetailTextViewMultiLine(int resid, String value, String defValue) {
		TextView textViewValue = (TextView)findViewById(resid);
		if (value.length() == 0) {
			textViewValue.setText(defValue);
		} else {
			textViewValue.setText(value);
		}
	}
}
