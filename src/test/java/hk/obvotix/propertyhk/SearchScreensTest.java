/*
 * Tests the screens that lead into PropList or list its data: the search form, keyword search,
 * search history, favourites and the map search. These tests reuse PropListTest's helpers and its
 * listings file for expected rows. A screen that starts PropList is followed with Screens.follow,
 * which checks the started class and starts it from the recorded intent. Prefs are written through
 * a bare activity, and reloads are driven by starting the screen again or cycling its lifecycle.
 */
package hk.obvotix.propertyhk;

import static hk.obvotix.propertyhk.PropListTest.RENT;
import static hk.obvotix.propertyhk.PropListTest.expect;
import static hk.obvotix.propertyhk.PropListTest.find;
import static hk.obvotix.propertyhk.PropListTest.num;
import static hk.obvotix.propertyhk.PropListTest.rows;
import static hk.obvotix.propertyhk.PropListTest.tapItem;
import static hk.obvotix.propertyhk.PropListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** The screens around PropList: PropSearcher, SearchActivity, PropHis, MyfavPropList and MapSearchV2. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

	/** An activity to write the prefs through, as PropDetail does. */
	static Activity host() {
		// A plain activity that has been set up, used only as a context for the prefs helpers.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Selecting a position fires the spinner's selection listener, as a user's pick would.
	 */
	static void spin(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	@Test
	public void propSearcherOpensPropListWithItsValuesAndResets() throws Exception {
		PropSearcher s = Screens.start(PropSearcher.class, new Intent());
		s.findViewById(R.id.saletype2).performClick();
		assertEquals("租金", text(s, R.id.saleTypeText));
		s.findViewById(R.id.buttonDistrict).performClick();
		// Each click goes to whichever alert dialog is newest, so the second one answers the
		// dialog the first click led to. The label then reads 全九龍.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("全九龍", text(s, R.id.buttonDistrict));
		spin(s, R.id.spinnerUsage, 1);
		spin(s, R.id.spinnerRoom, 2);
		spin(s, R.id.spinnerOwner, 1);
		spin(s, R.id.spinnerYear, 3);
		// The size type is picked before the size bounds are typed.
		s.findViewById(R.id.sizetype2).performClick();
		((TextView) s.findViewById(R.id.editTextSize1)).setText("700");
		((TextView) s.findViewById(R.id.editTextSize2)).setText("1200");
		((TextView) s.findViewById(R.id.editTextPrice1)).setText("30000");
		((TextView) s.findViewById(R.id.editTextPrice2)).setText("50000");
		find(s, R.id.viewMainLayout, "搜尋").performClick();
		PropList a = Screens.follow(s, PropList.class);
		// Every form value shows up as a filter on the list: district, usage, rooms, owner, age,
		// size and rent, each bound inclusive.
		assertEquals(expect(RENT.and(l -> l.get("dcode").startsWith("K") && l.get("usage").equals("R")
				&& l.get("bedroom").equals("1") && l.get("owner").equals("1") && num(l, "age") >= 10 && num(l, "age") <= 25
				&& num(l, "gross") >= 700 && num(l, "gross") <= 1200 && num(l, "rent") >= 30000 && num(l, "rent") <= 50000)), rows(a));
		find(a, R.id.viewSearchItem, "業主盤");

		// Reset puts the district label back to the first entry of new_region_list.
		find(s, R.id.viewMainLayout, "重設").performClick();
		assertEquals(s.getResources().getStringArray(R.array.new_region_list)[0], text(s, R.id.buttonDistrict));
		s.findViewById(R.id.gf_box).performClick();
		// A lone point typed into a price field is refused by the field, so the search runs without a price.
		TextView price = s.findViewById(R.id.editTextPrice1);
		price.requestFocus();
		price.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
		price.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PERIOD));
		find(s, R.id.viewMainLayout, "搜尋").performClick();
		// The expected set is rent listings, so the rent type chosen earlier survives the reset.
		assertEquals(expect(RENT.and(l -> l.get("greenform").equals("Y"))), rows(Screens.follow(s, PropList.class)));
	}

	@Test
	public void keywordSearchSuggestsReturnsTheKeywordAndKeepsItsHistory() throws Exception {
		PropList a = PropListTest.sale();
		a.findViewById(R.id.SearchTitle).performClick();
		// The title starts SearchActivity for a result with request code 888. The same intent is
		// reused below to open it again.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(888, started.requestCode);
		SearchActivity s = Screens.start(SearchActivity.class, started.intent);
		// With no keyword kept yet, the screen shows its no-record notice.
		assertEquals(View.VISIBLE, s.findViewById(R.id.layoutNoRecord).getVisibility());
		AutoCompleteTextView field = s.findViewById(R.id.SearchTitle);
		field.setText("康");
		List<String> names = new ArrayList<String>();
		for (Map<String, String> l : PropListTest.listings()) {
			if (l.get("cestate").contains("康") && !names.contains(l.get("cestate"))) names.add(l.get("cestate"));
		}
		// Suggestions arrive asynchronously. The wait ends when they number the distinct estate
		// names containing 康, collected in file order.
		Screens.waitUntil(() -> field.getAdapter() != null && field.getAdapter().getCount() == names.size());
		for (int i = 0; i < names.size(); i++) assertEquals(names.get(i), field.getAdapter().getItem(i));
		// Typing on narrows the suggestions in the drop-down (which the framework shows once filtered); a tap takes one.
		field.append("怡");
		Screens.waitUntil(() -> field.getAdapter().getCount() == 1);
		field.showDropDown();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		// The single suggestion left must be the first collected name.
		String keyword = names.get(0);
		assertEquals(keyword, field.getText().toString());
		s.findViewById(R.id.SearchSubmit).performClick();
		assertEquals(keyword, shadowOf(s).getResultIntent().getStringExtra("keyword"));

		// Hands SearchActivity's result back to PropList, which searches sale listings by the
		// keyword and shows it as the title.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals(expect(PropListTest.SALE.and(l -> l.get("cestate").contains(keyword))), rows(a));
		assertEquals(keyword, text(a, R.id.SearchTitle));

		// The keyword is kept: the next search lists it, a tap returns it, and it can be cleared.
		s = Screens.start(SearchActivity.class, started.intent);
		ListView history = s.findViewById(R.id.listview);
		// The submitted keyword is kept as a single history row.
		assertEquals(1, history.getCount());
		tapItem(history, 0);
		assertEquals(keyword, shadowOf(s).getResultIntent().getStringExtra("keyword"));
		find(s, android.R.id.content, "清除記錄").performClick();
		// After clearing, a fresh screen shows the empty notice again.
		assertEquals(View.VISIBLE, Screens.start(SearchActivity.class, started.intent).findViewById(R.id.layoutNoRecord).getVisibility());
	}

	@Test
	public void propHisListsTheHistoryAndSearchesAnEntry() throws Exception {
		// Two saves; the list shows the newer first.
		PropertyUtils.savePropHis(host(), "康怡花園");
		PropertyUtils.savePropHis(host(), "黃埔花園");
		PropHis h = Screens.start(PropHis.class, new Intent());
		ListView list = h.getListView();
		Screens.waitUntil(() -> list.getAdapter() != null);
		String[] shown = new String[10];
		for (int i = 0; i < 10; i++) {
			shown[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textName)).getText().toString();
		}
		// The list always has ten rows, with empty names after the saved entries.
		assertEquals("[黃埔花園, 康怡花園, , , , , , , , ]", java.util.Arrays.toString(shown));
		// Tapping an empty row starts nothing.
		tapItem(list, 2);
		assertNull(shadowOf(h).getNextStartedActivity());
		tapItem(list, 1);
		PropList a = Screens.follow(h, PropList.class);
		// No sale filter: the search takes every listing whose estate contains the name.
		assertEquals(expect(l -> l.get("cestate").contains("康怡花園")), rows(a));
	}

	@Test
	public void favouritesAreListedRemovedAndCleared() throws Exception {
		Activity host = host();
		List<String> refs = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) {
			// Refs P1001 to P1010, zero-padded to two digits. refs gets each at the front, so it
			// ends newest first, the order the list is expected to use.
			myFavUtility.addFavoriteItem(host, "P10" + (i < 10 ? "0" : "") + i);
			refs.add(0, "P10" + (i < 10 ? "0" : "") + i);
		}
		ActivityController<MyfavPropList> c = Robolectric.buildActivity(MyfavPropList.class, new Intent()).setup();
		assertEquals(addresses(refs), rows(c.get()));

		// PropDetail's star takes one off; coming back reloads.
		myFavUtility.addFavoriteItem(host, "P1005");
		refs.remove("P1005");
		// Pausing and resuming the same activity reloads the list.
		c.pause().resume();
		assertEquals(addresses(refs), rows(c.get()));

		find(c.get(), android.R.id.content, "清除全部").performClick();
		assertEquals(new ArrayList<String>(), rows(c.get()));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.layoutNoRecord).getVisibility());
	}

	/**
	 * Keeps the order of refs rather than file order.
	 */
	static List<String> addresses(List<String> refs) throws Exception {
		List<String> addrs = new ArrayList<String>();
		for (String ref : refs) addrs.addAll(expect(l -> l.get("ref").equals(ref)));
		return addrs;
	}

	@Test
	public void mapSearchOpensPropListAndItsMapButtonGoesBack() throws Exception {
		PropList first = PropListTest.sale();
		find(first, android.R.id.content, "地圖").performClick();
		MapSearchV2 m = Screens.follow(first, MapSearchV2.class);
		spin(m, R.id.spinnerRegion, 4);
		// The district spinner fills asynchronously after the region changes, so the wait lasts
		// until it holds more than ten entries.
		Screens.waitUntil(() -> ((Spinner) m.findViewById(R.id.spinnerDistrict)).getCount() > 10);
		// District 10 is the one the expected set calls NDB.
		spin(m, R.id.spinnerDistrict, 10);
		find(m, android.R.id.content, "搜尋").performClick();
		PropList a = Screens.follow(m, PropList.class);
		// The intent from the map marks its origin with enterpage "map".
		assertEquals("map", a.getIntent().getStringExtra("enterpage"));
		assertEquals(expect(l -> l.get("dcode").equals("NDB")), rows(a));
		assertEquals("愉景灣", text(a, R.id.distTextView));
		// Opened without a sale type, its price list holds sale bands: a band searches sales.
		a.findViewById(R.id.itemPrice).performClick();
		// Band 6 is 2000 or more, open-ended.
		tapItem(a.findViewById(R.id.listPrice), 6);
		assertEquals(expect(l -> l.get("dcode").equals("NDB") && num(l, "price") >= 2000), rows(a));
		assertEquals("2000萬以上", text(a, R.id.priceTextView));
		find(a, R.id.viewSearchItem, "2000萬以上");

		find(a, android.R.id.content, "地圖").performClick();
		// Opened from the map, the 地圖 button finishes PropList instead of starting another map
		// screen.
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
