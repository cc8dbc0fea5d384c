package hk.obvotix.propertyhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

// Stands in for the map search (no map library or service can be had here): the area is picked from a region and a district list instead of a map.
public class MapSearchV2 extends ABFragmentActivity {

	private Spinner spinnerRegion;
	private Spinner spinnerDistrict;
	/**
	 * Codes of the chosen region's districts, parallel to the district spinner's entries; empty
	 * for the whole of Hong Kong.
	 */
	private String[] distKeyData = new String[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapsearchv2);

		spinnerRegion = (Spinner) findViewById(R.id.spinnerRegion);
		spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);

		ArrayAdapter<CharSequence> regionAdapter = ArrayAdapter.createFromResource(this, R.array.new_region_list, android.R.layout.simple_spinner_item);
		regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRegion.setAdapter(regionAdapter);
		spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a region replaces the district list, which also resets the district
				// selection.
				setDistrictList(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		setDistrictList(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Map Search Screen");
	}

	/**
	 * Region 0 is the whole of Hong Kong (no district); 1 HK Island, 2 Kowloon, 3 NT East, 4 NT West.
	 */
	public void setDistrictList(int region) {
		// Region 0, or any unknown position, leaves both arrays empty. The district spinner then
		// has no entries and is disabled.
		String[] distData = new String[0];
		distKeyData = new String[0];
		switch (region) {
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
		// The name and key arrays must have the same length and order, since a spinner position
		// indexes distKeyData directly.
		ArrayAdapter<String> distAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, distData);
		distAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDistrict.setAdapter(distAdapter);
		// With no districts, the spinner is disabled rather than showing an empty choice.
		spinnerDistrict.setEnabled(distData.length > 0);
	}

	/**
	 * Opens the results for the chosen area. The district goes as PropList's "dcode" (district
	 * keys), which seeds its district selection.
	 */
	public void btnSearchOnClick(View view) {
		Intent intent = new Intent(MapSearchV2.this, PropList.class);
		Bundle b = new Bundle();
		b.putString("enterpage", "map");
		int district = spinnerDistrict.getSelectedItemPosition();
		// With no district list, or nothing selected (position -1), no dcode is sent.
		if (district >= 0 && district < distKeyData.length)
			b.putString("dcode", distKeyData[district]);
		intent.putExtras(b);
		startActivity(intent);
	}
}
