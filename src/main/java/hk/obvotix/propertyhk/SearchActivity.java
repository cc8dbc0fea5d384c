/*
 * Lets the user pick a search keyword and hands it back to the caller as the "keyword" extra of a
 * RESULT_OK result, or ends with RESULT_CANCELED on back. onCreate lists up to ten earlier
 * keywords read from default shared preferences. Each edit of the search box starts a
 * LoadBuildingTask, which fetches building names from a JSON endpoint and sets them as the box's
 * autocomplete suggestions. Tapping a history row, submitting or going back each hide the soft
 * keyboard before the activity finishes, and clearHistory deletes the stored keywords.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
    EditText keywordTextView;
    Button SearchSubmit;
    ListView listView;
    ArrayList<String> mName = new ArrayList<String>();
    ArrayAdapter<String> myAdapter;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    /**
     * Stored keywords live under this prefix plus an index from 0 to recordCount-1, e.g.
     * propsearchhis_record0 to propsearchhis_record9.
     */
    final String propSearchHisPrefix = "propsearchhis_record";
    final int recordCount = 10;
    /**
     * Counts the non-empty history slots found in onCreate; zero switches the screen to the
     * no-record layout instead of the list.
     */
    int lastCount = 0;
    String hisData = "";
    InputMethodManager imm;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        activity = this;
        keywordTextView = (EditText)findViewById(R.id.SearchTitle);
        SearchSubmit = (Button)findViewById(R.id.SearchSubmit);
        keywordTextView.requestFocus();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard as soon as the screen opens, since the search box already has focus;
        // every exit path below hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        keywordTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Switches the button between its two captions depending on whether the box holds
                // any characters; onSubmitSearch still returns whatever is typed, even an empty
                // string.
                if (s.length() > 0) {
                    SearchSubmit.setText("確定");
                }
                else{
                    SearchSubmit.setText("取消");
                }
            }
        });
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Empty slots are skipped rather than ending the loop, so a gap at slot 3 still lets slots
        // 4 to 9 load; mName positions therefore need not match slot numbers.
        for (int i = 0; i < recordCount; i++) {
            hisData = app_preferences.getString(propSearchHisPrefix + i, "");

            if (hisData.length() > 0) {
                mName.add(hisData);
                lastCount++;
            }
        }
        listView = (ListView) findViewById(R.id.listview);

        myAdapter = new ArrayAdapter<String>(this, R.layout.keywordsearchitem, mName);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter wraps mName itself, so the clicked position indexes the same list.
                String keyword =  mName.get(position);
                returnData(keyword);

            }
        });
        if (lastCount <= 0)
        {
            findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // Same view as keywordTextView, cast so suggestions can be attached; a threshold of 1 lets
        // the dropdown open after a single typed character.
        final AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.SearchTitle);
        textView.setThreshold(1);
        textView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each non-blank keystroke starts its own task, and every task that finishes
                // replaces the adapter, so whichever finishes last decides the suggestions shown.
                String bldg = s.toString();
                // remove leading and trailing whitespace
                bldg = bldg.trim();

                // check if input is empty
                if (bldg.isEmpty() == false)
                    new LoadBuildingTask(bldg).execute(activity);
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);

        imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
        super.onBackPressed();
    }

    public void onSubmitSearch(View view) {
        imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
        returnData(keywordTextView.getText().toString());
    }

    public void onBackSearch(View view) {
        onBackPressed();
    }

    public void returnData(String keyword) {
        imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
        Intent intent=new Intent();
        intent.putExtra("keyword", keyword );
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Removes only the stored keys and hides the list; mName and the adapter keep their entries in
     * memory.
     */
    public void clearHistory(View view){
        for (int i = 0; i < recordCount; i++) {
            if ( app_preferences.contains(propSearchHisPrefix + i) ) {
                editor = app_preferences.edit();
                editor.remove(propSearchHisPrefix + i);
                editor.apply();

            }
        }

        listView.setVisibility(View.GONE);
        findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);

    }

    protected class LoadBuildingTask extends AsyncTask<Context,Integer,String > {
        String bldg;
        private String[] dBldg;
        private int count = 0;

        LoadBuildingTask(String bldg) {
            this.bldg = bldg;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {

            // generate building url
            String encoded_bldg = "";

            try {
                // Encoding keeps spaces and non-ASCII text valid in the query string, e.g. "Tai
                // Koo" is sent as q=Tai+Koo.
                encoded_bldg = URLEncoder.encode(bldg, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "https://app.listings.example/agent/rss/autocomplete/building.php?s=P&q=" + encoded_bldg;

            String jsonStr = new JSONParser().getUrl(url, 1);

            // The body must be a JSON array of objects that each carry a "bldg" string; a parse
            // error or a missing key resets count to 0.
            if (jsonStr != null) {
                try {
                    JSONArray buildingList = new JSONArray(jsonStr);
                    count = buildingList.length();
                    dBldg = new String[count];
                    for (int i = 0; i < count; i++) {
                        JSONObject c = buildingList.getJSONObject(i);
                        dBldg[i] = c.getString("bldg");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    count = 0;
                    return "XMLERROR";
                }
            }
            else {
                Log.e("JSONParser", "Couldn't get any data from the url");
                return "XMLERROR";
            }
            return "COMPLETE";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            List<String> bldgList = new ArrayList<String>();

            // count stays 0 on every failure path, so the loop is skipped and an empty adapter
            // replaces the previous suggestions; the result string is not checked here.
            if (count > 0){
                for (int i = 0; i < count; i++){
                    bldgList.add(dBldg[i]);
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (activity,R.layout.autocompletelist,R.id.autocompleteitem, bldgList);

            AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.SearchTitle);
            textView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

}
