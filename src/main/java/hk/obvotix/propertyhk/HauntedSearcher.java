/*
 * Collects search criteria for the list screen, a region and district picked through dialogs plus
 * a free-text building name, then starts HauntedList with them as extras. region and district keep
 * the last choice and are 0 and 0 by default and after reset, which the list reads as no district
 * filter. The district value is a position in the chosen region's district_list_* array and is
 * sent unchanged.
 */
package hk.obvotix.propertyhk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class HauntedSearcher extends ABActivity {

	/**
	 * 0 means the first region_list entry; 1, 2 and 3 select the district_list_hk, _kln and _nt
	 * arrays.
	 */
	private int region;
	private int district;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hauntedsearcher);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Unlucky Screen");
		showBanner("hauntedsearcher");
	}

	/**
	 * Shows the region list; picking the first entry sets region 0 at once, while entries 1 to 3
	 * open a second dialog of that region's districts, whose chosen index becomes the district.
	 */
	public void selectDistrict(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇區域");
		builder.setItems(R.array.region_list,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							setDistrictValue(item, 0);
						} else {
							AlertDialog.Builder builder2 = new AlertDialog.Builder(
									HauntedSearcher.this);
							builder2.setTitle("選擇地區");
							switch (item) {
							case 1:
								builder2.setItems(R.array.district_list_hk,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												setDistrictValue(1, item);
											}
										});
								break;
							case 2:
								builder2.setItems(R.array.district_list_kln,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												setDistrictValue(2, item);
											}
										});
								break;
							case 3:
								builder2.setItems(R.array.district_list_nt,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												setDistrictValue(3, item);
											}
										});
								break;
							}
							AlertDialog alert2 = builder2.create();
							alert2.show();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores the choice and shows its label on the district button. For region 0 the label is
	 * region_list at index district, which the callers here always pass as 0.
	 */
	public void setDistrictValue(int region, int district) {
		this.region = region;
		this.district = district;
		String[] districts = null;
		switch (region) {
		case 0:
			districts = this.getResources().getStringArray(R.array.region_list);
			break;
		case 1:
			districts = this.getResources().getStringArray(
					R.array.district_list_hk);
			break;
		case 2:
			districts = this.getResources().getStringArray(
					R.array.district_list_kln);
			break;
		case 3:
			districts = this.getResources().getStringArray(
					R.array.district_list_nt);
			break;
		}
		TextView buttonDistrict = (TextView) findViewById(R.id.buttonDistrict);
		buttonDistrict.setText(districts[district]);
	}

	/**
	 * Returns to region 0 and clears the building text.
	 */
	public void reset(View view) {
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
		setDistrictValue(0, 0);
		editTextBuilding.setText("");
	}

	/**
	 * The building text goes out unencoded; HauntedList URL-encodes it when building its query.
	 */
	public void search(View view) {
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);

		Intent myIntent = new Intent(this, HauntedList.class);
		Bundle extras = new Bundle();
		extras.putInt("region", region);
		extras.putInt("district", district);
		extras.putString("building", editTextBuilding.getText().toString());
		myIntent.putExtras(extras);
		startActivity(myIntent);
	}

}
