/*
 * Shows a screen of news buttons whose captions come from an XML feed downloaded in the
 * background. updateContentView starts a NewsInitTask at most once per minute after a successful
 * load. The task's onPreExecute hides everything and clears the parallel item arrays on the UI
 * thread. newsDownloadXML then fills those arrays on a worker thread, and onPostExecute labels one
 * button per item. Each button's tag holds its item index, which btnNewsOnClick uses to open
 * either the article list or a web viewer for that item.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropertyNewsItemActivity extends ABActivity {

	/**
	 * updateContentView starts a new download only when more than this many milliseconds have
	 * passed since the last load that returned items.
	 */
	private static final int UPDATE_EFFECT_TIME = 1 * 60 * 1000;		// 1 min

	private Activity activity;

	private NewsInitTask newsInitTask;

	private String packageName;
	private float screenScale;

	/**
	 * Number of items from the last parse; it is 0 while loading, after a failure or for an empty
	 * feed, and decides which layout is shown.
	 */
	int newsLastCount = 0;
	/**
	 * Starts at 0, so the first updateContentView call always downloads, because current time
	 * minus 0 far exceeds one minute.
	 */
	private long news_UpdateTime = 0;

	/**
	 * Four parallel arrays indexed by item position in the feed, recreated on each download and
	 * set to null while a download runs.
	 */
	private String dNews_Header[];
	private String dNews_Caption[];
	private String dNews_Link[];
	private String dNews_Author_code[];


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propertynewsitem);

		this.activity = this;

		packageName = getPackageName();

		DisplayMetrics ds = getResources().getDisplayMetrics();
		screenScale = ds.density;

		updateContentView();
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Falls back to message when value is empty; value must not be null, because length() is
	 * called on it.
	 */
	public void setDetailTextViewMultiLine(int tvID, String value, String message)
	{
		TextView textValue = (TextView)findViewById(tvID);
		if (value.length() == 0)
			textValue.setText(message);
		else
			textValue.setText(value);
	}


	public void updateContentView() {
		long curMs = System.currentTimeMillis();

		// Example: with a last load at t=100000 ms, a call at t=150000 gives 50000, which is not
		// above 60000, so nothing is fetched and the shown buttons stay.
		if (curMs - news_UpdateTime > UPDATE_EFFECT_TIME)
		{
			newsInitTask = new NewsInitTask();
			newsInitTask.execute(this);
		}
	}

	/**
	 * The tag is the Integer index set in onPostExecute, so it always points into the current
	 * arrays; a view with no tag is ignored.
	 */
	public void btnNewsOnClick(View v) {

		Object o = v.getTag();

		if (o != null)
		{
			int idx	= ((Integer)o).intValue();

			// An author code of NEWSHOME, in any letter case, marks a link to the full news list
			// rather than to a single article.
			if (dNews_Author_code[idx].equalsIgnoreCase("NEWSHOME"))
			{
				// To Home News List Page
				Intent intent = new Intent(PropertyNewsItemActivity.this, ArticleList.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("type", "N");
				intent.putExtras(mBundle);
				startActivity(intent);
			}
			else
			{
				// To News Content Page
				Intent intent = new Intent(PropertyNewsItemActivity.this, ArticleWebViewer.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("title", dNews_Header[idx]);
				mBundle.putString("link", dNews_Link[idx]);
				mBundle.putString("author_code", dNews_Author_code[idx]);
				mBundle.putString("type", "N");
				mBundle.putInt("pagewidth", 570);

				mBundle.putString("adBannerID", "newscontent");

				intent.putExtras(mBundle);
				startActivity(intent);
			}

		}
	}

	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Runs on the task's worker thread and returns true only when the whole feed was fetched and
	 * parsed.
	 */
	public boolean newsDownloadXML() {

		boolean flag = false;

		newsLastCount = 0;

		try {

			URL downloadURL = new URL("https://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlistnews1_1.php?" + Utils.getDeviceInfoUrl(activity));

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = Utils.parseXML(docBuilder, downloadURL);
			// Normalizing merges adjacent text nodes, so getFirstChild below returns each field's
			// whole text as a single node.
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("item");

			newsLastCount = nodeList.getLength();

			dNews_Header		= new String[newsLastCount];
			dNews_Caption		 = new String[newsLastCount];
			dNews_Link  = new String[newsLastCount];
			dNews_Author_code   = new String[newsLastCount];

			for (int i = 0; i < nodeList.getLength(); i++) {

				Node node = nodeList.item(i);

				NodeList nodeList1 = node.getChildNodes();
				// Child elements are matched by name, ignoring case, and unknown ones are skipped;
				// if a field repeats, the last one wins.
				for (int j = 0; j < nodeList1.getLength(); j++) {

					Node node1 = nodeList1.item(j);
					String nodeName = node1.getNodeName();
					if (nodeName.equalsIgnoreCase("header")) {
						// An empty element has no first child, so this throws. The catch below
						// then treats the whole feed as failed.
						dNews_Header[i] = node1.getFirstChild().getNodeValue().trim();
					}
					else if (nodeName.equalsIgnoreCase("caption")) {
						dNews_Caption[i] = node1.getFirstChild().getNodeValue().trim();
					}
					else if (nodeName.equalsIgnoreCase("link")) {
						dNews_Link[i] = node1.getFirstChild().getNodeValue().trim();
					}
					else if (nodeName.equalsIgnoreCase("author_code")) {
						dNews_Author_code[i] = node1.getFirstChild().getNodeValue().trim();
					}
				}

			}

			// Fields missing from an item become empty strings, so setText and equalsIgnoreCase
			// later never receive null.
			for (int k=0; k<newsLastCount; k++) {
				if (dNews_Header[k] == null) dNews_Header[k] = "";
				if (dNews_Link[k] == null) dNews_Link[k] = "";
				if (dNews_Caption[k] == null) dNews_Caption[k] = "";
				if (dNews_Author_code[k] == null) dNews_Author_code[k] = "";
			}

			flag = true;

		}
		catch (Exception e) {
			// Resetting the count makes onPostExecute show the no-record layout even though the
			// arrays may be partly filled.
			newsLastCount = 0;
			System.out.println("XML Pasing Excpetion2 = " + e);
		}

		return flag;
	}

	protected class NewsInitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {

			boolean ret = true;

			ret = newsDownloadXML();

			if (ret == false)
				return "XMLERROR";
			else
				return "COMPLETE";
		}
		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground, so the loading view shows and old data
			// is gone before the arrays are rebuilt.
			findViewById(R.id.layoutNewsLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutNewsNoRecord).setVisibility(View.GONE);
			findViewById(R.id.layoutNewsMain).setVisibility(View.GONE);

			// Buttons btnNews1 to btnNews24 are looked up by resource name, built from the package
			// name.
			for (int i = 0; i<24; i++) {
				String name = "btnNews" + (i + 1);

				int btnID = getResources().getIdentifier(name, "id", packageName);
				Button btn = (Button) findViewById(btnID);
				btn.setVisibility(View.GONE);
			}

			dNews_Header = null;
			dNews_Caption = null;
			dNews_Link = null;
			dNews_Author_code = null;
			newsLastCount = 0;


			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer ... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String out) {
			super.onPostExecute(out);

			// After the error dialog the code still runs on; because newsLastCount is 0 on
			// failure, the no-record layout is shown.
			if (out.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutNewsLoading).setVisibility(View.GONE);

			if (newsLastCount == 0) {
				findViewById(R.id.layoutNewsNoRecord).setVisibility(View.VISIBLE);
			}
			else {
				// The time is stamped only when items arrived, so an empty or failed load is
				// retried on the next updateContentView call.
				news_UpdateTime = System.currentTimeMillis();

				// Rounds the count up to an even number; for example, 5 items give ceil(2.5)=3,
				// times 2 is 6, so button 6 is made INVISIBLE, which unlike GONE keeps its space.
				int tmpI = (int) Math.ceil((newsLastCount / 2.0)) * 2;

				for (int i = 0; i < tmpI; i++) {
					String name = "btnNews" + (i + 1);

					int btnID = getResources().getIdentifier(name, "id", packageName);
					Button btn = (Button) findViewById(btnID);

					if (i < newsLastCount) {
						btn.setText(dNews_Caption[i]);
						btn.setTag(Integer.valueOf(i));
						btn.setVisibility(View.VISIBLE);
					}
					else
						btn.setVisibility(View.INVISIBLE);

				}

				findViewById(R.id.layoutNewsMain).setVisibility(View.VISIBLE);
			}

		}
	}

}
