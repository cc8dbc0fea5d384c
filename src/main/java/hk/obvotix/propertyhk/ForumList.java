/*
 * Shows a forum topic list that fetches the total topic count first and then each page of twenty
 * topics only when its rows are drawn. InitTask sizes a set of parallel string lists with empty
 * placeholders. ListAdapter.getView asks LoadRecordTask for a page when a drawn row is still
 * empty, and starts the next page when a row sits near the end of its page. Page buttons, a grid
 * of jumps in steps of five and a "current / total" label move the ListView by turning page
 * numbers into record indexes. Login state lives in the default shared preferences: the login,
 * logout and revalidation tasks post to the server, rewrite those preferences and end in
 * setLoginStatus, which swaps the header and reloads the list, so startup reaches its first load
 * only through setLoginStatus.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing SwipeRefreshLayout.OnRefreshListener lets the pull-down gesture call onRefresh,
 * which reloads the whole list the same way a new login or a new article does.
 */
public class ForumList extends ABListActivity implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Request codes let onActivityResult tell which started screen has returned; each screen is
	 * started with its own code.
	 */
	private static final int FORUMLOGIN_ACTIVITY_REQUEST_CODE = 100;
	private static final int FORUMMEMBERSETTING_ACTIVITY_REQUEST_CODE = 300;
	private static final int FORUMREG_ACTIVITY_REQUEST_CODE = 400;
	private static final int FORUMCONTENT_ACTIVITY_REQUEST_CODE = 500;
	private static final int FORUMNEWARTICLE_ACTIVITY_REQUEST_CODE = 700;
	/**
	 * Records per page and per LoadRecordTask request; page N covers indexes (N-1)*20 through
	 * N*20-1, so page 3 holds records 40 to 59.
	 */
	private final int defaultPageSize = 20;
	/**
	 * A row whose offset inside its page is at least 20 - 5 = 15 (offsets 15 to 19) starts
	 * fetching the following page before the user reaches it.
	 */
	private final int preloadIndex = 5;
	/**
	 * Step of the page-jump grid: grid cell k, counted from 0, jumps to page (k+1)*5, so the cells
	 * read 5, 10, 15 and so on.
	 */
	private final int pageNoSelectSize = 5;
	final int pageno_padding_in_dp = 12;
	/**
	 * Vertical padding of each grid cell in pixels, derived from pageno_padding_in_dp and the
	 * screen density in onCreate.
	 */
	int pageno_padding_in_px;
	float scale;
	/**
	 * Total record count reported by the server; after InitTask every parallel list below holds
	 * exactly this many entries.
	 */
	private int dataCount;
	/**
	 * Static inflater, assigned in onCreate and used by ListAdapter.getView to build new rows.
	 */
	private static LayoutInflater inflater;
	private Activity activity;
	/**
	 * Parallel lists indexed by record position. An empty string marks a record not yet fetched,
	 * and mPid being non-empty is the test for "loaded". mLoading is set to "Y" only at a page's
	 * first index, once that page has been requested.
	 */
	ArrayList<String> mLoading = new ArrayList<String>();
	ArrayList<String> mPid = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mName = new ArrayList<String>();
	ArrayList<String> mWritedate = new ArrayList<String>();
	ArrayList<String> mMsgdate_Msgnickname = new ArrayList<String>();
	ArrayList<String> mMsgcount_View = new ArrayList<String>();
	/**
	 * currentPageNo and totalPageNo are changed only through their setters, which keep the page
	 * button label in step with them.
	 */
	private int currentPageNo;
	private int totalPageNo;
	/**
	 * Number of cells in the page-jump grid, the floor of totalPageNo / 5; 12 pages give 2 cells
	 * (5 and 10), and fewer than 5 pages give an empty grid.
	 */
	private int pageNoSelectCount;
	/**
	 * Page to scroll back to after the next InitTask finishes; 0 means stay at the top.
	 * setLoginStatus sets it and InitTask clears it.
	 */
	int willGotoPageNo;
	/**
	 * Last value passed to setLoginStatus; onActivityResult compares the content screen's result
	 * against it.
	 */
	boolean loginStatus;
	SharedPreferences app_preferences;
	/**
	 * One editor shared by the activity and all of its tasks; each writer ends with commit() so
	 * the values are stored before the next read.
	 */
	SharedPreferences.Editor editor;
	SwipeRefreshLayout swipeRefreshLayout;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forumlist);

		activity = this;

		// Kept in the static field so that ListAdapter can inflate rows without going back through
		// the activity.
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = app_preferences.edit();

		// No page jump is pending on a fresh start.
		willGotoPageNo = 0;

		final ListView listview = (ListView)findViewById(android.R.id.list);

		// Swipe Refresh function
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.layoutSwipeRefresh);
		// Set listener
		swipeRefreshLayout.setOnRefreshListener(this);
		// Set colors
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.white,
				android.R.color.holo_red_light,
				android.R.color.white);

		// A stored auth code means the saved login is first checked with the server. Either branch
		// ends in setLoginStatus, and that call starts the first list load.
		if (checkIsLogin()) {
			new UpdateLoginDataTask().execute(this);
		} else {
			setLoginStatus(false);
		}

		// Pull-to-refresh is enabled only while the list is scrolled fully to the top. Without
		// this, a downward drag in the middle of the list would trigger a reload instead of
		// scrolling. With no rows drawn, refreshing stays disabled.
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// enable pull to refresh when scrolls to first record
				boolean enable = false;
				if (listview != null && listview.getChildCount()>0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listview.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listview.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				swipeRefreshLayout.setEnabled(enable);
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
		});

		// Converts 12 dp to pixels, with + 0.5f rounding to the nearest pixel: at density 2.0 this
		// is 24.5, cast to 24, and at density 1.5 it is 18.5, cast to 18.
		scale = getResources().getDisplayMetrics().density;
		pageno_padding_in_px = (int)(pageno_padding_in_dp*scale + 0.5f);

		// The grid reads pageNoSelectCount through PageNoAdapter.getCount, so its cells follow the
		// total set by setTotalPageNo.
		GridView gridPageNo = (GridView)findViewById(R.id.gridPageNo);
		gridPageNo.setAdapter(new PageNoAdapter(activity));
		gridPageNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hidePageNo(v);
				// Turns the cell position into a page number: position 1 gives (1+1)*5 = page 10,
				// which gotoPageNo turns into record index 180.
				int gotoPageNo = (position + 1)*pageNoSelectSize;
				gotoPageNo(gotoPageNo);
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// A swipe refresh reloads from the top without a pending page jump; InitTask stops the
		// spinner when it finishes.
		dataWillLoad();
	}
	
    @Override
    public void onStart() {
    	super.onStart();
        
        setAnalytics("Forum List Screen");
        
        showBanner("forumlist");
    }
	
	/**
	 * Resets the counters and empties every parallel list before fetching the new count. It must
	 * run before InitTask refills them, or old and new placeholders would be mixed. A
	 * LoadRecordTask still in flight may finish against the emptied lists; its size guard then
	 * drops the stale rows.
	 */
	private void dataWillLoad() {
		dataCount = 0;
		setCurrentPageNo(1);
		setTotalPageNo(1);
		mLoading.clear();
		mPid.clear();
		mTitle.clear();
		mName.clear();
		mWritedate.clear();
		mMsgdate_Msgnickname.clear();
		mMsgcount_View.clear();
		new InitTask().execute(this);
	}

	/**
	 * Page count is the ceiling of count / 20: 45 records give ceil(2.25) = 3 pages. Zero records
	 * still report 1 page, so the label never shows "1 / 0".
	 */
	public void setDataCount(int count) {
		dataCount = count;
		int totalPageCount = (int) Math.ceil((double) dataCount/defaultPageSize);
		if (totalPageCount == 0) totalPageCount = 1;
		setTotalPageNo(totalPageCount);
		setCurrentPageNo(1);
	}

	public void setCurrentPageNo(int pageNo) {
		// The label is rewritten only when the value changes. Because getView calls
		// updateCurrentPageNo on every bind, this early return skips most redundant setText calls
		// while scrolling.
		if (currentPageNo == pageNo) return;
		currentPageNo = pageNo;
		Button buttonPageNo = (Button)findViewById(R.id.buttonPageNo);
		buttonPageNo.setText(currentPageNo + " / " + totalPageNo);
	}

	public void setTotalPageNo(int pageNo) {
		if (totalPageNo == pageNo) return;
		totalPageNo = pageNo;
		Button buttonPageNo = (Button)findViewById(R.id.buttonPageNo);
		buttonPageNo.setText(currentPageNo + " / " + totalPageNo);

		// Recomputed here so the jump grid follows the total; the grid reads it through
		// PageNoAdapter.getCount.
		pageNoSelectCount = (int) Math.floor((double) totalPageNo/pageNoSelectSize);
	}

	@Override
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Finds the page of the record and checks the in-flight flag at that page's first index, so
	 * all twenty rows of a page share one request. For example, record 47 is on page 3, whose
	 * start index is 40; mLoading[40] decides whether a fetch starts. Indexes at or beyond
	 * dataCount are ignored.
	 */
	public void loadRecordAtIndex(int recordIndex) {
		if (recordIndex < dataCount) {
			int pageNo = getPageNoAtIndex(recordIndex);
			int startIndex = getStartIndexInPage(pageNo);
			String loading = mLoading.get(startIndex);
			if (loading.length() == 0) {
				new LoadRecordTask(startIndex).execute(this);
			}
		}
	}
	
	/**
	 * Prefetch for the page after the one holding the record. Record 37 is on page 2, so page 3
	 * starting at index 40 is requested, unless page 3 is past the last page or record 40 is
	 * already loaded.
	 */
	public void loadRecordInNextPageAtIndex(int recordIndex) {
		if (recordIndex < dataCount) {
			int pageNo = getPageNoAtIndex(recordIndex) + 1;
			if (pageNo > totalPageNo) return;
			int startIndex = getStartIndexInPage(pageNo);
			if (!recordIsLoadedAtIndex(startIndex)) {
				String loading = mLoading.get(startIndex);
				if (loading.length() == 0) {
					new LoadRecordTask(startIndex).execute(this);
				}
			}
		}
	}

	public boolean isFirstIndexInPage(int recordIndex) {
		// True for the first row of each page (indexes 0, 20, 40, …); those rows show the page
		// header.
		return recordIndex % defaultPageSize == 0;
	}

	public boolean shouldLoadRecordAtIndex(int recordIndex) {
		return recordIndex % defaultPageSize >= defaultPageSize - preloadIndex;
	}
	
	/**
	 * Pages are 1-based: index 19 gives ceil(20/20) = 1, and index 20 gives ceil(21/20) = 2.
	 */
	public int getPageNoAtIndex(int recordIndex) {
		return (int) Math.ceil((double)(recordIndex+1) / defaultPageSize);
	}

	public boolean recordIsLoadedAtIndex(int recordIndex) {
		// Indexes at or beyond dataCount report not loaded instead of reading past the lists.
		if (recordIndex < dataCount) {
			String pid = mPid.get(recordIndex);
			if (pid.length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same calculation as updateCurrentPageNo: the page of the first visible row becomes the
	 * current page.
	 */
	public void setSectionHeader() {
		ListView listview = (ListView)findViewById(android.R.id.list);
		int firstVisibleItemIndex = listview.getFirstVisiblePosition();
		int pageNo = getPageNoAtIndex(firstVisibleItemIndex);
		setCurrentPageNo(pageNo);
	}

	/**
	 * Called from every row bind, so the "current / total" label follows scrolling without a
	 * scroll-state callback.
	 */
	public void updateCurrentPageNo() {
		ListView listview = (ListView)findViewById(android.R.id.list);
		int firstVisibleItemIndex = listview.getFirstVisiblePosition();
		int pageNo = getPageNoAtIndex(firstVisibleItemIndex);
		setCurrentPageNo(pageNo);
	}

	/**
	 * Only scrolls the list; the rows then drawn at the new position trigger their own page
	 * fetches through getView.
	 */
	public void gotoPageNo(int pageNo) {
		int recordIndex = getRecordIndexAtPageNo(pageNo);
		ListView listview = (ListView)findViewById(android.R.id.list);
		listview.setSelection(recordIndex);
	}
	
	public void buttonTopOnClick(View view) {
		// Each page button checks its bound before scrolling, so pressing it on the first or last
		// page does nothing.
		if (currentPageNo <= 1) return;
		gotoPageNo(1);
	}

	public void buttonPrevOnClick(View view) {
		int pageNo = currentPageNo - 1;
		if (pageNo < 1) return;
		gotoPageNo(pageNo);
	}

	public void buttonNextOnClick(View view) {
		int pageNo = currentPageNo + 1;
		if (pageNo > totalPageNo) return;
		gotoPageNo(pageNo);
	}

	public void buttonEndOnClick(View view) {
		if (currentPageNo >= totalPageNo) return;
		gotoPageNo(totalPageNo);
	}
	
	public void buttonPageNoOnClick(View view) {
		showPageNo();
	}

	/**
	 * Makes the page-jump overlay visible and fades it in over 200 ms.
	 */
	public void showPageNo() {
		View pageNoView = findViewById(R.id.layoutPageNo);
		pageNoView.setVisibility(View.VISIBLE);

		AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(200);
		pageNoView.startAnimation(fadeInAnimation);
	}

	/**
	 * Hides the overlay and runs a 200 ms fade-out on it. The grid click handler also calls this
	 * before jumping.
	 */
	public void hidePageNo(View view) {
		View pageNoView = findViewById(R.id.layoutPageNo);
		pageNoView.setVisibility(View.GONE);

		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(200);
		pageNoView.startAnimation(fadeOutAnimation);
	}
	
	public void buttonRegmemberOnClick(View view) {
		Intent intent = new Intent(this, ForumReg.class);
		startActivityForResult(intent, FORUMREG_ACTIVITY_REQUEST_CODE);
	}
	
	public void buttonLoginOnClick(View view) {
		login();
	}
	
	public void buttonMoreOnClick(View view) {
		// Members allowed to create topics (preference "1", compared case-insensitively) get an
		// extra first menu entry. The two switch statements therefore map the same actions to
		// different indexes: member settings is index 1 in the first menu and index 0 in the
		// second.
		String allowNewTopic = app_preferences.getString("forum_allownewtopic", "0");
		if (allowNewTopic.equalsIgnoreCase("1")) {
			String[] items = {"建立新題目", "賬戶設定", "登出"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("請選擇");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: newTopic(); break;
						case 1: memberSetting(); break;
						case 2: logout(true); break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			String[] items = {"賬戶設定", "登出"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("請選擇");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: memberSetting(); break;
						case 1: logout(true); break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
	}
	
	public void login() {
		Intent intent = new Intent(this, ForumLogin.class);
		startActivityForResult(intent, FORUMLOGIN_ACTIVITY_REQUEST_CODE);
	}
	
	public void memberSetting() {
		Intent intent = new Intent(this, ForumMemberSetting.class);
		startActivityForResult(intent, FORUMMEMBERSETTING_ACTIVITY_REQUEST_CODE);
	}
	
	public void newTopic() {
		Intent intent = new Intent(this, ForumNewArticle.class);
		startActivityForResult(intent, FORUMNEWARTICLE_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * The flag must be set before execute(), because ForumLogoutTask.onPreExecute reads it to
	 * decide whether to show a dialog.
	 */
	public void logout(boolean showProgressDialog) {
		ForumLogoutTask forumLogoutTask = new ForumLogoutTask();
		forumLogoutTask.showProgressDialog = showProgressDialog;
		forumLogoutTask.execute(this);
	}
	
	/**
	 * Blanking forum_authcode makes checkIsLogin return false on the next start. forum_sessionid
	 * and forum_allownewtopic are not touched here.
	 */
	public void clearLoginData() {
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
		editor.commit();
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FORUMLOGIN_ACTIVITY_REQUEST_CODE) {
			// Comes from login screen
			if (resultCode == RESULT_OK) {
				// User input username, password and click login button
				Bundle extras = intent.getExtras();
				String usrid = extras.getString("usrid");
				String password = extras.getString("password");
				// Credentials come back from the login screen in the intent extras and are sent to
				// the server by ForumLoginSubmitTask.
				new ForumLoginSubmitTask(usrid, password).execute(this);
			}
		} else if (requestCode == FORUMMEMBERSETTING_ACTIVITY_REQUEST_CODE) {
			// Comes from member setting screen
			if (resultCode == RESULT_OK) {
				updateUserInfo();
			}
		} else if (requestCode == FORUMCONTENT_ACTIVITY_REQUEST_CODE) {
			// Comes from forum content screen
			if (resultCode == RESULT_OK) {
				// When the content screen reports a changed login state, setLoginStatus already
				// reloads the list. The reload flag is read only otherwise, so the list is never
				// loaded twice for one return.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// This local variable shadows the field; the comparison on the next line is
					// against the field.
					boolean loginStatus = extras.getBoolean("loginstatus");
					if (loginStatus != this.loginStatus) {
						setLoginStatus(loginStatus);
					} else {
						boolean reload = extras.getBoolean("reload");
						if (reload) {
							dataWillLoad();
						}
					}
				}
			}
		} else if (requestCode == FORUMNEWARTICLE_ACTIVITY_REQUEST_CODE) {
			// Comes from new article screen
			if (resultCode == RESULT_OK) {
				// A new article was posted, so the count and pages are fetched again from the top.
				dataWillLoad();
			}
		}
	}
	
	public void updateUserInfo() {
		TextView textView = (TextView)findViewById(R.id.textNickname);
		textView.setText("網名 : " + app_preferences.getString("forum_nickname", ""));
	}
	
	/**
	 * Shows the member or guest header, then reloads the list. The current page is saved first so
	 * InitTask can jump back to it. For example, on page 3 a login reloads and returns to record
	 * 40. At startup currentPageNo is still 0, so no jump is queued.
	 */
	public void setLoginStatus(boolean status) {
		loginStatus = status;
		
		View viewHeaderGuest = findViewById(R.id.viewHeaderGuest);
		View viewHeaderMember = findViewById(R.id.viewHeaderMember);
		if (status) {
			updateUserInfo();
			viewHeaderMember.setVisibility(View.VISIBLE);
			viewHeaderGuest.setVisibility(View.GONE);
		} else {
			viewHeaderGuest.setVisibility(View.VISIBLE);
			viewHeaderMember.setVisibility(View.GONE);
		}

		willGotoPageNo = currentPageNo;
		dataWillLoad();
	}
	
	public boolean checkIsLogin() {
		// The only test for being logged in is a non-empty stored auth code.
		String authcode = app_preferences.getString("forum_authcode", "");
		if (authcode.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Inverse of getPageNoAtIndex for page starts: page 3 gives (3-1)*20 = 40. getStartIndexInPage
	 * below uses the same formula.
	 */
	public int getRecordIndexAtPageNo(int pageNo) {
		return (pageNo - 1)*defaultPageSize;
	}

	public int getStartIndexInPage(int pageNo) {
		return (pageNo - 1)*defaultPageSize;
	}

	/**
	 * Caches each row's subviews in the view's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public View layoutHeader;
		public TextView textHeader;
		public TextView textTitle;
		public TextView textName;
		public TextView textWritedate;
		public TextView textMsgdate_Msgnickname;
		public TextView textMsgcount_View;
	};

	/**
	 * Backs the page-jump grid. Clicks use only the position, so getItem returns null and
	 * getItemId returns 0.
	 */
	class PageNoAdapter extends BaseAdapter {
		private Context mContext;

		public PageNoAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return pageNoSelectCount;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create a new TextView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// Styling is applied only to new cells; recycled cells keep it and only get new text
			// below.
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				textView = new TextView(mContext);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
				textView.setLayoutParams(new GridView.LayoutParams(layoutParams));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				textView.setTextColor(ContextCompat.getColor(activity, R.color.mainTitleTextColor));
				textView.setBackgroundResource(R.drawable.buttonpageno);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(0, pageno_padding_in_px, 0, pageno_padding_in_px);
			} else {
				textView = (TextView)convertView;
			}

			// Cell text is the target page: position 0 shows 5 and position 2 shows 15, matching
			// the click handler in onCreate.
			String text = String.valueOf((position+1)*pageNoSelectSize);
			textView.setText(text);
			return textView;
		}
	}

	/**
	 * Wraps an ArrayAdapter of the indexes 0..dataCount-1; the Integer values are not displayed.
	 * Row content comes from the parallel lists by position.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(ForumList.this,
					R.layout.forumlistitem,
					R.id.textTitle,
					list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.forumlistitem, parent, false);
		}

		/**
		 * Records are fetched per page by LoadRecordTask, not through this hook, so it does no
		 * work and returns false.
		 */
		@Override
		protected boolean cacheInBackground() {
			return false;
		}

		@Override
		protected void appendCachedData() {}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions inside the wrapped list are drawn here; any later position is left to the
			// EndlessAdapter base.
			if (position < getWrappedAdapter().getCount()) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.forumlistitem, parent, false);

					holder = new ViewHolder();
					holder.layoutHeader = convertView.findViewById(R.id.layoutHeader);
					holder.textHeader = (TextView)convertView.findViewById(R.id.textHeader);
					holder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
					holder.textName = (TextView)convertView.findViewById(R.id.textName);
					holder.textWritedate = (TextView)convertView.findViewById(R.id.textWritedate);
					holder.textMsgdate_Msgnickname = (TextView)convertView.findViewById(R.id.textMsgdate_Msgnickname);
					holder.textMsgcount_View = (TextView)convertView.findViewById(R.id.textMsgcount_View);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				// The page header appears only on the first row of each page, for example "page 2"
				// above index 20.
				if (isFirstIndexInPage(position)) {
					int pageNo = getPageNoAtIndex(position);
					holder.textHeader.setText("第 "+pageNo+" 頁");
					holder.layoutHeader.setVisibility(View.VISIBLE);
				} else {
					holder.layoutHeader.setVisibility(View.GONE);
				}

				// A loaded row fills its fields. If its offset within the page is 15 to 19, the
				// next page is also requested so it is ready before the user scrolls to it.
				if (recordIsLoadedAtIndex(position)) {
					holder.textTitle.setText(mTitle.get(position));
					holder.textName.setText(mName.get(position));
					holder.textWritedate.setText(mWritedate.get(position));
					holder.textMsgdate_Msgnickname.setText(mMsgdate_Msgnickname.get(position));
					holder.textMsgcount_View.setText(mMsgcount_View.get(position));
					if (shouldLoadRecordAtIndex(position)) {
						loadRecordInNextPageAtIndex(position);
					}
				} else {
					// An unloaded row requests its own page and blanks every field, because a
					// recycled view would otherwise still show a different record's text until
					// LoadRecordTask invalidates the list.
					loadRecordAtIndex(position);
					holder.textTitle.setText("");
					holder.textName.setText("");
					holder.textWritedate.setText("");
					holder.textMsgdate_Msgnickname.setText("");
					holder.textMsgcount_View.setText("");
				}
				updateCurrentPageNo();

				return convertView;
			}

			return super.getView(position, convertView, parent);
		}
	}

	/**
	 * Fetches only the total topic count. If the reply is missing or malformed, count stays 0, so
	 * the list shows the no-record layout after the connection-failure dialog.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		int count = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Context...urls) {

			JSONParser jParser = new JSONParser();

			// getting JSON string from URL
			String jsonStr = jParser.getUrl("https://forum.example/rss/forumlistcount.php?os=android", 1);

			// Parse JSON
			if (jsonStr != null) {
				try {
					JSONObject rootObj = new JSONObject(jsonStr);
					JSONObject resultsObj = rootObj.getJSONObject("results");
					// The count is assigned only after the whole path parses, so a JSONException
					// leaves it at 0.
					count = resultsObj.getInt("count");
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + "https://forum.example/rss/forumlistcount.php?os=android");
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Stops the pull-to-refresh spinner whether or not the request succeeded.
			swipeRefreshLayout.setRefreshing(false);
			
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}
			// Runs even after an error, so the page label resets to "1 / 1" for a count of 0.
			setDataCount(count);

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			if (dataCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				final ListView listview = (ListView)findViewById(android.R.id.list);
				listview.setVisibility(View.VISIBLE);

				// Adds one placeholder per record to every parallel list, so that LoadRecordTask
				// can set() any index and recordIsLoadedAtIndex can test for an empty pid. With 45
				// records each list gets 45 empty strings.
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < dataCount; i++) {
					list.add(i);
					mLoading.add("");
					mPid.add("");
					mTitle.add("");
					mName.add("");
					mWritedate.add("");
					mMsgdate_Msgnickname.add("");
					mMsgcount_View.add("");
				}
				
				ListAdapter adapter = new ListAdapter(list);
				setListAdapter(adapter);

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Stores the chosen topic's pid and title in the preferences, then starts
						// the content screen for a result. Rows not yet loaded store empty
						// strings.
						if (position < mPid.size()) {
							editor.putString("forum_currentarticlepid", mPid.get(position));
							editor.putString("forum_currentarticletitle", mTitle.get(position));
							editor.commit();

							Intent intent = new Intent(ForumList.this, ForumContent.class);
							startActivityForResult(intent, FORUMCONTENT_ACTIVITY_REQUEST_CODE);
						}
					}
				});
				
				// The pending page is cleared before jumping, so a later refresh without a login
				// change starts at the top.
				if (willGotoPageNo > 0) {
					int gotoPageNo = willGotoPageNo;
					willGotoPageNo = 0;
					gotoPageNo(gotoPageNo);
				}
			}
		}
	}
	
	/**
	 * Fetches one page of up to twenty topics starting at startIndex and writes them into the
	 * parallel lists. The last page can be short: with 45 records the request at index 40 returns
	 * 5.
	 */
	protected class LoadRecordTask extends AsyncTask<Context, Integer, String> {
		private String[] dPid;
		private String[] dTitle;
		private String[] dName;
		private String[] dView;
		private String[] dWritedate;
		private String[] dMsgcount;
		private String[] dMsgdate;
		private String[] dMsgnickname;
		private int count = 0;
		int startIndex;

		LoadRecordTask(int i) {
			startIndex = i;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the request starts, so every other row of this page that
			// binds in the meantime sees the flag and starts no second request.
			mLoading.set(startIndex, "Y");
		}

		@Override
		protected String doInBackground(Context...urls) {
			
			String url = "https://forum.example/rss/forumlist.php?start=" + startIndex + "&count=" + defaultPageSize + "&" + Utils.getDeviceInfoUrl(activity);
			
			JSONParser jParser = new JSONParser();

			// getting JSON string from URL
			String jsonStr = jParser.getUrl(url, 1);

			// Parse JSON
			if (jsonStr != null) {
				try {
					JSONObject rootObj = new JSONObject(jsonStr);
					
					JSONArray resultsArray = rootObj.getJSONArray("results");
					// Arrays are sized by the reply, not by defaultPageSize, so a short last page
					// fills only its own slots.
					count = resultsArray.length();
					
					dPid = new String[count];
					dTitle = new String[count];
					dName = new String[count];
					dView = new String[count];
					dWritedate = new String[count];
					dMsgcount = new String[count];
					dMsgdate = new String[count];
					dMsgnickname = new String[count];

					for (int i = 0; i < count; i++) {
						JSONObject resultsObj = resultsArray.getJSONObject(i);
						dPid[i] = resultsObj.getString("pid");
						dTitle[i] = resultsObj.getString("title");
						dName[i] = resultsObj.getString("name");
						dView[i] = resultsObj.getString("view");
						dWritedate[i] = resultsObj.getString("writedate");
						dMsgcount[i] = resultsObj.getString("msgcount");
						dMsgdate[i] = resultsObj.getString("msgdate");
						dMsgnickname[i] = resultsObj.getString("msgnickname");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure resets count so onPostExecute writes nothing and clears the
					// flag.
					count = 0;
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

			// A reload shrinks or empties the lists while this request is in flight; when the
			// reply's rows do not fit, it is dropped instead of failing on set().
			if (mLoading.size() >= startIndex + count) {
				// a page that came back, even short, is not asked again; a failed one is, when its rows are drawn again
				if (count == 0) mLoading.set(startIndex, "");
				
				// Groups thousands, so 1234 is shown as 1,234.
				DecimalFormat myFormatter = new DecimalFormat("#,##0");
				for (int i = 0; i < count; i++) {
					int recordIndex = startIndex + i;
					mPid.set(recordIndex, dPid[i]);
					mTitle.set(recordIndex, dTitle[i]);
					mName.set(recordIndex, dName[i]);
					mWritedate.set(recordIndex, dWritedate[i]);

					String msgdate_Msgnickname = "";
					// The last-reply date and nickname are shown only when a nickname exists;
					// otherwise the field stays empty.
					if (dMsgnickname[i].length() > 0) {
						msgdate_Msgnickname = dMsgdate[i] + " ‧ " + dMsgnickname[i];
					}
					mMsgdate_Msgnickname.set(recordIndex, msgdate_Msgnickname);

					String msgcount_View = "";
					// The reply count is shown only when positive. Views are always shown, so
					// msgcount "0" with view "1234" yields just the views part with 1,234.
					if (Integer.parseInt(dMsgcount[i]) > 0) {
						msgcount_View = "回應 " + myFormatter.format(Integer.parseInt(dMsgcount[i])) + " / ";
					}
					msgcount_View += "瀏覽 " + myFormatter.format(Integer.parseInt(dView[i]));
					mMsgcount_View.set(recordIndex, msgcount_View);
				}

				ListView listview = (ListView)findViewById(android.R.id.list);
				// Redraws the visible rows so the placeholders bound earlier pick up the new text;
				// an empty result leaves the list as it is.
				if (count > 0) listview.invalidateViews();
			}
		}
	}

	/**
	 * Sends the credentials from the login screen, together with the stored session id, to the
	 * login endpoint, then stores the account fields from the reply.
	 */
	protected class ForumLoginSubmitTask extends AsyncTask<Context, Integer, String> {

		boolean isSuccess = false;
		ProgressDialog progressDialog;
		String usrid;
		String password;
		
		ForumLoginSubmitTask(String u, String p) {
			usrid = u;
			password = p;
		}
		
		@Override
		protected String doInBackground(Context...urls) {
			JSONObject jsonRequest = new JSONObject();
			try {
				String sessionid = app_preferences.getString("forum_sessionid", "");
				jsonRequest.put("os", "android");
				jsonRequest.put("sessionid", sessionid);
				jsonRequest.put("usrid", usrid);
				jsonRequest.put("password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONParser jParser = new JSONParser();

			String url = "https://forum.example/rss/forumlogin.php";

			// getting JSON string from URL
			String jsonStr = jParser.getUrl(url, 2, jsonRequest);

			// Parse JSON
			if (jsonStr != null) {
				try {
					JSONObject rootObj = new JSONObject(jsonStr);
					JSONObject resultsObj = rootObj.getJSONObject("results");

					// Success is the string "1" in the reply. The fields below are stored whether
					// or not it is "1", as long as the reply parses.
					isSuccess = resultsObj.getString("success").equalsIgnoreCase("1") ? true : false;
					String usrid = resultsObj.getString("usrid");
					String password = resultsObj.getString("password");
					String nickname = resultsObj.getString("nickname");
					String level = resultsObj.getString("level");
					String membertitle = resultsObj.getString("membertitle");
					String authcode = resultsObj.getString("authcode");
					String iscreatemember = resultsObj.getString("iscreatemember");
					String allownewtopic = resultsObj.getString("allownewtopic");

					editor.putString("forum_usrid", usrid);
					editor.putString("forum_password", password);
					editor.putString("forum_level", level);
					editor.putString("forum_authcode", authcode);
					editor.putString("forum_nickname", nickname);
					editor.putString("forum_membertitle", membertitle);
					editor.putString("forum_iscreatemember", iscreatemember);
					editor.putString("forum_allownewtopic", allownewtopic);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url);
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog opens before the request and is dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(activity, "", "資料驗證中...");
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

			progressDialog.dismiss();

			// A network or parse error leaves isSuccess false, so it shows the same
			// wrong-credentials dialog as a refused login.
			if (isSuccess) {
				setLoginStatus(true);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("賬號及密碼不正確");
				builder.setPositiveButton("確定", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Tells the server about the logout using the stored login fields. Whatever the reply,
	 * onPostExecute then clears the stored login and switches to the guest view.
	 */
	protected class ForumLogoutTask extends AsyncTask<Context, Integer, String> {
		
		private String sessionid;
		private String usrid;
		private String password;
		private String level;
		private String authcode;
		ProgressDialog progressDialog;
		boolean showProgressDialog;

		@Override
		protected String doInBackground(Context...urls) {
			JSONObject jsonRequest = new JSONObject();
			try {
				sessionid = app_preferences.getString("forum_sessionid", "");
				usrid = app_preferences.getString("forum_usrid", "");
				password = app_preferences.getString("forum_password", "");
				level = app_preferences.getString("forum_level", "");
				authcode = app_preferences.getString("forum_authcode", "");
				jsonRequest.put("os", "android");
				jsonRequest.put("sessionid", sessionid);
				jsonRequest.put("usrid", usrid);
				jsonRequest.put("password", password);
				jsonRequest.put("level", level);
				jsonRequest.put("authcode", authcode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONParser jParser = new JSONParser();

			String url = "https://forum.example/rss/forumlogout.php";

			// getting JSON string from URL
			String jsonStr = jParser.getUrl(url, 2, jsonRequest);

			// Parse JSON
			if (jsonStr != null) {
				try {
					JSONObject rootObj = new JSONObject(jsonStr);
					JSONObject resultsObj = rootObj.getJSONObject("results");

					String usrid = resultsObj.getString("usrid");
					String password = resultsObj.getString("password");
					String nickname = resultsObj.getString("nickname");
					String level = resultsObj.getString("level");
					String membertitle = resultsObj.getString("membertitle");
					String authcode = resultsObj.getString("authcode");
					String iscreatemember = resultsObj.getString("iscreatemember");
					String allownewtopic = resultsObj.getString("allownewtopic");

					// These values from the reply are written first; clearLoginData in
					// onPostExecute then blanks most of them again.
					editor.putString("forum_usrid", usrid);
					editor.putString("forum_password", password);
					editor.putString("forum_level", level);
					editor.putString("forum_authcode", authcode);
					editor.putString("forum_nickname", nickname);
					editor.putString("forum_membertitle", membertitle);
					editor.putString("forum_iscreatemember", iscreatemember);
					editor.putString("forum_allownewtopic", allownewtopic);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url);
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is optional: a user logout shows it, while the automatic logout after a
			// refused revalidation does not.
			if (showProgressDialog) {
				progressDialog = ProgressDialog.show(activity, "", "登出中...");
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
			
			if (showProgressDialog) {
				progressDialog.dismiss();
			}
			
			// Runs even when the request failed, so the device is logged out locally regardless of
			// the server.
			clearLoginData();
			setLoginStatus(false);
		}
	}
	
	/**
	 * Revalidates the stored login at startup by sending the saved fields and storing the
	 * refreshed ones from the reply. It returns "NOREPLY" instead of "XMLERROR" when there was no
	 * reply at all, so onPostExecute can tell being offline apart from a bad reply.
	 */
	protected class UpdateLoginDataTask extends AsyncTask<Context, Integer, String> {
		
		private String sessionid;
		private String usrid;
		private String password;
		private String level;
		private String authcode;

		boolean isSuccess = false;

		@Override
		protected String doInBackground(Context...urls) {
			JSONObject jsonRequest = new JSONObject();
			try {
				sessionid = app_preferences.getString("forum_sessionid", "");
				usrid = app_preferences.getString("forum_usrid", "");
				password = app_preferences.getString("forum_password", "");
				level = app_preferences.getString("forum_level", "");
				authcode = app_preferences.getString("forum_authcode", "");
				jsonRequest.put("os", "android");
				jsonRequest.put("sessionid", sessionid);
				jsonRequest.put("usrid", usrid);
				jsonRequest.put("password", password);
				jsonRequest.put("level", level);
				jsonRequest.put("authcode", authcode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONParser jParser = new JSONParser();

			String url = "https://forum.example/rss/forumupdatelogin.php";

			// getting JSON string from URL
			String jsonStr = jParser.getUrl(url, 2, jsonRequest);

			// Parse JSON
			if (jsonStr != null) {
				try {
					JSONObject rootObj = new JSONObject(jsonStr);
					JSONObject resultsObj = rootObj.getJSONObject("results");

					// As in ForumLoginSubmitTask, "1" means success, and the reply's fields are
					// stored even when it is not "1".
					isSuccess = resultsObj.getString("success").equalsIgnoreCase("1") ? true : false;
					String usrid = resultsObj.getString("usrid");
					String password = resultsObj.getString("password");
					String nickname = resultsObj.getString("nickname");
					String level = resultsObj.getString("level");
					String membertitle = resultsObj.getString("membertitle");
					String authcode = resultsObj.getString("authcode");
					String iscreatemember = resultsObj.getString("iscreatemember");
					String allownewtopic = resultsObj.getString("allownewtopic");

					editor.putString("forum_usrid", usrid);
					editor.putString("forum_password", password);
					editor.putString("forum_level", level);
					editor.putString("forum_authcode", authcode);
					editor.putString("forum_nickname", nickname);
					editor.putString("forum_membertitle", membertitle);
					editor.putString("forum_iscreatemember", iscreatemember);
					editor.putString("forum_allownewtopic", allownewtopic);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					return "XMLERROR";
				}
			} else {
				Log.e("JSONParser", "Couldn't get any data from the url = " + url);
				return "NOREPLY";
			}

			return "COMPLETE";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// no reply (offline): the stored login stays until the server refuses it
			if (isSuccess || result.equals("NOREPLY")) {
				setLoginStatus(true);
			} else {
				// A refusal or a malformed reply logs out quietly; the logout task then clears the
				// stored data and reloads the list as a guest.
				logout(false);
			}
		}
	}
}
