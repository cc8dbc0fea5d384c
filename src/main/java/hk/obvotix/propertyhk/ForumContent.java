/*
 * Shows one forum article's messages in a WebView. Each page is loaded by posting to the forum
 * server, and the page talks back through sendtoapp links and a JavaScript bridge. onCreate reads
 * the article's pid and title from shared preferences and settles the login state; setLoginStatus
 * then calls dataWillLoad, whose InitTask fetches the message count, derives the page total and
 * calls gotoPageNo. Page commands either open editor activities, whose results return through
 * onActivityResult, or start AsyncTasks that post JSON and reload the content on success. The
 * tasks share the login values in shared preferences and the one-shot fields willGotoPageNo and
 * willGotoAnchor, which are set before a reload and used up by InitTask and by the WebView's
 * full-progress callback.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so that a pull on layoutSwipeRefresh calls
 * onRefresh, which reloads the page the user is on rather than going back to page 1.
 */
public class ForumContent extends ABActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Mirrors the header state last applied by setLoginStatus; finish hands it back to the calling
     * activity under the key "loginstatus".
     */
    boolean loginStatus;
    /**
     * Set only after a new article is posted or this article is deleted, just before finishing;
     * finish then adds "reload" to the result bundle.
     */
    boolean forumListReload = false;

    /**
     * Article id read from preferences in onCreate; it goes into the count request, every page
     * request, the message editor and each new reply.
     */
    String pid;
    /**
     * Message anchor to scroll to once the next page load reaches full progress. An empty value
     * means no scroll, and it is cleared as soon as it is used, so only one load acts on it.
     */
    String willGotoAnchor;

    private Activity activity;

    WebView webview;

    /**
     * Message count from the last count request. When it is 0, InitTask shows the no-record layer
     * and loads no page at all.
     */
    private int dataCount;
    private int currentPageNo;
    private int totalPageNo;
    /**
     * Messages per page after the first page. setDataCount gives the first page one extra message,
     * so the first page holds 11.
     */
    private final int defaultPageSize = 10;
    /**
     * Step between page picker entries. With a value of 1, grid position p stands for page p + 1,
     * so every page gets its own cell.
     */
    private final int pageNoSelectSize = 1;
    /**
     * Cell count for the page picker, recomputed in setTotalPageNo and read at call time by
     * PageNoAdapter.getCount.
     */
    private int pageNoSelectCount;
    float scale;
    final int pageno_padding_in_dp = 12;
    /**
     * Vertical padding of each picker cell in pixels, derived once in onCreate from the 12 dp
     * constant and the screen density.
     */
    int pageno_padding_in_px;

    SharedPreferences app_preferences;
    /**
     * One editor shared by the whole activity; the background tasks stage and commit login values
     * through it from their worker threads.
     */
    SharedPreferences.Editor editor;

    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page to open after the next count fetch; 0 means page 1. InitTask clamps it to the page
     * total and resets it to 0 after use.
     */
    int willGotoPageNo;

    /**
     * Each launched activity gets its own code so that onActivityResult can tell the results
     * apart.
     */
    private static final int FORUMLOGIN_ACTIVITY_REQUEST_CODE = 100;
    private static final int FORUMMEMBERSETTING_ACTIVITY_REQUEST_CODE = 300;
    private static final int FORUMREG_ACTIVITY_REQUEST_CODE = 400;
    private static final int FORUMEDITMESSAGE_ACTIVITY_REQUEST_CODE = 500;
    private static final int FORUMEDITARTICLE_ACTIVITY_REQUEST_CODE = 600;
    private static final int FORUMNEWARTICLE_ACTIVITY_REQUEST_CODE = 700;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forumcontent);

        activity = this;

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();

        // The article to show arrives through preferences, not the intent; with no stored value,
        // the title and pid are both empty strings.
        String currentTitle = app_preferences.getString("forum_currentarticletitle", "");
        pid = app_preferences.getString("forum_currentarticlepid", "");
        ((TextView) findViewById(R.id.textTopBarTitle)).setText(currentTitle);

        webview = (WebView) findViewById(R.id.webview);

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setJavaScriptEnabled(true);
        // Exposes the bridge to page scripts as window.replyForm; the msgadd branch below calls
        // its submit method.
        webview.addJavascriptInterface(new ReplyFormJavaScriptInterface(this), "replyForm");
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // File URL and file access are switched off, so page scripts cannot read local files.
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowFileAccess(false);
        // On API level 10 and below, the initial zoom is fixed at 100 percent.
        if (Build.VERSION.SDK_INT <= 10) webview.setInitialScale(100);

        willGotoAnchor = "";

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Progress reaches 100 once per finished load. Only then is the loading layer
                // swapped for the WebView and any pending anchor scroll sent to the page.
                if (progress == 100) {
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                    if (willGotoAnchor.length() > 0) {
                        // Calls the page's own scrollAnchor function. Clearing the field right
                        // after makes the scroll apply to this load only, so later page changes do
                        // not jump.
                        webview.loadUrl("javascript:scrollAnchor('" + willGotoAnchor + "');");
                        willGotoAnchor = "";
                    }

                    webview.setVisibility(View.VISIBLE);
                }
            }

        });

        // Intercepts every navigation; the final return true means the WebView never opens a link
        // by itself.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // sendtoapp links are commands rather than pages: op names the action, and sno,
                // sid, id, nickname and ismemonly carry its arguments. An op that matches none of
                // the five branches does nothing.
                if (url != null && url.startsWith("sendtoapp")) {
                    Uri uri = Uri.parse(url);

                    String op = uri.getQueryParameter("op");

                    if (op.equalsIgnoreCase("msgedit")) {
                        String sno = uri.getQueryParameter("sno");
                        String sid = uri.getQueryParameter("sid");
                        editMessage(sno, sid);
                    } else if (op.equalsIgnoreCase("msgdelete")) {
                        // The ids go into fields because the dialog's click listener runs later,
                        // after this method has already returned.
                        deleteMessageSno = uri.getQueryParameter("sno");
                        deleteMessageSid = uri.getQueryParameter("sid");

                        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                        alert_box.setTitle("確定要刪除?");
                        // The positive button only closes the dialog; the delete runs from the
                        // negative button.
                        alert_box.setPositiveButton("取消", null);
                        alert_box.setNegativeButton("刪除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMessage(deleteMessageSno, deleteMessageSid);
                            }
                        });
                        alert_box.create().show();
                    } else if (op.equalsIgnoreCase("msgadd")) {
                        // The reply's nickname, sid and member-only flag come from the link, but
                        // its text does not. The script below reads the hdnmessage element and
                        // passes it to the bridge, whose submit reads these three fields.
                        replyFormNickname = uri.getQueryParameter("nickname");
                        replyFormSid = uri.getQueryParameter("sid");
                        replyFormIsmemonly = uri.getQueryParameter("ismemonly");
                        // A missing ismemonly parameter becomes an empty string, so the submit
                        // task always receives a string for it.
                        if(replyFormIsmemonly==null) replyFormIsmemonly = "";
                        view.loadUrl("javascript:window.replyForm.submit(document.getElementById('hdnmessage').value);");
                    } else if (op.equalsIgnoreCase("articledelete")) {
                        deleteArticleId = uri.getQueryParameter("id");
                        deleteArticleSid = uri.getQueryParameter("sid");

                        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                        alert_box.setTitle("確定要刪除?");
                        alert_box.setPositiveButton("取消", null);
                        alert_box.setNegativeButton("刪除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteArticle(deleteArticleId, deleteArticleSid);
                            }
                        });
                        alert_box.create().show();
                    } else if (op.equalsIgnoreCase("articleedit")) {
                        String id = uri.getQueryParameter("id");
                        String sid = uri.getQueryParameter("sid");
                        // The article editor's result comes back with
                        // FORUMEDITARTICLE_ACTIVITY_REQUEST_CODE and triggers a reload.
                        editArticle(id, sid);
                    }
                } else {
                    // Any link other than a sendtoapp command opens outside the app through an
                    // ACTION_VIEW intent.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

        });

        webview.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Takes focus for the WebView on press and release; returning false still lets the
                // WebView handle the touch itself.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }

        });

        // No target page yet, so the first load shows page 1.
        willGotoPageNo = 0;

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layoutSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The four color arguments cycle through the refresh spinner's colors.
        swipeRefreshLayout.setColorScheme(android.R.color.holo_red_light, android.R.color.white, android.R.color.holo_red_light, android.R.color.white);

        // refresh the stored forum login
        if (checkIsLogin()) {
            // Both branches end in setLoginStatus, which starts the first content load, so the
            // article is requested only once the login state is known.
            new UpdateLoginDataTask().execute(this);
        } else {
            setLoginStatus(false);
        }

        // use grid view to mimic spinner
        scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds instead of truncating; for example, density 2.0 gives
        // 12 × 2.0 + 0.5 = 24.5, which becomes 24 px.
        pageno_padding_in_px = (int) (pageno_padding_in_dp * scale + 0.5f);

        GridView gridview = (GridView) findViewById(R.id.gridPageNo);
        gridview.setAdapter(new PageNoAdapter(activity));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                hidePageNo(v);
                // The picker closes first, then the page for the tapped cell loads; the third cell
                // (position 2) gives (2 + 1) × 1 = page 3.
                gotoPageNo((position + 1) * pageNoSelectSize);
            }
        });

    }

    public void onRefresh() {
        // Remembers the current page, because dataWillLoad resets the display to page 1; InitTask
        // later restores this page, clamped to the new total.
        willGotoPageNo = currentPageNo;
        dataWillLoad();

    }

    public void onStart() {
        super.onStart();
        setAnalytics("Forum Content Screen");
        showBanner("forumcontent");
    }

    /**
     * Resets the count and the label to "1 / 1", then starts InitTask on a background thread. That
     * task continues on the UI thread with setDataCount and gotoPageNo. Each setter redraws the
     * button using the other's current value, so the label goes through, for example, "1 / 5"
     * before it reaches "1 / 1".
     */
    private void dataWillLoad() {
        dataCount = 0;

        setCurrentPageNo(1);
        setTotalPageNo(1);

        new InitTask().execute(this);
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
        // The first page holds defaultPageSize + 1 messages and each later page holds
        // defaultPageSize. For example, 11 messages give 1 page, 12 give ceil(1/10) + 1 = 2, 21
        // give ceil(10/10) + 1 = 2, and 22 give ceil(11/10) + 1 = 3. Zero also gives 1.
        setTotalPageNo(dataCount <= (defaultPageSize + 1) ? 1 : (int) Math.ceil((double) (dataCount - (defaultPageSize + 1)) / (double) defaultPageSize) + 1);
        // Resets to page 1; gotoPageNo sets the real page once InitTask picks it.
        setCurrentPageNo(1);
    }

    public void setCurrentPageNo(int currentPageNo) {
        // An unchanged value returns before the button label is redrawn.
        if (this.currentPageNo == currentPageNo) return;

        this.currentPageNo = currentPageNo;
        Button buttonPageNo = (Button) findViewById(R.id.buttonPageNo);
        buttonPageNo.setText(this.currentPageNo + " / " + this.totalPageNo);
    }

    public void setTotalPageNo(int totalPageNo) {
        // An unchanged total returns here, so pageNoSelectCount is not recomputed either.
        if (this.totalPageNo == totalPageNo) return;

        this.totalPageNo = totalPageNo;
        Button buttonPageNo = (Button) findViewById(R.id.buttonPageNo);
        buttonPageNo.setText(this.currentPageNo + " / " + this.totalPageNo);

        // number of entries in the page picker
        this.pageNoSelectCount = (int) Math.floor((double) this.totalPageNo / (double) pageNoSelectSize);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public int getPageNoAtIndex(int index) {
        // Converts a zero-based record index to a page, at ten records per page: indexes 0 to 9
        // give page 1, index 10 gives page 2, and index 25 gives ceil(26/10) = page 3.
        double pageNo = Math.ceil((double) (index + 1) / (double) defaultPageSize);
        return (int) pageNo;
    }

    public int getRecordIndexAtPageNo(int pageNo) {
        // The inverse at ten records per page: page 1 gives index 0, and page 3 gives index 20.
        return (pageNo - 1) * defaultPageSize;
    }

    public int getStartIndexInPage(int currentPageNo) {
        // Same formula as getRecordIndexAtPageNo: the zero-based index of the first record on the
        // given page.
        return (currentPageNo - 1) * defaultPageSize;
    }

    /**
     * Loads one page of the article into the WebView. pageNo is not checked here; the navigation
     * buttons, the picker and InitTask keep it between 1 and totalPageNo.
     */
    public void gotoPageNo(int pageNo) {
        String authcode = app_preferences.getString("forum_authcode", "");
        String sessionid = app_preferences.getString("forum_sessionid", "");

        String url;
        String postData = "";

        // The URL is the same in both branches. With a stored authcode, the credentials and
        // nickname travel URL-encoded in the POST body; without one, the request is still posted,
        // but with an empty body.
        if (authcode.length() > 0) {
            String usrid = app_preferences.getString("forum_usrid", "");
            String password = app_preferences.getString("forum_password", "");
            String level = app_preferences.getString("forum_level", "");
            String nickname = app_preferences.getString("forum_nickname", "");

            url = "https://app.forumhost.example/app/rss/forumpage_content.php?" + Utils.getDeviceInfoUrl(activity) + "&id=" + pid + "&p=" + pageNo + "&sessionid=" + sessionid;
            postData = "usrid=" + Uri.encode(usrid) + "&password=" + Uri.encode(password) + "&level=" + Uri.encode(level) + "&authcode=" + Uri.encode(authcode) + "&nickname=" + Uri.encode(nickname);
        } else {
            url = "https://app.forumhost.example/app/rss/forumpage_content.php?" + Utils.getDeviceInfoUrl(activity) + "&id=" + pid + "&p=" + pageNo + "&sessionid=" + sessionid;
        }

        // The loading layer covers the screen until onProgressChanged reports 100 and swaps the
        // WebView back in.
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        webview.postUrl(url, postData.getBytes());

        // The page number changes as soon as the request starts, not when the load succeeds.
        setCurrentPageNo(pageNo);
    }

    public void buttonTopOnClick(View v) {
        // Does nothing when already on page 1.
        if (this.currentPageNo <= 1) return;
        gotoPageNo(1);
    }

    public void buttonPrevOnClick(View v) {
        int new_page_no = this.currentPageNo - 1;
        // On page 1, the previous button does nothing.
        if (new_page_no < 1) return;
        gotoPageNo(new_page_no);
    }

    public void buttonNextOnClick(View v) {
        int new_page_no = this.currentPageNo + 1;
        // On the last page, the next button does nothing.
        if (new_page_no > this.totalPageNo) return;
        gotoPageNo(new_page_no);
    }

    public void buttonEndOnClick(View v) {
        // Does nothing when already on the last page.
        if (this.currentPageNo >= this.totalPageNo) return;
        gotoPageNo(this.totalPageNo);
    }

    public void buttonPageNoOnClick(View v) {
        showPageNo();
    }

    /**
     * Fades the page picker in over 200 ms.
     */
    public void showPageNo() {
        View view = findViewById(R.id.layoutPageNo);
        view.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200);
        view.startAnimation(anim);
    }

    public void hidePageNo(View v) {
        View view = findViewById(R.id.layoutPageNo);
        // Sets the picker to GONE first, then runs a 200 ms fade-out on it.
        view.setVisibility(View.GONE);
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(200);
        view.startAnimation(anim);
    }

    public void buttonRegmemberOnClick(View v) {
        Intent intent = new Intent(this, ForumReg.class);
        startActivityForResult(intent, FORUMREG_ACTIVITY_REQUEST_CODE);
    }

    public void buttonLoginOnClick(View v) {
        login();
    }

    public void buttonReplyOnClick(View v) {
        // Scrolls to the page's reply anchor, using the same scrollAnchor function the load
        // callback uses.
        webview.loadUrl("javascript:scrollAnchor('reply');");
    }

    public void buttonMoreOnClick(View v) {
        // Defaults to "0" when no login reply has stored the flag yet, which hides the new-topic
        // item.
        String allownewtopic = app_preferences.getString("forum_allownewtopic", "0");

        if (allownewtopic.equalsIgnoreCase("1")) {
            String[] items = new String[]{"建立新題目", "賬戶設定", "登出"};

            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setTitle("請選擇");
            // The switch maps item positions in this three-item list: 0 opens a new topic, 1 opens
            // settings, 2 logs out.
            alert_box.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case 0:
                            newTopic();
                            break;
                        case 1:
                            memberSetting();
                            break;
                        case 2:
                            logout(true);
                            break;
                    }
                }
            });
            alert_box.create().show();
        } else {
            String[] items = new String[]{"賬戶設定", "登出"};

            AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
            alert_box.setTitle("請選擇");
            // Without the new-topic item, the positions shift: 0 opens settings and 1 logs out.
            alert_box.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case 0:
                            memberSetting();
                            break;
                        case 1:
                            logout(true);
                            break;
                    }
                }
            });
            alert_box.create().show();
        }
    }

    public void login() {
        Intent intent = new Intent(this, ForumLogin.class);
        // ForumLogin returns usrid and password extras, and onActivityResult submits them with
        // ForumLoginSubmitTask.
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
     * The dialog flag is false when UpdateLoginDataTask logs out a refused stored login, so that
     * path runs without a progress dialog.
     */
    public void logout(boolean isShowProgress) {
        new ForumLogoutTask(isShowProgress).execute(this);
    }

    /**
     * Blanking forum_authcode makes checkIsLogin false from now on. The current article's pid and
     * title are also blanked, while forum_sessionid is kept. commit writes synchronously before
     * returning.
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

    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FORUMLOGIN_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A login result must carry both extras; they go to ForumLoginSubmitTask, which
                // verifies them with the server.
                Bundle extras = intent.getExtras();
                String usrid = extras.getString("usrid");
                String password = extras.getString("password");

                new ForumLoginSubmitTask(usrid, password).execute(this);
            }
        } else if (requestCode == FORUMMEMBERSETTING_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only the nickname label is refreshed; the page content is not reloaded.
                updateUserInfo();
            }
        } else if (requestCode == FORUMEDITMESSAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Bundle extras = intent.getExtras();
                // After a message edit, the same page reloads and then scrolls to the edited
                // message, using the sno the editor returned as the anchor.
                willGotoPageNo = currentPageNo;
                willGotoAnchor = extras.getString("sno");
                dataWillLoad();
            }
        } else if (requestCode == FORUMEDITARTICLE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // willGotoPageNo is not set here, so the reload opens page 1 unless a target was
                // already pending.
                dataWillLoad();
            }
        } else if (requestCode == FORUMNEWARTICLE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // After a new article, this screen closes and finish tells the caller to reload
                // its list.
                forumListReload = true;
                activity.finish();
            }
        }
    }

    public void updateUserInfo() {
        // Reads the nickname from preferences, so it shows what the login tasks last committed.
        String nickname = app_preferences.getString("forum_nickname", "");
        ((TextView) findViewById(R.id.textNickname)).setText("網名 : " + nickname);
    }

    public void setLoginStatus(boolean loginStatus) {
        // Swaps the guest and member headers, then always reloads the current page. The reload is
        // needed because gotoPageNo posts credentials only when a login is stored, so the content
        // requested differs between the two states.
        this.loginStatus = loginStatus;

        View viewHeaderGuest = findViewById(R.id.viewHeaderGuest);
        View viewHeaderMember = findViewById(R.id.viewHeaderMember);

        if (loginStatus) {
            updateUserInfo();
            viewHeaderMember.setVisibility(View.VISIBLE);
            viewHeaderGuest.setVisibility(View.GONE);
        } else {
            viewHeaderGuest.setVisibility(View.VISIBLE);
            viewHeaderMember.setVisibility(View.GONE);
        }

        // update data
        willGotoPageNo = currentPageNo;
        dataWillLoad();
    }

    /**
     * Counts as logged in whenever a non-empty authcode is stored; no server check happens here.
     */
    public boolean checkIsLogin() {
        boolean result = false;

        String authcode = app_preferences.getString("forum_authcode", "");

        if (authcode.length() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Feeds the page picker grid with one text cell per page. getItem and getItemId return
     * placeholders because the click listener works from the position alone.
     */
    class PageNoAdapter extends BaseAdapter {
        private Context mContext;

        public PageNoAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // Read on each call, so the count follows the most recent setTotalPageNo.
            return pageNoSelectCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            // Styling is applied only to newly created cells; recycled cells keep it.
            if (convertView == null) {
                textView = new TextView(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // GridView children need AbsListView.LayoutParams, so the match-parent
                // LinearLayout params are wrapped in one.
                textView.setLayoutParams(new AbsListView.LayoutParams(params));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
                textView.setTextColor(ContextCompat.getColor(activity, R.color.mainTitleTextColor));
                textView.setBackgroundResource(R.drawable.buttonpageno);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textView.setPadding(0, pageno_padding_in_px, 0, pageno_padding_in_px);
            } else {
                textView = (TextView) convertView;
            }

            // The text is set on every call, because a recycled cell may have shown another
            // position before.
            int pageNo = ((position + 1) * pageNoSelectSize);
            textView.setText(String.valueOf(pageNo));

            return textView;
        }
    }

    /**
     * Filled by the msgdelete branch just before the confirm dialog appears; the dialog's delete
     * button reads them.
     */
    private String deleteMessageSno;
    private String deleteMessageSid;

    public void deleteMessage(String sno, String sid) {
        new ForumDeleteMessageTask(sno, sid).execute(this);
    }

    /**
     * Opens the message editor with the article pid and the message's sno and sid;
     * onActivityResult then reloads this page and scrolls to that sno.
     */
    public void editMessage(String sno, String sid) {
        Intent intent = new Intent(this, ForumEditMessage.class);
        Bundle bundle = new Bundle();
        bundle.putString("pid", pid);
        bundle.putString("sno", sno);
        bundle.putString("sid", sid);
        intent.putExtras(bundle);
        startActivityForResult(intent, FORUMEDITMESSAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Deletes one message. The credentials are read and the JSON request is posted on the worker
     * thread, and the outcome is shown on the UI thread. isSuccess turns true only when
     * results.success equals "1", ignoring case.
     */
    protected class ForumDeleteMessageTask extends AsyncTask<Context, Integer, String> {
        boolean isSuccess = false;
        String sno;
        String sid;
        ProgressDialog progressDialog;

        private String sessionid;
        private String usrid;
        private String password;
        private String level;
        private String authcode;

        ForumDeleteMessageTask(String sno, String sid) {
            this.sno = sno;
            this.sid = sid;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            // The result becomes "COMPLETE" once the reply parses, and "XMLERROR" otherwise.
            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                sessionid = app_preferences.getString("forum_sessionid", "");
                usrid = app_preferences.getString("forum_usrid", "");
                password = app_preferences.getString("forum_password", "");
                level = app_preferences.getString("forum_level", "");
                authcode = app_preferences.getString("forum_authcode", "");

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("usrid", usrid);
                parameters.put("password", password);
                parameters.put("level", level);
                parameters.put("authcode", authcode);
                parameters.put("op", "delete");
                parameters.put("sno", sno);
                parameters.put("sid", sid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forummessageupdate.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    // getString throws when "success" is missing; the catch sets XMLERROR, and
                    // isSuccess stays false.
                    isSuccess = results.getString("success").equalsIgnoreCase("1");

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground starts, and dismissed first thing in
            // onPostExecute.
            progressDialog = ProgressDialog.show(activity, "", "刪除中...");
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
            progressDialog.dismiss();

            // Only isSuccess is consulted, so a network failure, a bad reply and a refusal all
            // show the same dialog.
            if (!isSuccess) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                alert_box.setTitle("回應無法刪除");
                alert_box.setPositiveButton("確定", null);
                alert_box.create().show();
            } else {
                // A successful delete reloads the same page; InitTask clamps it if the page count
                // dropped.
                willGotoPageNo = currentPageNo;
                dataWillLoad();
            }
        }
    }

    private String deleteArticleSid;
    private String deleteArticleId;

    public void deleteArticle(String id, String sid) {
        new ForumDeleteArticleTask(id, sid).execute(this);
    }

    public void editArticle(String id, String sid) {
        Intent intent = new Intent(this, ForumEditArticle.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("sid", sid);
        intent.putExtras(bundle);
        startActivityForResult(intent, FORUMEDITARTICLE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Deletes the whole article, with the same request and reply handling as
     * ForumDeleteMessageTask, but sends op articledelete with the article id.
     */
    protected class ForumDeleteArticleTask extends AsyncTask<Context, Integer, String> {
        boolean isSuccess = false;
        String id;
        String sid;
        ProgressDialog progressDialog;

        private String sessionid;
        private String usrid;
        private String password;
        private String level;
        private String authcode;

        ForumDeleteArticleTask(String id, String sid) {
            this.id = id;
            this.sid = sid;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                sessionid = app_preferences.getString("forum_sessionid", "");
                usrid = app_preferences.getString("forum_usrid", "");
                password = app_preferences.getString("forum_password", "");
                level = app_preferences.getString("forum_level", "");
                authcode = app_preferences.getString("forum_authcode", "");

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("usrid", usrid);
                parameters.put("password", password);
                parameters.put("level", level);
                parameters.put("authcode", authcode);
                parameters.put("op", "articledelete");
                parameters.put("id", id);
                parameters.put("sid", sid);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forumarticleupdate.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    isSuccess = results.getString("success").equalsIgnoreCase("1");

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "", "刪除中...");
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
            progressDialog.dismiss();

            if (!isSuccess) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                alert_box.setTitle("無法刪除");
                alert_box.setPositiveButton("確定", null);
                alert_box.create().show();
            } else {
                // The article no longer exists, so the screen closes and finish passes "reload" to
                // the caller.
                forumListReload = true;
                activity.finish();
            }
        }
    }

    /**
     * Logs in with the usrid and password returned by ForumLogin. Only the session id is sent
     * alongside them, and the server's reply replaces the stored login values.
     */
    protected class ForumLoginSubmitTask extends AsyncTask<Context, Integer, String> {
        boolean isSuccess = false;
        String usrid;
        String password;
        ProgressDialog progressDialog;

        ForumLoginSubmitTask(String usrid, String password) {
            this.usrid = usrid;
            this.password = password;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                String sessionid = app_preferences.getString("forum_sessionid", "");

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("usrid", usrid);
                parameters.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forumlogin.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    // All eight fields are read before the first put, so a missing key throws
                    // before anything is staged on the shared editor. When every key is present,
                    // the values are committed whether success is "1" or not.
                    isSuccess = results.getString("success").equalsIgnoreCase("1");

                    String usrid = results.getString("usrid");
                    String password = results.getString("password");
                    String nickname = results.getString("nickname");
                    String level = results.getString("level");
                    String membertitle = results.getString("membertitle");
                    String authcode = results.getString("authcode");
                    String iscreatemember = results.getString("iscreatemember");
                    String allownewtopic = results.getString("allownewtopic");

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
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "", "資料驗證中...");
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
            progressDialog.dismiss();

            if (!isSuccess) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                alert_box.setTitle("賬號及密碼不正確");
                alert_box.setPositiveButton("確定", null);
                alert_box.create().show();
            } else {
                // setLoginStatus swaps the header to member view and reloads the current page with
                // the new credentials.
                setLoginStatus(true);
            }

        }
    }

    /**
     * Logs out with the server, then always clears the stored login locally, even when no reply
     * arrives.
     */
    protected class ForumLogoutTask extends AsyncTask<Context, Integer, String> {
        boolean showProgressDialog = false;
        ProgressDialog progressDialog;
        private String sessionid;
        private String usrid;
        private String password;
        private String level;
        private String authcode;

        ForumLogoutTask(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                sessionid = app_preferences.getString("forum_sessionid", "");
                usrid = app_preferences.getString("forum_usrid", "");
                password = app_preferences.getString("forum_password", "");
                level = app_preferences.getString("forum_level", "");
                authcode = app_preferences.getString("forum_authcode", "");

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("usrid", usrid);
                parameters.put("password", password);
                parameters.put("level", level);
                parameters.put("authcode", authcode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forumlogout.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    // The server's returned fields are committed first, but onPostExecute's
                    // clearLoginData blanks most of them afterwards.
                    String usrid = results.getString("usrid");
                    String password = results.getString("password");
                    String nickname = results.getString("nickname");
                    String level = results.getString("level");
                    String membertitle = results.getString("membertitle");
                    String authcode = results.getString("authcode");
                    String iscreatemember = results.getString("iscreatemember");
                    String allownewtopic = results.getString("allownewtopic");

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
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progressDialog = ProgressDialog.show(activity, "", "登出中...");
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
            // progressDialog exists only when it was shown, hence the same guard as in
            // onPreExecute.
            if (showProgressDialog) progressDialog.dismiss();

            // Runs after doInBackground's commit, so the blanked values override whatever the
            // server returned.
            clearLoginData();

            setLoginStatus(false);
        }
    }

    /**
     * Checks the stored login with the server when the screen opens and stores the refreshed
     * values. It keeps the member view on success or when no reply arrives, and logs out quietly
     * otherwise.
     */
    protected class UpdateLoginDataTask extends AsyncTask<Context, Integer, String> {
        boolean isSuccess = false;
        private String sessionid;
        private String usrid;
        private String password;
        private String level;
        private String authcode;

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                sessionid = app_preferences.getString("forum_sessionid", "");
                usrid = app_preferences.getString("forum_usrid", "");
                password = app_preferences.getString("forum_password", "");
                level = app_preferences.getString("forum_level", "");
                authcode = app_preferences.getString("forum_authcode", "");

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("usrid", usrid);
                parameters.put("password", password);
                parameters.put("level", level);
                parameters.put("authcode", authcode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forumupdatelogin.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    isSuccess = results.getString("success").equalsIgnoreCase("1");

                    String usrid = results.getString("usrid");
                    String password = results.getString("password");
                    String nickname = results.getString("nickname");
                    String level = results.getString("level");
                    String membertitle = results.getString("membertitle");
                    String authcode = results.getString("authcode");
                    String iscreatemember = results.getString("iscreatemember");
                    String allownewtopic = results.getString("allownewtopic");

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
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                // NOREPLY is kept apart from XMLERROR so that onPostExecute can tell "no
                // connection" from "bad or refused reply".
                result = "NOREPLY";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // no reply (offline): the stored login stays until the server refuses it
            if (isSuccess || result.equals("NOREPLY")) {
                setLoginStatus(true);
            } else {
                // A reply that does not parse also ends here. logout(false) runs without a dialog,
                // and its task calls setLoginStatus(false), which loads the content as a guest.
                logout(false);
            }
        }
    }

    /**
     * Fetches the article's message count, then decides between the no-record layer and a page
     * load. It is the only path from dataWillLoad to gotoPageNo.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        /**
         * Stays 0 when the request or the parse fails.
         */
        int count = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            String url = "https://app.forumhost.example/app/rss/forumcontentcount.php?os=android&id=" + pid;
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 1);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    count = results.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stops the pull-to-refresh spinner whichever way the reload was started.
            swipeRefreshLayout.setRefreshing(false);

            // After the connection dialog, execution goes on with count 0, which ends in the
            // no-record layer.
            if (result.equalsIgnoreCase("XMLERROR")) Dialogs.connectionFailed(activity);

            setDataCount(count);

            if (dataCount == 0) {
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                int pageNoToLoad = 1;

                if (willGotoPageNo > 0) {
                    // For example, willGotoPageNo 5 with a new total of 3 loads page 3, and
                    // willGotoPageNo 0 loads page 1; the reset makes the target a one-time
                    // request.
                    pageNoToLoad = (willGotoPageNo > totalPageNo) ? totalPageNo : willGotoPageNo;
                    willGotoPageNo = 0;
                }

                gotoPageNo(pageNoToLoad);
            }
        }

    }

    /**
     * Posts a new reply to this article. On success, it hands back the page number and sno of the
     * new message so the reload can land on it.
     */
    protected class ForumAddMessageSubmitTask extends AsyncTask<Context, Integer, String> {
        boolean isSuccess = false;
        private String errorMessage = "";

        String id;
        String nickname;
        String message;
        String ismemonly;
        String sid;
        ProgressDialog progressDialog;

        private String sessionid;
        private String usrid;
        private String password;
        private String level;
        private String authcode;

        private String result_sno = "";
        private int result_pageno = 0;

        ForumAddMessageSubmitTask(String id, String nickname, String message, String ismemonly, String sid) {
            this.id = id;
            this.nickname = nickname;
            this.message = message;
            this.ismemonly = ismemonly;
            this.sid = sid;
        }

        @Override
        protected String doInBackground(Context... contexts) {

            String result = "XMLERROR";

            JSONObject parameters = new JSONObject();
            try {
                sessionid = app_preferences.getString("forum_sessionid", "");

                // Credentials and the member-only flag are sent only with a stored login; guests
                // post with just the nickname and message.
                if(checkIsLogin()) {
                    usrid = app_preferences.getString("forum_usrid", "");
                    password = app_preferences.getString("forum_password", "");
                    level = app_preferences.getString("forum_level", "");
                    authcode = app_preferences.getString("forum_authcode", "");

                    parameters.put("usrid", usrid);
                    parameters.put("password", password);
                    parameters.put("level", level);
                    parameters.put("authcode", authcode);
                    parameters.put("ismemonly", ismemonly);
                }

                parameters.put("os", "android");
                parameters.put("sessionid", sessionid);
                parameters.put("op", "msgadd");
                parameters.put("id", id);
                parameters.put("sid", sid);
                parameters.put("nickname", nickname);
                parameters.put("message", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = "https://app.forumhost.example/app/rss/forummessageupdate.php";
            JSONParser jParser = new JSONParser();
            String json = jParser.getUrl(url, 2, parameters);

            if (json != null) {
                try {
                    JSONObject results = new JSONObject(json).getJSONObject("results");
                    result = "COMPLETE";

                    isSuccess = results.getString("success").equalsIgnoreCase("1");
                    if (isSuccess) {
                        // On success, the reply must include pageno and sno; a missing one throws,
                        // and the catch reports XMLERROR.
                        result_pageno = results.getInt("pageno");
                        result_sno = results.getString("sno");
                    } else {
                        // On refusal, the server's message becomes the title of the failure
                        // dialog.
                        errorMessage = results.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "XMLERROR";
                }
            } else {
                Log.e("JSONParser", "Couldn't get any data from the url = " + url);
                result = "XMLERROR";
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(activity, "", "送出中...");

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
            progressDialog.dismiss();

            if (!isSuccess) {
                // Falls back to a fixed text when the server gave no message, including after
                // network or parse failures.
                if (errorMessage.length() == 0) errorMessage = "無法送出回應";
                AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                alert_box.setTitle(errorMessage);
                alert_box.setPositiveButton("確定", null);
                alert_box.create().show();

            } else {
                // For example, pageno 4 makes InitTask load page 4 (clamped to the total), and the
                // returned sno is then scrolled to when that load completes.
                willGotoPageNo = result_pageno;
                willGotoAnchor = result_sno;
                dataWillLoad();
            }

        }
    }

    /**
     * Filled by the msgadd link branch, except replyFormMessage, which submit sets. submit relies
     * on the branch having run just before.
     */
    private String replyFormNickname;
    private String replyFormSid;
    private String replyFormMessage;
    private String replyFormIsmemonly;

    /**
     * Bridge registered as window.replyForm; only the annotated submit method can be called from
     * page scripts.
     */
    class ReplyFormJavaScriptInterface {
        private Context context;

        ReplyFormJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void submit(final String message) {
            // the page calls this on its own thread: the dialogs and the task belong to the UI thread
            runOnUiThread(new Runnable() {
            public void run() {
            // The checks run in order and the first failure wins. For example, a 51-character
            // nickname reports the nickname limit, and the message is not checked at all. Lengths
            // count Java chars.
            replyFormMessage = message;
            String errorMessage = "";
            if (replyFormNickname.length() == 0) {
                errorMessage = "請輸入稱呼";
            } else if (replyFormNickname.length() > 50) {
                errorMessage = "稱呼不可超過50個字";
            } else if (replyFormMessage.length() == 0) {
                errorMessage = "請輸入回應內容";
            } else if (replyFormMessage.length() > 100000) {
                errorMessage = "回應內容太長";
            }

            if (errorMessage.length() != 0) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
                alert_box.setMessage(errorMessage);
                alert_box.setPositiveButton("確定", null);
                alert_box.create().show();

                return;
            }

            // The article pid, the stored link fields and the message go to the submit task; its
            // success reload then jumps to the new message.
            new ForumAddMessageSubmitTask(pid, replyFormNickname, replyFormMessage, replyFormIsmemonly, replyFormSid).execute(activity);
            }
            });
        }
    }

    /**
     * Every finish call returns RESULT_OK with the login status, and adds "reload" only after an
     * article was created or deleted here.
     */
    @Override
    public void finish() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("loginstatus", loginStatus);
        if (forumListReload) bundle.putBoolean("reload", true);
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

}
