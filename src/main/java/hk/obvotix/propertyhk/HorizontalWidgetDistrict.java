/*
 * Compound view that inflates a layout holding a Gallery, shows a list of district names in it and
 * records the index the Gallery reports as selected. Callers set the items with setListItems
 * before calling initWidget, which builds the adapter from them and attaches the selection
 * listener. getSelectedIndex then returns the last selected position, 0 until a selection arrives.
 */
package hk.obvotix.propertyhk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class HorizontalWidgetDistrict extends LinearLayout {

	private Gallery gallery;
	private List<String> listItems;
	private int selectedIndex;
	/**
	 * Static and replaced by each instance's constructor; the adapter uses it to inflate item
	 * views.
	 */
	private static LayoutInflater inflater = null;

	public HorizontalWidgetDistrict(Context context, AttributeSet attr) {
		super(context, attr);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.districtwidget, this);
		setGallery((Gallery) findViewById(R.id.galleryDistrict));
	}

	public void initWidget() {
		MySimpleArrayAdapter aa = new MySimpleArrayAdapter(this.getContext(),
				getListItems());
		gallery.setAdapter(aa);
		// Selection callbacks are withheld while the gallery is flinging, so selectedIndex is set
		// only from where the fling settles.
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setSelectedIndex(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public List<String> getListItems() {
		return listItems;
	}

	public void setListItems(List<String> listItems) {
		this.listItems = listItems;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public Gallery getGallery() {
		return gallery;
	}

	public void setGallery(Gallery gallery) {
		this.gallery = gallery;
	}

	public static class ViewHolder {
		public TextView textDistrict;
	}

	/**
	 * Adapter for the gallery items, inflating gallery_districtitem rows with 20 pixels of
	 * horizontal padding.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;

		public MySimpleArrayAdapter(Context context,
				List<String> listItems) {
			super(context, R.layout.gallery_districtitem, listItems);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// The bounds check reads the widget's listItems field, the same list initWidget passes
			// to the constructor; other positions fall back to ArrayAdapter's own view.
			if (position < listItems.size()) {
				ViewHolder vh;
				if (view == null) {
					view = inflater.inflate(R.layout.gallery_districtitem,
							parent, false);
					vh = new ViewHolder();
					vh.textDistrict = (TextView) view
							.findViewById(R.id.textDistrict);
					vh.textDistrict.setPadding(20, 0, 20, 0);
					vh.textDistrict.setText(listItems.get(position));
					view.setTag(vh);

				} else {
					vh = (ViewHolder) view.getTag();
				}
			} else {
				return super.getView(position, view, parent);
			}

			return (view);
		}
	}
}
