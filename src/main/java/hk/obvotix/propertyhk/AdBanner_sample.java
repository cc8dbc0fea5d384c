/*
 * Drives a property search form with a region/district picker, a usage spinner, a building keyword
 * field and four seven-step seek bars for gross area, saleable area, price and rent. onCreate
 * restores a region/district passed in as extras and attaches listeners that turn each bar's
 * progress into a range label. selectDistrict, reset and the restore step all write the selection
 * through setDistrictValue, which keeps the region and district fields and the picker button's
 * text in step. search reads those fields and every widget, then starts PropList with them as
 * extras, sending bar positions rather than amounts.
 */
package hk.obvotix.propertyhk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class AdBanner_sample extends ABActivity {
	/**
	 * Current selection, read by search; both stay 0 (whole territory, first entry of region_list)
	 * until setDistrictValue runs.
	 */
	private int region;
	private int district;
	/**
	 * Values from the starting intent; -1 marks a value the caller did not supply.
	 */
	private int searchInfoRegion;
	private int searchInfoDistrict;
	
	/**
	 * Positions in region_list; the first dialog's item index, setDistrictValue's switch and the
	 * key array in search all depend on this order.
	 */
	final int kALL = 0;
	final int kHK = 1;
	final int kKLN = 2;
	final int kNT = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adbanner_sample);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The default of -1 makes a missing key look the same as having no extras at all.
			searchInfoRegion = extras.getInt("region", -1);
			searchInfoDistrict = extras.getInt("district", -1);
		} else {
			searchInfoRegion = -1;
			searchInfoDistrict = -1;
		}
		
		// Keeps the keyboard closed when the screen opens, even though the form has a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// Restore region/district passed in by the caller
        if (searchInfoRegion != -1 && searchInfoDistrict != -1) {
        	// Both values must be present; with only one, nothing is restored and the fields stay
        	// 0.
        	setDistrictValue(searchInfoRegion, searchInfoDistrict);
        }

	    
        // A bar's label changes only through its listener, so until the bar moves its text view
        // keeps its initial text.
        SeekBar seekBarGross = (SeekBar) findViewById(R.id.seekBarGross);
        final TextView textViewGrossValue = (TextView) findViewById(R.id.textViewGrossValue);
        seekBarGross.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	        	String strDesc = "";
	        	// Progress 0 means no limit, and 1 to 6 name ranges from the lowest band to the
	        	// open top band; any other progress leaves the label empty.
	        	switch (progress) {
	        		case 0:
	        			strDesc = "任何面積";
	        			break;
	        		case 1:
	        			strDesc = "500呎或以下";
	        			break;
	        		case 2:
	        			strDesc = "500呎至600呎";
	        			break;
	        		case 3:
	        			strDesc = "600呎至800呎";
	        			break;
	        		case 4:
	        			strDesc = "800呎至1000呎";
	        			break;
	        		case 5:
	        			strDesc = "1000呎至1500呎";
	        			break;
	        		case 6:
	        			strDesc = "1500呎或以上";
	        			break;
	        	}
	        	textViewGrossValue.setText(strDesc);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	    
        
        // Same labels as the gross bar; only the target text view differs.
        SeekBar seekBarSaleable = (SeekBar) findViewById(R.id.seekBarSaleable);
        final TextView textViewSaleableValue = (TextView) findViewById(R.id.textViewSaleableValue);
        seekBarSaleable.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	        	String strDesc = "";
	        	switch (progress) {
	        		case 0:
	        			strDesc = "任何面積";
	        			break;
	        		case 1:
	        			strDesc = "500呎或以下";
	        			break;
	        		case 2:
	        			strDesc = "500呎至600呎";
	        			break;
	        		case 3:
	        			strDesc = "600呎至800呎";
	        			break;
	        		case 4:
	        			strDesc = "800呎至1000呎";
	        			break;
	        		case 5:
	        			strDesc = "1000呎至1500呎";
	        			break;
	        		case 6:
	        			strDesc = "1500呎或以上";
	        			break;
	        	}
	        	textViewSaleableValue.setText(strDesc);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	    
        
        
        SeekBar seekBarPrice = (SeekBar) findViewById(R.id.seekBarPrice);
        final TextView textViewPriceValue = (TextView) findViewById(R.id.textViewPriceValue);
        seekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	        	String strDesc = "";
	        	// Price uses the same seven steps as the area bars, so progress 3 on any of the
	        	// four bars names the third range above no limit.
	        	switch (progress) {
	        		case 0:
	        			strDesc = "任何售價";
	        			break;
	        		case 1:
	        			strDesc = "500萬或以下";
	        			break;
	        		case 2:
	        			strDesc = "500萬至600萬";
	        			break;
	        		case 3:
	        			strDesc = "600萬至800萬";
	        			break;
	        		case 4:
	        			strDesc = "800萬至1000萬";
	        			break;
	        		case 5:
	        			strDesc = "1000萬至1500萬";
	        			break;
	        		case 6:
	        			strDesc = "1500萬或以上";
	        			break;
	        	}
	        	textViewPriceValue.setText(strDesc);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
        
        
        
        SeekBar seekBarRent = (SeekBar) findViewById(R.id.seekBarRent);
        final TextView textViewRentValue = (TextView) findViewById(R.id.textViewRentValue);
        seekBarRent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
	        	String strDesc = "";
	        	// Rent follows the same steps: progress 0 is no limit and 6 is the open top band.
	        	switch (progress) {
	        		case 0:
	        			strDesc = "任何租金";
	        			break;
	        		case 1:
	        			strDesc = "5000元或以下";
	        			break;
	        		case 2:
	        			strDesc = "5000元至6000元";
	        			break;
	        		case 3:
	        			strDesc = "6000元至8000元";
	        			break;
	        		case 4:
	        			strDesc = "8000元至10000元";
	        			break;
	        		case 5:
	        			strDesc = "10000元至15000元";
	        			break;
	        		case 6:
	        			strDesc = "15000元或以上";
	        			break;
	        	}
	        	textViewRentValue.setText(strDesc);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	    
	}
	
	@Override
	public void onStart() {
		// Runs on every start, including on return from PropList, so the banner is requested each
		// time the screen becomes visible.
		super.onStart();
		showBanner("propsearcher");
	}

	
	/**
	 * Two-step picker: the first dialog lists region_list. Choosing its first entry (kALL) sets
	 * district 0 at once, while any other region opens a second dialog of that region's districts,
	 * and the index tapped there becomes the district. Example: tapping the second region, then
	 * its fourth district, calls setDistrictValue(kHK, 3).
	 */
	public void selectDistrict(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("選擇區域");
	    builder.setItems(R.array.region_list, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, final int which) {
	        
	        if (which == kALL) {
	        	setDistrictValue(which, 0);
	        } else {
	        	// This builder and the inner which shadow the outer ones, so each inner listener
	        	// passes its region constant explicitly.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(AdBanner_sample.this);
	        	builder.setTitle("選擇地區");
	        	// 0 = 全港 / 1 = 港島 / 2 = 九龍 / 3 = 新界
	        	switch (which) {
	        		case kHK:
	        			builder.setItems(R.array.district_list_hk, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, final int which) {
	        					setDistrictValue(kHK, which);
	        				}
	        			});
	        			break;
	        		case kKLN:
	        			builder.setItems(R.array.district_list_kln, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, final int which) {
	        					setDistrictValue(kKLN, which);
	        				}
	        			});
	        			break;
	        		case kNT:
	        			builder.setItems(R.array.district_list_nt, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, final int which) {
	        					setDistrictValue(kNT, which);
	        				}
	        			});
	        			break;
	        	}
	        	// The second dialog is only reached for regions 1 to 3; kALL was handled above.
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }
	        
	    }});
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/**
	 * r picks the array whose entry d labels the button: region_list itself for kALL, otherwise
	 * that region's district list. d must be a valid index into that array, because it is used
	 * directly as regionList[d].
	 */
	public void setDistrictValue(int r, int d) {
		region = r;
		district = d;
		
		String[] regionList = null;
		if (r == kALL) // 全港
			regionList = getResources().getStringArray(R.array.region_list);
		else {
			switch (r) {
				case kHK: // 港島
					regionList = getResources().getStringArray(R.array.district_list_hk);
					break;
				case kKLN: // 九龍
					regionList = getResources().getStringArray(R.array.district_list_kln);
					break;
				case kNT: // 新界
					regionList = getResources().getStringArray(R.array.district_list_nt);
					break;
			}
		}
		((Button) findViewById(R.id.buttonDistrict)).setText(regionList[d]);
	}
	
	/**
	 * Returns every control to its first position. setProgress(0) fires each bar's listener when
	 * the bar was elsewhere, which restores its no-limit label, and setDistrictValue(kALL, 0) also
	 * resets the fields that search reads.
	 */
	public void reset(View view) {
		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
		SeekBar seekBarGross = (SeekBar) findViewById(R.id.seekBarGross);
		SeekBar seekBarSaleable = (SeekBar) findViewById(R.id.seekBarSaleable);
		SeekBar seekBarPrice = (SeekBar) findViewById(R.id.seekBarPrice);
		SeekBar seekBarRent = (SeekBar) findViewById(R.id.seekBarRent);
		
		setDistrictValue(kALL, 0);
		spinnerUsage.setSelection(0);
		editTextBuilding.setText("");
		seekBarGross.setProgress(0);
		seekBarSaleable.setProgress(0);
		seekBarPrice.setProgress(0);
		seekBarRent.setProgress(0);
	}
	

	
	/**
	 * Sends the current form to PropList; the bars and the spinner go as positions (0–6 and the
	 * item index), not as amounts or labels.
	 */
	public void search(View view) {

		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText editTextBuilding= (EditText) findViewById(R.id.editTextBuilding);
		SeekBar seekBarGross = (SeekBar) findViewById(R.id.seekBarGross);
		SeekBar seekBarSaleable = (SeekBar) findViewById(R.id.seekBarSaleable);
		SeekBar seekBarPrice = (SeekBar) findViewById(R.id.seekBarPrice);
		SeekBar seekBarRent = (SeekBar) findViewById(R.id.seekBarRent);
		
		Intent intent = new Intent(this, PropList.class);
		Bundle extras = new Bundle();
		// PropList reads a district as PropSearcher sends it: its key, and its place in the lists that
		// split 新界 into 3 新界東 and 4 新界西, each headed by its whole region.
		// Both are 0 if the user never picked a district and none was passed in.
		int[] keys = { 0, R.array.district_key_hk, R.array.district_key_kln, R.array.district_key_nt };
		// For kALL no dcode extra is sent, so keys is only indexed by regions 1 to 3.
		if (region > 0)
			extras.putString("dcode", getResources().getStringArray(keys[region])[district]);
		// Number of entries in the first NT sublist; a district index at or past it belongs to the
		// second. Example: with 5 entries, NT district 7 is sent as region 4 and district 7 - 5 +
		// 1 = 3, where the +1 skips the whole-region head of that list.
		int nte = getResources().getStringArray(R.array.new_district_key_nte).length;
		extras.putInt("region", region == kNT && district >= nte ? 4 : region);
		extras.putInt("district", region == kNT && district >= nte ? district - nte + 1 : district);
		extras.putInt("usage", spinnerUsage.getSelectedItemPosition());
		// Sent as typed, which is empty after reset.
		extras.putString("keyword", editTextBuilding.getText().toString());
		extras.putInt("gross", seekBarGross.getProgress());
		extras.putInt("saleable", seekBarSaleable.getProgress());
		extras.putInt("price", seekBarPrice.getProgress());
		extras.putInt("rent", seekBarRent.getProgress());
		intent.putExtras(extras);
		startActivity(intent);
	}
}
