/*
 * A two-row options screen for the mortgage calculator. The first row is a checkbox that turns
 * yuan amounts on or off, and the second row opens a web page about the loan-to-value ratio. The
 * launching intent supplies the starting checkbox state and the exchange-rate text. These fill
 * four parallel arrays indexed by the row constants, and the adapter draws each row from those
 * arrays. All of this setup runs in onChangeLocale rather than onCreate. Pressing back returns the
 * checkbox state to the caller as the activity result and closes the screen.
 */
package hk.obvotix.propertyhk;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class MortCalExMore extends ABListActivity {
	/**
	 * Row indexes into the four parallel arrays. They also equal list positions, because the
	 * adapter returns one view per array slot in order.
	 */
	private final int SHOWCNY_ROW = 0;
	private final int LTVR_ROW = 1;

	private String pExrateCNY;
	private String pUpdateTimeCNY;
	private boolean pShowCNY;

	/**
	 * titleItem is the row label, and remarkItem is its second line, hidden when empty.
	 * checkedItem true means the row shows a checkbox that toggles on tap; false means it shows a
	 * disclosure arrow and acts as a link. selectedItem holds the current checkbox state.
	 */
	private String titleItem[];
	private String remarkItem[];
	private boolean checkedItem[];
	private boolean selectedItem[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
		this.setAnalytics("Mortgage Calculator More Screen");
		this.showBanner("mortcalmore");
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.mortcalexmore);
		((TextView) findViewById(R.id.textTopBarTitle)).setText("更多...");

		// If there are no extras, the fields keep their previous values. Nulls are then replaced
		// with empty strings so the length() calls below cannot throw.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pShowCNY = bundle.getBoolean("showcny");
			pExrateCNY = bundle.getString("exrateCNY");
			pUpdateTimeCNY = bundle.getString("updateTimeCNY");
		}

		if (pExrateCNY == null) {
			pExrateCNY = "";
		}
		if (pUpdateTimeCNY == null) {
			pUpdateTimeCNY = "";
		}

		titleItem = new String[2];
		remarkItem = new String[2];
		checkedItem = new boolean[2];
		selectedItem = new boolean[2];

		titleItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Monthly_Payment__HY__Show_China_Yuan);
		// The choice depends on the update time, not the rate. A rate of "0.85" with an empty time
		// still shows the connection message.
		if (pUpdateTimeCNY.length() != 0) {
			// Exchange rate is known: show it with its update time
			remarkItem[SHOWCNY_ROW] = "HK$ 1 = \u00a5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
		} else {
			// No exchange rate available: show the connection message
			remarkItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
		}
		// Only this row is a checkbox, so only it is toggled by taps and reported back on exit.
		checkedItem[SHOWCNY_ROW] = true;
		selectedItem[SHOWCNY_ROW] = pShowCNY;

		titleItem[LTVR_ROW] = Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio);
		remarkItem[LTVR_ROW] = "";
		checkedItem[LTVR_ROW] = false;
		selectedItem[LTVR_ROW] = false;

		setListAdapter(new ListAdapter());

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions outside the two rows.
				if (position < titleItem.length) {
					if (checkedItem[position]) {
						// The holder was attached in getView. The visible checkbox is flipped
						// directly and the new value is mirrored into selectedItem, so a rebound
						// view and the back-key result both see the same state.
						ViewHolder holder = (ViewHolder) view.getTag();
						boolean newState = !holder.checkboxSelected.isChecked();
						holder.checkboxSelected.setChecked(newState);
						selectedItem[position] = newState;
					} else if (position == LTVR_ROW) {
						showLTVR();
					}
				}
			}
		});

	}

	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return titleItem.length;
		}

		@Override
		public Object getItem(int position) {
			return titleItem[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View vi = convertView;

			if (vi == null) {
				vi = getLayoutInflater().inflate(R.layout.mortcalexmoreitem, parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) vi.findViewById(R.id.textTitle);
				holder.textRemark = (TextView) vi.findViewById(R.id.textRemark);
				holder.imageArrowDisclosure = vi.findViewById(R.id.imageArrowDisclosure);
				holder.checkboxSelected = (CheckBox) vi.findViewById(R.id.checkboxSelected);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.textTitle.setText(titleItem[position]);
			// The title is sized with the same width as the remark below, but with a larger size
			// argument.
			Utils.adjustTextSizeToFit(holder.textTitle, 260, 18, titleItem[position]);

			// An empty remark collapses the line entirely. The loan-to-value row always has an
			// empty remark.
			if (remarkItem[position].length() == 0) {
				holder.textRemark.setVisibility(View.GONE);
			} else {
				holder.textRemark.setText(remarkItem[position]);
				Utils.adjustTextSizeToFit(holder.textRemark, 260, 15, remarkItem[position]);
				holder.textRemark.setVisibility(View.VISIBLE);
			}

			// The arrow and the checkbox are mutually exclusive, decided by checkedItem.
			if (checkedItem[position]) {
				holder.imageArrowDisclosure.setVisibility(View.GONE);
				holder.checkboxSelected.setVisibility(View.VISIBLE);
			} else {
				holder.imageArrowDisclosure.setVisibility(View.VISIBLE);
				holder.checkboxSelected.setVisibility(View.GONE);
			}
			// Set on every bind because convertView may carry another row's state.
			holder.checkboxSelected.setChecked(selectedItem[position]);

			return vi;
		}
	}

	public static class ViewHolder {
		public TextView textTitle;
		public TextView textRemark;
		public View imageArrowDisclosure;
		public CheckBox checkboxSelected;
	}

	/**
	 * Opens WebViewer with the localized title, a link that carries the current language code, a
	 * fixed page width and zoom turned off.
	 */
	public void showLTVR() {
		Intent webViewer = new Intent(this, WebViewer.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio));
		bundle.putString("link", "https://app.listings.example/agent/rss/ltvr.php?lang=" + Language.getLang(this));
		bundle.putInt("pagewidth", 320);
		bundle.putBoolean("zoomSupport", false);
		webViewer.putExtras(bundle);
		startActivity(webViewer);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On back, the result is always RESULT_OK with showcny, even if the box was not changed.
		// Any other key falls through to the base class.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent i = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("showcny", selectedItem[SHOWCNY_ROW] ? true : false);
				i.putExtras(bundle);
				setResult(RESULT_OK, i);
				finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter before the base teardown.
		setListAdapter(null);
		super.onDestroy();
	}
}
