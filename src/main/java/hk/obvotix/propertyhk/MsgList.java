/*
 * A paged list of messages read from a remote XML feed. InitTask downloads the first page of
 * recordCount rows in the background. Its onPostExecute then shows either a no-record layout or
 * the list wrapped in an EndlessAdapter subclass, which later fetches more pages through
 * cacheInBackground and adds them in appendCachedData. downloadXML fills the staging d* arrays and
 * lastCount. appendRecord then copies lastCount rows into the m* lists with defaults, advances
 * recordStart and drops the staging arrays, so each download must be followed by exactly one
 * appendRecord. Tapping a row opens ArticleWebViewer anchored at that message.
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
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MsgList extends ABListActivity {

	/**
	 * Set from this activity when the load task runs.
	 */
	private LayoutInflater inflater = null;

	/**
	 * Staging arrays for one downloaded page, sized to its row count. They are null after
	 * appendRecord.
	 */
	private String[] dMsgno, dAuthor_code, dMsgdate, dMsgname, dMsgcontent, dHeader, dTitle, dLink;

	InitTask initTask;
	/**
	 * Accumulated rows kept as parallel lists of equal length. A list position indexes every one
	 * of them.
	 */
	ArrayList<String> mMsgno = new ArrayList<String>();
	ArrayList<String> mAuthor_code = new ArrayList<String>();
	ArrayList<String> mHeader = new ArrayList<String>();
	ArrayList<String> mMsgdate = new ArrayList<String>();
	ArrayList<String> mMsgname = new ArrayList<String>();
	ArrayList<String> mMsgcontent = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();
	/**
	 * recordStart is the feed offset of the next page. lastCount is the row count of the latest
	 * download, and 0 on failure.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;
	private Activity activity;
	private int lineWidth;
	private int msgcontentWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msglist);

		// Converts the screen width from pixels to dp. For example, 1080 px at density 3.0 gives
		// 360 dp, so lineWidth is 320 and msgcontentWidth is 205.
		float scale = getResources().getDisplayMetrics().density;
		int dpWidth = (int) (Utils.getDisplayWidth(this) / scale);
		lineWidth = dpWidth - 40;
		msgcontentWidth = lineWidth - 115;

		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Message List Screen");
		showBanner("msglist");
	}

	public static class ViewHolder {
		TextView textTitle;
		TextView textMsgdate;
		TextView textMsgname;
		TextView textMsgcontent;
	}

	@Override
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			// The inflater is assigned here, before the adapter exists, because getView uses it
			// for fresh rows.
			inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			boolean loadXmlResult = downloadXML(recordStart, recordCount);
			if (!loadXmlResult) {
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// On failure the dialog is shown, and the code still continues. downloadXML set
			// lastCount to 0, so the no-record layout appears.
			if (result.equalsIgnoreCase("XMLERROR")) {
				Dialogs.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				// initList holds positions 0 to lastCount-1, which index the m* lists. For a first
				// page of 20 rows that is 0..19.
				ArrayList<Integer> initList = new ArrayList<Integer>();
				if (lastCount > 0) {
					// Must run before the adapter is set, so the m* lists already cover every
					// position in initList.
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						initList.add(i);
					}
				}
				setListAdapter(new ListAdapter(initList));

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Skips positions beyond the loaded rows, such as the trailing pending
						// row.
						if (position < mMsgno.size()) {
							Intent articleWebViewer = new Intent(MsgList.this, ArticleWebViewer.class);
							Bundle bundle = new Bundle();
							bundle.putString("title", mHeader.get(position));
							bundle.putString("link", mLink.get(position));
							bundle.putString("anchor", mMsgno.get(position));
							bundle.putString("author_code", mAuthor_code.get(position));
							bundle.putString("type", "A");
							bundle.putInt("pagewidth", 570);
							articleWebViewer.putExtras(bundle);
							startActivity(articleWebViewer);
						}
					}
				});
			}
		}
	}

	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> list) {
			// The wrapped ArrayAdapter only holds row positions. Row text comes from the m* lists
			// in getView.
			super(new ArrayAdapter<Integer>(MsgList.this, R.layout.msglistitem, R.id.textTitle, list));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.msglistitem, parent, false);

			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}

			return (row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the wrapped count belong to the pending row and are handed to the
			// base adapter.
			if (position < getWrappedAdapter().getCount()) {
				ViewHolder holder;
				View vi = convertView;
				if (convertView == null) {
					vi = inflater.inflate(R.layout.msglistitem, parent, false);
					holder = new ViewHolder();
					holder.textTitle = (TextView) vi.findViewById(R.id.textTitle);
					holder.textMsgdate = (TextView) vi.findViewById(R.id.textMsgdate);
					holder.textMsgname = (TextView) vi.findViewById(R.id.textMsgname);
					holder.textMsgcontent = (TextView) vi.findViewById(R.id.textMsgcontent);
					vi.setTag(holder);
				} else {
					holder = (ViewHolder) vi.getTag();
				}

				holder.textTitle.setText(mTitle.get(position));
				holder.textMsgdate.setText(mMsgdate.get(position));
				holder.textMsgname.setText(mMsgname.get(position));
				holder.textMsgcontent.setText(mMsgcontent.get(position));

				Utils.adjustTextSizeToFit(holder.textTitle, lineWidth, 16, mTitle.get(position));
				Utils.adjustTextSizeToFit(holder.textMsgdate, 50, 14, mMsgdate.get(position));
				Utils.adjustTextSizeToFit(holder.textMsgname, 55, 14, mMsgname.get(position));
				// The content text gets a fixed width instead of size fitting.
				Utils.adjustTextWidth(holder.textMsgcontent, msgcontentWidth);

				return vi;
			}
			return (super.getView(position, convertView, parent));
		}

		@Override
		protected boolean cacheInBackground() {
			// Runs off the UI thread. It returns true only when the page had rows; a failed
			// download also yields false because lastCount was reset.
			downloadXML(recordStart, recordCount);
			return lastCount > 0;
		}

		@Override
		protected void appendCachedData() {
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();

				// appendRecord runs before the offset is read. The offset is the wrapped count
				// before adding, so with 20 rows loaded and 20 new ones, positions 20..39 are
				// added.
				appendRecord();

				int offset = a.getCount();

				for (int i = 0; i < lastCount; i++) {
					a.add(offset + i);
				}
			}
		}
	}

	public boolean downloadXML(int start, int count) {
		boolean isXmlLoaded = false;

		// Reset first, so any early exit reports zero rows.
		lastCount = 0;

		try {
			URL url = new URL("https://app.listings.example/app/rss/article_msg.php?os=android&start=" + start + "&count=" + count);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			Document doc = Utils.parseXML(db, url);
			doc.getDocumentElement().normalize();
			// Each result element is one message. Its child elements are matched by name, ignoring
			// case, and other children such as whitespace text are skipped. A field that is absent
			// stays null. A field element with no child throws, and the exception handler then
			// discards the whole page.
			NodeList nodeListRows = doc.getElementsByTagName("result");
			int rowsSize = nodeListRows.getLength();
			int arraySize = rowsSize;
			lastCount = rowsSize;

			dMsgno = new String[arraySize];
			dAuthor_code = new String[arraySize];
			dMsgdate = new String[arraySize];
			dMsgname = new String[arraySize];
			dMsgcontent = new String[arraySize];
			dHeader = new String[arraySize];
			dTitle = new String[arraySize];
			dLink = new String[arraySize];

			for (int i = 0; i < rowsSize; i++) {
				NodeList nodeListRow = nodeListRows.item(i).getChildNodes();
				int noFields = nodeListRow.getLength();
				for (int d = 0; d < noFields; d++) {

					Node node = nodeListRow.item(d);
					String name = node.getNodeName();
					if (name.equalsIgnoreCase("msgno")) {
						dMsgno[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("author_code")) {
						dAuthor_code[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("msgdate")) {
						dMsgdate[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("msgname")) {
						dMsgname[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("msgcontent")) {
						dMsgcontent[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("header")) {
						dHeader[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("title")) {
						dTitle[i] = node.getFirstChild().getNodeValue().trim();
					} else if (name.equalsIgnoreCase("link")) {
						dLink[i] = node.getFirstChild().getNodeValue().trim();
					}
				}
			}

			isXmlLoaded = true;

		} catch (Exception e) {
			// The staging arrays may be partly filled here, but appendRecord reads nothing because
			// lastCount is 0.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return isXmlLoaded;
	}

	public void appendRecord() {
		// Null fields become "" or "--", which keeps every m* list the same length.
		for (int i = 0; i < lastCount; i++) {

			if (dMsgno[i] != null) {
				mMsgno.add(dMsgno[i]);
			} else {
				mMsgno.add("");
			}

			if (dAuthor_code[i] != null) {
				mAuthor_code.add(dAuthor_code[i]);
			} else {
				mAuthor_code.add("--");
			}

			if (dMsgdate[i] != null) {
				mMsgdate.add(dMsgdate[i]);
			} else {
				mMsgdate.add("");
			}

			if (dMsgname[i] != null) {
				mMsgname.add(dMsgname[i]);
			} else {
				mMsgname.add("");
			}

			if (dMsgcontent[i] != null) {
				mMsgcontent.add(dMsgcontent[i]);
			} else {
				mMsgcontent.add("--");
			}

			if (dHeader[i] != null) {
				mHeader.add(dHeader[i]);
			} else {
				mHeader.add("");
			}

			if (dTitle[i] != null) {
				mTitle.add(dTitle[i]);
			} else {
				mTitle.add("--");
			}

			if (dLink[i] != null) {
				mLink.add(dLink[i]);
			} else {
				mLink.add("--");
			}

		}

		// Moves the offset past the rows just added, for example from 0 to 20 and then to 40.
		recordStart += lastCount;

		// Releases the staging page; the next downloadXML allocates fresh arrays.
		dMsgno = null;
		dAuthor_code = null;
		dMsgdate = null;
		dMsgname = null;
		dMsgcontent = null;
		dHeader = null;
		dTitle = null;
		dLink = null;
	}

}
