/*
 * Collects property search filters and starts PropList with them packed into an intent Bundle.
 * Paired radio buttons set saletypeselect and sizetypeselect, and each click unchecks the partner
 * button. A two-step dialog picks a region and then a district, and setDistrictValue stores both
 * indexes, the district key in selectDcode and the button label. search reads the spinners and
 * text fields at tap time and adds those stored values; reset returns the fields to their defaults
 * and clears the district choice.
 */
package hk.obvotix.propertyhk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

public class PropSearcher extends ABActivity {
    
	/**
	 * -1 means no preset region or district.
	 */
	private int searchInfoRegion = -1;
	private int searchInfoDistrict = -1;
	
	/**
	 * Region and district indexes from the dialogs. -1 means none has been chosen, and region 0
	 * means the whole territory.
	 */
	private int region = -1;
	private int district = -1;
	
	/**
	 * 1 or 2 for the first or second size radio button, passed to PropList as sizetype.
	 */
	int sizetypeselect = 1;
	/**
	 * 1 means sale and 2 means rent; search turns this into S or R.
	 */
	int saletypeselect = 1;
	
	/**
	 * Key taken from the matching new_district_key array for the chosen district. It is empty when
	 * no specific region is chosen.
	 */
	String selectDcode = "";
	
	TextView saleTypeText;
	EditText editTextPrice1;
    EditText editTextPrice2;
	
    CheckBox gf_box;
    int isGfChecked = 0; // 1 when checked, 0 otherwise
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.propsearcher);
		
		searchInfoRegion = -1;
		searchInfoDistrict = -1;
        
        // Keeps the soft keyboard hidden when the screen opens, even though the screen has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        if(searchInfoRegion != -1 && searchInfoDistrict != -1) {
        	setDistrictValue(searchInfoRegion, searchInfoDistrict);
        }
        
        saleTypeText = (TextView)findViewById(R.id.saleTypeText);
        editTextPrice1 = (EditText)findViewById(R.id.editTextPrice1);
        editTextPrice2 = (EditText)findViewById(R.id.editTextPrice2);
        
        gf_box = (CheckBox)findViewById(R.id.gf_box);
		
        // Mirrors the checkbox state into isGfChecked. search reads that flag to decide whether to
        // send it or the usage spinner position.
        gf_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

        	 @Override
        	 public void onCheckedChanged(CompoundButton buttonView,
        	   boolean isChecked) {
        		 if(isChecked){
        			 isGfChecked = 1;
        		 }else{
        			 isGfChecked = 0;
        		 }
        	 }
        	});
		
	}
	
	/**
	 * Runs each time the screen becomes visible, so the analytics and banner calls repeat on every
	 * return to it.
	 */
	public void onStart() {
		super.onStart();
		setAnalytics("Property Search Screen");
		showBanner("propsearcher");		
	}
	
	//saleType selection
	public void onSaleTypeClicked(View view) {
		RadioButton saletype1 = (RadioButton) findViewById(R.id.saletype1);
		RadioButton saletype2 = (RadioButton) findViewById(R.id.saletype2);
		
	    // Unchecking the partner by hand keeps only one button of the pair selected. The price
	    // label also switches between sale-price and rent wording.
	    switch(view.getId()) {
	        case R.id.saletype1:
	        	saletype2.setChecked(false);
	        	saleTypeText.setText("售價(萬)");
	        	saletypeselect = 1;
	            break;
	        case R.id.saletype2:
	            saletype1.setChecked(false);
	            saleTypeText.setText("租金");
	            saletypeselect = 2;
	            break;
	    }
	}

	//sizetype selection
	public void onSizeTypeClicked(View view) {
		RadioButton sizetype1 = (RadioButton) findViewById(R.id.sizetype1);
		RadioButton sizetype2 = (RadioButton) findViewById(R.id.sizetype2);
		
	    // Same pairing as the sale type buttons, but with no label change.
	    switch(view.getId()) {
	        case R.id.sizetype1:
	        	sizetype2.setChecked(false);
	        	sizetypeselect = 1;
	            break;
	        case R.id.sizetype2:
	        	sizetype1.setChecked(false);
	        	sizetypeselect = 2;
	            break;
	    }		
	}
	
	//Select district dialog
	public void selectDistrict(View view) {
		// The first dialog lists regions. Index 0 selects the whole territory at once, and indexes
		// 1 to 4 open a second dialog listing that region's districts.
		AlertDialog.Builder builder = new AlertDialog.Builder(PropSearcher.this);
		builder.setTitle("選擇區域");
		builder.setItems(R.array.new_region_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int temp_region) {
				// Index 0 needs no district, so setDistrictValue(0, 0) clears the key and labels
				// the button with the first region entry.
				if(temp_region == 0) {
					setDistrictValue(temp_region, 0);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(PropSearcher.this);
					builder.setTitle("選擇地區");
					// Each case passes its own region number along once a district is picked. For
					// example, choosing index 3 here and then district 2 calls setDistrictValue(3,
					// 2).
					switch(temp_region) {
						case 1:
							builder.setItems(R.array.new_district_list_hk, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int temp_district) {
									setDistrictValue(1, temp_district);
								}
							});
							break;
						case 2:
							builder.setItems(R.array.new_district_list_kln, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int temp_district) {
									setDistrictValue(2, temp_district);
								}
							});
							break;
						case 3:
							builder.setItems(R.array.new_district_list_nte, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int temp_district) {
									setDistrictValue(3, temp_district);
								}
							});
							break;
						case 4:
							builder.setItems(R.array.new_district_list_ntw, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int temp_district) {
									setDistrictValue(4, temp_district);
								}
							});
							break;
					}
					AlertDialog districtSelection = builder.create();  
					districtSelection.show();
				}			
			}
		});
		AlertDialog districtSelection = builder.create();  
		districtSelection.show();
	}
	
	//Set district selection value
	public void setDistrictValue(int setRegion, int setDistrict) {
		// temp1 holds the names shown on the button and temp2 the keys sent by search. Both are
		// indexed by setDistrict, so each name array must line up with its key array. setRegion
		// must be 0 to 4, because only those values load arrays.
		String[] temp1 = null;		
		String[] temp2 = null;
		
		region = setRegion;
		district = setDistrict;
		
		// Region 0 stands for the whole territory, so no key is kept and the label comes from the
		// region list.
		if(setRegion == 0 ) {
			selectDcode = "";
			temp1 = getResources().getStringArray(R.array.new_region_list);
		} else {		
			switch(setRegion) {
				case 1:
					temp1 = getResources().getStringArray(R.array.new_district_list_hk);
					temp2 = getResources().getStringArray(R.array.new_district_key_hk);
					break;
				case 2:
					temp1 = getResources().getStringArray(R.array.new_district_list_kln);
					temp2 = getResources().getStringArray(R.array.new_district_key_kln);
					break;
				case 3:
					temp1 = getResources().getStringArray(R.array.new_district_list_nte);
					temp2 = getResources().getStringArray(R.array.new_district_key_nte);
					break;
				case 4:
					temp1 = getResources().getStringArray(R.array.new_district_list_ntw);
					temp2 = getResources().getStringArray(R.array.new_district_key_ntw);
					break;
			}
			// For example, setDistrictValue(2, 0) loads the _kln arrays and stores entry 0 of
			// new_district_key_kln as selectDcode.
			selectDcode = temp2[setDistrict];
		}
		
		TextView districtText = (TextView)findViewById(R.id.buttonDistrict);
		// The keys H, K, NE and NW get a fixed whole-area label in place of the district name at
		// that index.
		if (selectDcode.equals("H")) {
			districtText.setText("全香港島");
		} else if (selectDcode.equals("K")) {
			districtText.setText("全九龍");
		} else if (selectDcode.equals("NE")) {
			districtText.setText("全新界東");
		} else if (selectDcode.equals("NW")) {
			districtText.setText("全新界西");
		} else {
		    districtText.setText(temp1[setDistrict]);
		}
	}	
	
	public void reset(View view) {
		// The views are looked up again here, so the method works directly on the current widgets.
		Spinner spinnerUsage = (Spinner)findViewById(R.id.spinnerUsage);
		Spinner spinnerRoom = (Spinner)findViewById(R.id.spinnerRoom);
		Spinner spinnerOwner = (Spinner)findViewById(R.id.spinnerOwner);
		Spinner spinnerYear = (Spinner)findViewById(R.id.spinnerYear);
		EditText editTextBuilding = (EditText)findViewById(R.id.editTextBuilding);
		EditText editTextSize1 = (EditText)findViewById(R.id.editTextSize1);
		EditText editTextSize2 = (EditText)findViewById(R.id.editTextSize2);
		editTextPrice1 = (EditText)findViewById(R.id.editTextPrice1);
		editTextPrice2 = (EditText)findViewById(R.id.editTextPrice2);
		
		// This runs first to reset the button label. The lines below then set region and district
		// back to -1, overriding the 0 it stores, so search sends no dcode. The sale and size type
		// choices are left unchanged.
		setDistrictValue(0, 0);
		spinnerUsage.setSelection(0);
		spinnerRoom.setSelection(0);
		spinnerOwner.setSelection(0);
		spinnerYear.setSelection(0);
		editTextBuilding.setText("");
		editTextSize1.setText("");
		editTextSize2.setText("");
		editTextPrice1.setText("");
		editTextPrice2.setText("");
		
		searchInfoRegion = -1;
    	searchInfoDistrict = -1;
    	
    	region = -1;
    	district = -1;
    	
    	selectDcode = "";
    	
		// Unchecking fires the checkbox listener, which sets isGfChecked back to 0.
		gf_box.setChecked(false);
    	
	}

	public void search(View view) {
		Spinner spinnerUsage = (Spinner)findViewById(R.id.spinnerUsage);
		Spinner spinnerRoom = (Spinner)findViewById(R.id.spinnerRoom);
		Spinner spinnerOwner = (Spinner)findViewById(R.id.spinnerOwner);
		Spinner spinnerYear = (Spinner)findViewById(R.id.spinnerYear);
		EditText editTextBuilding = (EditText)findViewById(R.id.editTextBuilding);
		EditText editTextSize1 = (EditText)findViewById(R.id.editTextSize1);
		EditText editTextSize2 = (EditText)findViewById(R.id.editTextSize2);
		editTextPrice1 = (EditText)findViewById(R.id.editTextPrice1);
		editTextPrice2 = (EditText)findViewById(R.id.editTextPrice2);
		
		// A saletypeselect of 2 gives R; any other value gives S.
		String saletype = "S";
		if (saletypeselect==2) {
			saletype = "R";
		}

		Intent i = new Intent(this, PropList.class);
		Bundle b = new Bundle();
		
		// dcode is sent only when a region from 1 to 4 has been chosen. With region 0 or -1 the
		// key is left out, but region is still sent as its raw value.
		if (region>0) {
			b.putString("dcode", selectDcode);
		}
        b.putInt("region", region);
        b.putInt("district", district);
        // Spinners are sent as selected positions, not as item text.
        b.putInt("owner", spinnerOwner.getSelectedItemPosition());
        b.putString("saletype", saletype);
        b.putString("keyword", editTextBuilding.getText().toString());
        b.putInt("roomselect", spinnerRoom.getSelectedItemPosition());
        b.putInt("yearselect", spinnerYear.getSelectedItemPosition());
        b.putInt("sizetype", sizetypeselect);
        // Size and price text is passed exactly as typed, without parsing, and may be empty.
        b.putString("size1", editTextSize1.getText().toString());
        b.putString("size2", editTextSize2.getText().toString());
        b.putString("price1", editTextPrice1.getText().toString());
        b.putString("price2", editTextPrice2.getText().toString());
        // When the box is checked, isGfChecked = 1 is sent in place of the usage position. When it
        // is unchecked, usage is sent and isGfChecked is absent.
        if (isGfChecked == 1) {
	        b.putInt("isGfChecked", isGfChecked);
		} else {
	        b.putInt("usage", spinnerUsage.getSelectedItemPosition());
		}
        i.putExtras(b);						
		startActivity(i);
			
	}
}
