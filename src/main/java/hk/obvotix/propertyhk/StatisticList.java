/*
 * Shows a paged list of data-trend entries fetched as XML and opens the one the user taps.
 * onCreate starts InitTask, which downloads the first page of up to ten result nodes into the
 * d-arrays; its onPostExecute copies them into the parallel m-lists through appendRecord and
 * installs a ListAdapter. That ListAdapter is an EndlessAdapter, which loads later pages through
 * cacheInBackground and appendCachedData using the same downloadXML and appendRecord pair. The
 * d-arrays, lastCount and recordStart are shared by these steps, and each download overwrites the
 * arrays, so appendRecord has to run after one download and before the next. A tapped row opens
 * either a district list or a web viewer, depending on its pid.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StatisticList extends ABListActivity {
    private Activity activity;

    /**
     * Set from the background task before any row is built; getView relies on it being
     * non-null.
     */
    private LayoutInflater inflater=null;
    /**
     * The m-lists are parallel: index n of each holds one field of row n, and appendRecord grows
     * all of them together, while the d-arrays hold only the latest downloaded page.
     */
    ArrayList<String> mMorecaption = new ArrayList<String> ();
    private String [] dMorecaption;
    ArrayList<String> mThumbnail = new ArrayList<String> ();
    private String [] dThumbnail;
    ArrayList<String> mHeader = new ArrayList<String> ();
    private String [] dHeader;
    ArrayList<String> mPid = new ArrayList<String>();
    private String[] dPid;
    ArrayList<String> mTitle = new ArrayList<String>();
    private String [] dTitle;
    ArrayList<String> mContent = new ArrayList<String>();
    private String [] dContent;
    ArrayList<String> mLink = new ArrayList<String>();
    private String [] dLink;
    InitTask initTask;
    /**
     * Offset of the next page to request; appendRecord advances it by the number of rows it just
     * appended.
     */
    int recordStart = 0;
    final int recordCount = 10;
    /**
     * Size of the latest page, reset to 0 at the start of every download and left at 0 on failure;
     * getPendingView shows its loading layout only when this equals recordCount.
     */
    int lastCount = 0;
    private String queryString;
    private final ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statisticlist);
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        activity = this;

        initTask = new InitTask();
        initTask.execute(activity);
    }

    @Override
    public void onStart(){
        super.onStart();

        setAnalytics("Data Trend List Screen");
        showBanner("statisticlist");
    }

    /**
     * downloadXML concatenates queryString into the URL, so this must run before the first
     * download, as InitTask does, or the URL would contain the text null.
     */
    public void createQueryString(){
        queryString = "";
    }


    @Override
    public void onDestroy(){
        setListAdapter(null);
        super.onDestroy();
    }

    /**
     * Fetches one page and parses each result element's child tags into the d-arrays at that
     * element's index, returning true only if the whole page parsed. Any exception, including a
     * listed tag with no text child, sets lastCount to 0 and returns false, so nothing from that
     * page gets appended.
     */
    public boolean downloadXML(int start, int count) {
        boolean downloadSucceed = false;
        try {
            lastCount = 0;
            URL url;

            // Example: the first page ends the URL with &start=0&count=10, and after ten rows the
            // next request uses start=10.
            url = new URL("https://app.listings.example/main/rss/statistic_intro_v1.php?os=android&"+ Utils.getDeviceInfoUrl(activity)+queryString+"&start="+start+"&count="+count);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities get resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // parser does not support this feature
            }
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = Utils.parseXML(db, url);
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("result");

            // Every array is sized to the number of result nodes, so a tag missing from a node
            // leaves null at that index.
            lastCount = nodeList.getLength();

            dMorecaption  = new String[lastCount];
            dThumbnail = new String[lastCount];
            dHeader = new String[lastCount];
            dPid = new String[lastCount];
            dTitle = new String[lastCount];
            dContent = new String[lastCount];
            dLink  = new String[lastCount];

            for (int i = 0; i < lastCount; i++) {
                Node node = nodeList.item(i);
                NodeList childNodeLst = node.getChildNodes();

                for (int j = 0; j < childNodeLst.getLength(); j++) {
                    Node nChildNode = childNodeLst.item(j);
                    String nodeName = nChildNode.getNodeName();
                    if (nodeName.equalsIgnoreCase("pid")) {
                        dPid[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("thumbnail")) {
                        dThumbnail[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("header")) {
                        dHeader[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("title")) {
                        dTitle[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("content")) {
                        dContent[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("link")) {
                        dLink[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }else if (nodeName.equalsIgnoreCase("morecaption")) {
                        dMorecaption[i]=nChildNode.getFirstChild().getNodeValue().trim();
                    }
                }
            }
            downloadSucceed = true;
        }catch (Exception e) {
            lastCount = 0;
            System.out.println("XML Pasing Excpetion = " + e);
        }
        return downloadSucceed;
    }

    /**
     * Moves the latest page from the d-arrays onto the end of the m-lists, turning null into "" so
     * getView can test length without null checks. lastCount is left unchanged, so callers can
     * still use it afterwards to add adapter entries.
     */
    public void appendRecord(){
        for (int i = 0; i < lastCount; i++) {
            if (dPid[i]!=null)
                mPid.add(dPid[i]);
            else
                mPid.add("");

            if (dThumbnail[i]!=null)
                mThumbnail.add(dThumbnail[i]);
            else
                mThumbnail.add("");

            if (dHeader[i]!=null)
                mHeader.add(dHeader[i]);
            else
                mHeader.add("");

            if (dTitle[i]!=null)
                mTitle.add(dTitle[i]);
            else
                mTitle.add("");

            if (dLink[i]!=null)
                mLink.add(dLink[i]);
            else
                mLink.add("");

            if (dContent[i]!=null)
                mContent.add(dContent[i]);
            else
                mContent.add("");

            if (dMorecaption[i]!=null)
                mMorecaption.add(dMorecaption[i]);
            else
                mMorecaption.add("");
        }
        // e.g. 10 rows already shown plus a page of 4 moves recordStart from 10 to 14.
        recordStart+=lastCount;

        dPid = null;
        dThumbnail = null;
        dHeader = null;
        dTitle = null;
        dLink = null;
        dContent = null;
        dMorecaption = null;
    }

    /**
     * Wraps an ArrayAdapter of row indexes; the Integers are never read for display, because
     * getView uses the position to index the m-lists.
     */
    class ListAdapter extends EndlessAdapter {

        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(StatisticList.this,
                    R.layout.statisticlistitem, R.id.textHeader, list));
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row=getLayoutInflater().inflate(R.layout.statisticlistitem, parent, false);
            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
            // A full page means more rows may remain, so only then does the placeholder row show
            // the loading layout; after a short page it stays blank.
            if (lastCount == recordCount) {
                row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            }
            return(row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions at or past the wrapped adapter's count belong to the pending row, which is
            // left to the superclass.
            if (position<getWrappedAdapter().getCount()) {

                ViewHolder holder;
                if (convertView == null) {
                    // inflater is set in InitTask.doInBackground, which finishes before
                    // onPostExecute creates this adapter.
                    convertView = inflater.inflate(R.layout.statisticlistitem,
                            parent, false);
                    holder = new ViewHolder();
                    holder.imageThumbnail = (ImageView) convertView
                            .findViewById(R.id.imageThumbnail);
                    holder.textHeader = (TextView) convertView
                            .findViewById(R.id.textHeader);
                    holder.textTitle = (TextView) convertView
                            .findViewById(R.id.textTitle);
                    holder.textContent = (TextView) convertView
                            .findViewById(R.id.textContent);
                    holder.textMore = (TextView) convertView
                            .findViewById(R.id.textMore);
                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Empty fields collapse their TextView, and visibility is set in both branches
                // because a recycled row may carry the previous row's state.
                if (mHeader.get(position).length() == 0) {
                    holder.textHeader.setVisibility(View.GONE);
                }else{
                    holder.textHeader.setVisibility(View.VISIBLE);
                    holder.textHeader.setText(mHeader.get(position));
                }
                if (mTitle.get(position).length() == 0) {
                    holder.textTitle.setVisibility(View.GONE);
                }else{
                    holder.textTitle.setVisibility(View.VISIBLE);
                    holder.textTitle.setText(mTitle.get(position));
                }
                if (mContent.get(position).length() == 0) {
                    holder.textContent.setVisibility(View.GONE);
                }else{
                    holder.textContent.setVisibility(View.VISIBLE);
                    holder.textContent.setText(mContent.get(position));
                }
                holder.textMore.setTag(position);
                holder.textMore.setText(mMorecaption.get(position));

                imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);

                return(convertView);
            }
            return(super.getView(position, convertView, parent));
        }

        @Override
        protected boolean cacheInBackground() {
            // Overwrites the d-arrays and lastCount for appendCachedData to consume; it returns
            // false once a page comes back empty or fails to parse.
            downloadXML(recordStart, recordCount);
            return lastCount > 0;
        }

        @Override
        protected void appendCachedData() {

            if (lastCount > 0) {
                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
                appendRecord();
                // The count is read before adding so new indexes continue the sequence: 10
                // existing rows plus a page of 4 add 10, 11, 12 and 13, matching the m-list
                // positions appendRecord just filled.
                int start = a.getCount();
                for (int i = 0; i < lastCount;    i++) {
                    a.add(start + i);
                }
            }

        }
    }

    /**
     * Kept in each row's tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        ImageView imageThumbnail;
        TextView textHeader;
        TextView textTitle;
        TextView textContent;
        TextView textMore;
    }

    protected class InitTask extends AsyncTask<Context,Integer,String > {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            // Obtained here, before any row exists, because getView inflates through this field.
            inflater=(LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            createQueryString();

            // Loads the first page (start 0, count 10) off the main thread; the returned string
            // tells onPostExecute whether to show the connection dialog.
            if (downloadXML(recordStart, recordCount)==false) {
                return "XMLERROR";
            }

            return "COMPLETE";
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
            if (result.equalsIgnoreCase("XMLERROR"))
                Dialogs.connectionFailed(activity);

            // A failed download leaves lastCount at 0, so after the dialog the screen also falls
            // through to the no-record layout.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (lastCount == 0) {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            }
            else {
                ListView my_list=(ListView)findViewById(android.R.id.list);
                my_list.setVisibility(View.VISIBLE);

                // Indexes 0 to lastCount-1 match the m-list positions appendRecord fills, since
                // the lists are still empty at this point.
                ArrayList<Integer> all=new ArrayList<Integer>();
                if (lastCount > 0) {
                    appendRecord();
                    for (int i=0;i<lastCount;i++) {
                        all.add(i);
                    }
                }

                setListAdapter(new ListAdapter(all));

                my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        // Rejects taps on the pending row, whose position lies past the loaded
                        // records.
                        if (position < mPid.size()) {
                            String pid = mPid.get(position);
                            String tracker;
                            // Launching new Activity on selecting single List Item
                            if (pid.equalsIgnoreCase("1") || pid.equalsIgnoreCase("2") ||
                                    pid.equalsIgnoreCase("3") || pid.equalsIgnoreCase("4")){
                                if (pid.equalsIgnoreCase("1")){
                                    pid = "HK";
                                }else if (pid.equalsIgnoreCase("2")){
                                    pid = "KL";
                                }else if (pid.equalsIgnoreCase("3")){
                                    pid = "NE";
                                }else if (pid.equalsIgnoreCase("4")){
                                    pid = "NW";
                                }

                                Intent i = new Intent(StatisticList.this, TrantrendsDistrictList.class);
                                Bundle extras = new Bundle();
                                extras.putString("region", pid );
                                extras.putString("header", mHeader.get(position));
                                i.putExtras(extras);
                                startActivity(i);
                            }else {
                                Intent i = new Intent(StatisticList.this, WebViewer.class);
                                Bundle extras = new Bundle();

                                extras.putString("title", mHeader.get(position));
                                extras.putString("link", mLink.get(position));
                                // pid values 5 to 7 select the name passed as trackerviewname, and
                                // any other pid passes an empty name.
                                if (pid.equalsIgnoreCase("5")) {
                                    tracker = "Data Trend Detail - Income Screen";
                                }
                                else if (pid.equalsIgnoreCase("6")) {
                                    tracker = "Data Trend Detail - Licencee Screen";
                                }
                                else if (pid.equalsIgnoreCase("7")) {
                                    tracker = "Data Trend Detail - Tran Screen";
                                }
                                else {
                                    tracker = "";
                                }

                                extras.putString("trackerviewname", tracker);
                                extras.putString("adBannerID", "statisticdetail");
                                extras.putInt("pagewidth", 325);
                                extras.putBoolean("zoomSupport", false);
                                extras.putBoolean("overrideUrlLoading", true);
                                extras.putBoolean("goBackOnKeyDown", true);

                                i.putExtras(extras);
                                startActivity(i);
                            }
                        }


                    }
                });
            }
        }
    }

}
