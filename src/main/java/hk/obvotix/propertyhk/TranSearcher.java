/*
 * Collects transaction search filters and opens TranList with them. The region and district come
 * from a two-step dialog and are kept in fields, and usage is the spinner position. The building
 * name is typed into an autocomplete box, and each change of text fetches suggestions through
 * LoadBuildingTask. search packs these values under the same extras keys that TranList.onCreate
 * reads.
 */
package hk.obvotix.propertyhk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranSearcher extends ABActivity {
	private Activity activity;
	/**
	 * Region 0 means no district filter in TranList. district is an index into the chosen region's
	 * district array.
	 */
	private int region = 0;
	private int district = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transearcher);

		activity = this;
		Window window = getWindow();
		// Keeps the soft keyboard hidden when the screen opens.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		AutoCompleteTextView editTextBuilding = (AutoCompleteTextView) findViewById(R.id.editTextBuilding);
		// Suggestions can appear after one character. Each edit that is not blank starts its own
		// task; blank text, such as after reset clears the box, starts none.
		editTextBuilding.setThreshold(1);
		editTextBuilding.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newSearch = s.toString().trim();
				if (!newSearch.isEmpty()) {
					new LoadBuildingTask(newSearch).execute(activity);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Transaction Search Screen");
		showBanner("transearcher");
	}

	/**
	 * Shows the region list. The first entry stores region 0 at once; any other entry opens that
	 * region's district list, and the tapped index is stored together with the region number.
	 * Regions 1 to 4 match the cases in TranList.createQueryString.
	 */
	public void selectDistrict(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇區域");
		builder.setItems(R.array.new_region_list, new DialogInterface.OnClickListener() {
			// This region parameter hides the field of the same name; the field is set only
			// through setDistrictValue.
			public void onClick(DialogInterface dialog, int region) {
				if ( region == 0 ) {
					setDistrictValue(region, 0);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(TranSearcher.this);
					builder.setTitle("選擇地區");
					switch (region) {
						case 1: // HK Island
							builder.setItems(R.array.new_district_list_hk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int district) {
									setDistrictValue(1, district);
								}
							});
							break;		
						case 2: // Kowloon
							builder.setItems(R.array.new_district_list_kln, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int district) {
									setDistrictValue(2, district);
								}
							});
							break;
						case 3: // New Territories East
							builder.setItems(R.array.new_district_list_nte, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int district) {
									setDistrictValue(3, district);
								}
							});
							break;
						case 4: // New Territories West
							builder.setItems(R.array.new_district_list_ntw, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int district) {
									setDistrictValue(4, district);
								}
							});
							break;
					}
					builder.create().show();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Stores the choice and puts its name on the district button. Region 0 reads from the region
	 * list; any other region reads from its own district list, e.g. region 3, district 2 shows the
	 * third entry of new_district_list_nte.
	 */
	public void setDistrictValue(int region, int district){
		this.region = region;
		this.district = district;

		String[] s = null;
		switch (region) {
			case 0:
				s = getResources().getStringArray(R.array.new_region_list);
				break;
			case 1:
				s = getResources().getStringArray(R.array.new_district_list_hk);
				break;		
			case 2:
				s = getResources().getStringArray(R.array.new_district_list_kln);
				break;
			case 3:
				s = getResources().getStringArray(R.array.new_district_list_nte);
				break;
			case 4:
				s = getResources().getStringArray(R.array.new_district_list_ntw);
				break;
		}
		TextView buttonDistrict = (TextView) findViewById(R.id.buttonDistrict);
		buttonDistrict.setText(s[district]);		
	}

	public void reset(View v) {
		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);

		// Returns every filter to its neutral value: region 0 adds no district, spinner position 0
		// no usage, and empty text no building.
		setDistrictValue(0, 0);
		spinnerUsage.setSelection(0);
		editTextBuilding.setText("");
	}

	public void search(View v) {
		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);



		Intent i = new Intent(this, TranList.class);
		Bundle bundle = new Bundle();
		bundle.putInt("region", region);
		bundle.putInt("district", district);
		// The spinner position is sent as is: TranList maps positions 1 to 6 to usage codes and
		// adds nothing for 0.
		bundle.putInt("usage", spinnerUsage.getSelectedItemPosition());
		bundle.putString("building", editTextBuilding.getText().toString());
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Fetches building names that match the typed text and installs them as the box's suggestions.
	 */
	protected class LoadBuildingTask extends AsyncTask<Context, Integer, String> {
		private int count = 0;
		private String[] dBldg;
		String bldg;

		LoadBuildingTask(String q) {
			this.bldg = q;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... parent) {
			String building = "";
			// If encoding fails, the query is sent with an empty value.
			try{ building = URLEncoder.encode(bldg, "UTF-8"); }catch(UnsupportedEncodingException e){ e.printStackTrace(); }
			String url = "https://app.realty-data.example/agent/rss/autocomplete/building.php?s=T&q=" + building;
			String jsonStr = new JSONParser().getUrl(url, 1);

			// Parse JSON data
			if (jsonStr != null) {
				try {
					JSONArray arr = new JSONArray(jsonStr);
					// Set before the entries are read; a parse failure resets it to 0, so no
					// partly filled dBldg reaches onPostExecute.
					count = arr.length();

					dBldg = new String[count];

					for (int i = 0; i < count; i++) {
						JSONObject obj = arr.getJSONObject(i);

						dBldg[i] = obj.getString("bldg"); 
					}
				}catch(JSONException e){
					e.printStackTrace();
					count = 0;
					return "XMLERROR";
				}
			} else {
				// A null response counts as a failure, and count stays 0.
				Log.e("JSONParser", "Couldn't get any data from the url");
				return "XMLERROR";
			}

			return "COMPLETE";
		}

		/**
		 * Runs on the main thread and copies count names. After any failure count is 0, so a new
		 * empty adapter replaces the old suggestions.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			List<String> bArr = new ArrayList<String>();

			if (count > 0) {
				for ( int i = 0 ; i < count ; i++ ) {
					bArr.add(dBldg[i]);
				}
			}

			// Initialize a new ArrayAdapter
			ArrayAdapter<String> autoFill = new ArrayAdapter<String>(activity, R.layout.autocompletelist, R.id.autocompleteitem, bArr);

			// Set the AutoCompleteTextView adapter
			AutoCompleteTextView editTextBldg = (AutoCompleteTextView) findViewById(R.id.editTextBuilding);
			editTextBldg.setAdapter(autoFill);

			autoFill.notifyDataSetChanged();
		}
	}
}
