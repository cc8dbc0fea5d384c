/*
 * Robolectric tests drive the mortgage calculator through its UI. They open it from the drawer or
 * start it directly, type into its fields and compare what it shows with values computed here. sum
 * and factor rebuild the present-value factor that the expected payment, loan and years come from,
 * and hk formats an amount the way the screen does. in, text and type find a field inside one
 * mode's layout, because the same ids (editTextYears, editTextMonthlyPayment) appear in more than
 * one mode. The test that switches to English writes the "lang" preference before it starts a new
 * calculator.
 */
package hk.obvotix.propertyhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mortgage calculator: 置業手冊 → 按揭計算機, its three modes, its detail and its More screen. */
@RunWith(RobolectricTestRunner.class)
public class MortgageTest {

	/** The calculator, opened from the start: the drawer's 置業手冊, then its 按揭計算機 entry. */
	static MortCalEx open() {
		MainActivity main = Screens.start(MainActivity.class, new Intent());
		ListView menu = (ListView) main.findViewById(R.id.lv_left_menu);
		// The drawer row is built from its adapter at position 7 and clicked; that same row view
		// then holds the submenu list, lvSubMenu.
		View handbook = menu.getAdapter().getView(7, null, menu);
		menu.performItemClick(handbook, 7, 7);
		ListView sub = (ListView) handbook.findViewById(R.id.lvSubMenu);
		View item = sub.getAdapter().getView(11, null, sub);
		// The label is checked before the click, so a reordered submenu fails here instead of
		// opening another screen.
		assertEquals("按揭計算機", ((TextView) item.findViewById(R.id.textViewName)).getText());
		sub.performItemClick(item, 11, 11);
		return Screens.follow(main, MortCalEx.class);
	}

	/** The calculator as MainActivity starts it (no extras). */
	static MortCalEx start() {
		// With no extras, every field starts at its default: price 1,000,000, a 60% loan, 25 years
		// at 2.375%.
		return Screens.start(MortCalEx.class, new Intent(RuntimeEnvironment.getApplication(), MortCalEx.class));
	}

	/** What HK$1 a month for so many months repays: payments at each month's end. */
	static double sum(int months, double rate) {
		// r is the monthly rate as a fraction, so 2.375 gives about 0.0019792. f adds up the value
		// today of HK$1 paid at the end of each month. loan / f is then the payment and payment *
		// f the loan. At a rate of 0, f equals months.
		double f = 0, r = rate / 100 / 12;
		for (int k = 1; k <= months; k++) f += Math.pow(1 + r, -k);
		return f;
	}

	static double factor(int years, double rate) {
		// 25 years becomes 300 monthly payments.
		return sum(years * 12, rate);
	}

	static String hk(double v) {
		// Math.round rounds to whole dollars and Locale.US fixes the comma grouping, so 2653.9
		// becomes "HK$ 2,654" whatever the default locale is.
		return String.format(Locale.US, "HK$ %,d", Math.round(v));
	}

	static View in(Activity a, int layout, int id) {
		// The layout is found first and the id inside it, so the same id in another mode's hidden
		// layout is not matched.
		return a.findViewById(layout).findViewById(id);
	}

	static String text(Activity a, int layout, int id) {
		return ((TextView) in(a, layout, id)).getText().toString();
	}

	/** The user focuses a field and types a new value in it. */
	static void type(Activity a, int layout, int id, String value) {
		EditText field = (EditText) in(a, layout, id);
		// Focus is requested before the text changes, as a user's tap would. Whatever the screen
		// ties to the focused field, such as the amount-in-words line, then follows this field.
		field.requestFocus();
		field.setText(value);
	}

	@Test
	public void monthlyPaymentFollowsEveryField() {
		MortCalEx m = open();
		int mp = R.id.layoutMP;
		assertEquals("1,000,000", text(m, mp, R.id.editTextPrice));
		assertEquals("HK$ 400,000", text(m, mp, R.id.textViewDownPayment));
		// 600,000 over factor(25, 2.375), which is about 226.08, gives 2,654.
		assertEquals("HK$ 2,654", text(m, mp, R.id.textViewMonthlyPayment));

		type(m, mp, R.id.editTextPrice, "2000000");
		assertEquals("2,000,000", text(m, mp, R.id.editTextPrice));
		// The default 60% of 2,000,000 gives 1,200,000, leaving 800,000 down.
		assertEquals("1,200,000", text(m, mp, R.id.editTextLoanAmount));
		assertEquals("HK$ 800,000", text(m, mp, R.id.textViewDownPayment));
		assertEquals(hk(1200000 / factor(25, 2.375)), text(m, mp, R.id.textViewMonthlyPayment));

		type(m, mp, R.id.editTextLoan, "50");
		assertEquals("1,000,000", text(m, mp, R.id.editTextLoanAmount));
		assertEquals(hk(1000000 / factor(25, 2.375)), text(m, mp, R.id.textViewMonthlyPayment));

		// Typing an amount drives the percentage the other way: 1,500,000 of 2,000,000 is 75%,
		// with 500,000 down.
		type(m, mp, R.id.editTextLoanAmount, "1500000");
		assertEquals("75", text(m, mp, R.id.editTextLoan));
		assertEquals("HK$ 500,000", text(m, mp, R.id.textViewDownPayment));
		assertEquals(hk(1500000 / factor(25, 2.375)), text(m, mp, R.id.textViewMonthlyPayment));

		// Years and rate change only the payment; the loan stays at 1,500,000.
		type(m, mp, R.id.editTextYears, "20");
		assertEquals(hk(1500000 / factor(20, 2.375)), text(m, mp, R.id.textViewMonthlyPayment));
		type(m, mp, R.id.editTextInterestRate, "3.5");
		assertEquals(hk(1500000 / factor(20, 3.5)), text(m, mp, R.id.textViewMonthlyPayment));
	}

	@Test
	public void priceAndYearsModesByTheTabBar() {
		MortCalEx m = start();
		int lp = R.id.layoutPrice, ly = R.id.layoutYears;
		m.findViewById(R.id.btnPrice).performClick();
		assertEquals(View.VISIBLE, m.findViewById(lp).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.layoutMP).getVisibility());
		// Price mode starts from the payment that payment mode shows by default.
		assertEquals("2,654", text(m, lp, R.id.editTextMonthlyPayment));

		// Affordable price: the loan a payment repays, over the loan-to-value share; years and rate count too.
		type(m, lp, R.id.editTextMonthlyPayment, "5000");
		// The loan is rounded the way the screen rounds it, and the price is derived from that
		// rounded loan over the 60% share. Here it is about 1,130,400 and 1,884,000.
		double loan = Math.round(5000 * factor(25, 2.375));
		// substring(4) drops the "HK$ " that the editable loan field does not show.
		assertEquals(hk(loan).substring(4), text(m, lp, R.id.editTextLoanAmount));
		assertEquals(hk(loan / 0.6), text(m, lp, R.id.textViewPrice));
		type(m, lp, R.id.editTextYears, "30");
		loan = Math.round(5000 * factor(30, 2.375));
		assertEquals(hk(loan).substring(4), text(m, lp, R.id.editTextLoanAmount));
		assertEquals(hk(loan / 0.6), text(m, lp, R.id.textViewPrice));
		type(m, lp, R.id.editTextInterestRate, "3");
		loan = Math.round(5000 * factor(30, 3));
		assertEquals(hk(loan).substring(4), text(m, lp, R.id.editTextLoanAmount));
		assertEquals(hk(loan / 0.6), text(m, lp, R.id.textViewPrice));

		// A loan of 0 % and then another mode.
		type(m, lp, R.id.editTextLoan, "0");
		// The only check is that switching modes still works after a share of 0% has been entered.
		m.findViewById(R.id.btnMP).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.layoutMP).getVisibility());

		// Years needed: the first whole month count whose payments cover the loan, in whole years.
		m.findViewById(R.id.btnYears).performClick();
		assertEquals(View.VISIBLE, m.findViewById(ly).getVisibility());
		// 重設 restores the defaults, so the loan below is the default 600,000 at 2.375%.
		HauntedTest.click(m, "重設");
		type(m, ly, R.id.editTextMonthlyPayment, "3000");
		int months = 1;
		while (3000 * sum(months, 2.375) < 600000) months++;
		assertEquals(String.valueOf(months / 12), text(m, ly, R.id.textViewYears));
	}

	static String words(Activity a) {
		TextView words = (TextView) a.findViewById(R.id.textWordAmount);
		// null stands for a hidden words line, which is what the assertNull checks rely on.
		return words.getVisibility() == View.VISIBLE ? words.getText().toString() : null;
	}

	@Test
	public void moneyFieldsShowTheirAmountInWords() {
		MortCalEx m = start();
		int mp = R.id.layoutMP;
		// Focus alone shows the words for the default price.
		in(m, mp, R.id.editTextPrice).requestFocus();
		assertEquals(NumberToChiWord.convert(1000000, false), words(m));
		type(m, mp, R.id.editTextPrice, "2500000");
		assertEquals(NumberToChiWord.convert(2500000, false), words(m));
		in(m, mp, R.id.editTextLoanAmount).requestFocus();
		// The loan amount is the default 60% of the 2,500,000 just typed.
		assertEquals(NumberToChiWord.convert(1500000, false), words(m));
		in(m, mp, R.id.editTextYears).requestFocus();
		assertNull(words(m));

		// In English
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("lang", "en").commit();
		MortCalEx e = start();
		type(e, mp, R.id.editTextPrice, "2500000");
		assertEquals("Two Million Five Hundred Thousand Dollars", words(e));
		in(e, mp, R.id.editTextInterestRate).requestFocus();
		assertNull(words(e));
	}

	@Test
	public void resetAndCalculateOpenTheDetailOrTheAlert() {
		MortCalEx m = start();
		int mp = R.id.layoutMP;
		// The whole layout's text is captured, so 重設 must restore every field and not just the two
		// edited.
		String defaults = Screens.text(m.findViewById(mp));
		type(m, mp, R.id.editTextPrice, "3000000");
		type(m, mp, R.id.editTextYears, "10");
		HauntedTest.click(m, "重設");
		assertEquals(defaults, Screens.text(m.findViewById(mp)));

		type(m, mp, R.id.editTextPrice, "3000000");
		type(m, mp, R.id.editTextLoan, "70");
		type(m, mp, R.id.editTextYears, "20");
		type(m, mp, R.id.editTextInterestRate, "3.25");
		HauntedTest.click(m, "計算");
		// peek leaves the intent queued, so Screens.follow can still open it. The extras carry the
		// typed digits, "3000000", not the formatted field text.
		Intent cal = shadowOf(m).peekNextStartedActivity();
		assertEquals("3000000 70 20 3.25", cal.getStringExtra("price") + " " + cal.getStringExtra("loan") + " "
				+ cal.getStringExtra("years") + " " + cal.getStringExtra("interestrate"));
		MortCalExDetail d = Screens.follow(m, MortCalExDetail.class);
		// The detail adds "HK$ " before the loan amount that the input field shows bare.
		assertEquals("HK$ " + text(m, mp, R.id.editTextLoanAmount), ((TextView) d.findViewById(R.id.textViewLoanAmount)).getText().toString());
		assertEquals(text(m, mp, R.id.textViewDownPayment), ((TextView) d.findViewById(R.id.textViewDownPayment)).getText().toString());
		assertEquals(text(m, mp, R.id.textViewMonthlyPayment), ((TextView) d.findViewById(R.id.textViewMonthlyPayment)).getText().toString());

		// A payment that never repays the loan: no years, and 計算 alerts instead.
		m.findViewById(R.id.btnYears).performClick();
		// sum never reaches 1 / r, about 505, so a payment of 100 repays at most about 50,500 of
		// the 600,000 loan and no year count exists.
		type(m, R.id.layoutYears, R.id.editTextMonthlyPayment, "100");
		assertEquals("輸入不正確!", text(m, R.id.layoutYears, R.id.textViewYears));
		HauntedTest.click(m, "計算");
		// getNextStartedActivity takes the next intent from the queue; null means 計算 started
		// nothing.
		assertNull(shadowOf(m).getNextStartedActivity());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("輸入不正確!", shadowOf(alert).getMessage().toString());
		assertEquals("按揭計算", shadowOf(alert).getTitle().toString());
	}

	@Test
	public void moreScreenTogglesYuanAndOpensTheRatioPage() throws Exception {
		MortCalEx m = start();
		assertTrue(Screens.text(m.getWindow().getDecorView()).startsWith("返回\n按揭計算機\n更多\n"));
		// No Menu key: the bar's 更多 opens it.
		HauntedTest.click(m, "更多");
		// Peeked so the same intent can serve as the request when the result is handed back below.
		Intent first = shadowOf(m).peekNextStartedActivity();
		MortCalExMore more = Screens.follow(m, MortCalExMore.class);
		assertTrue(Screens.text(more.getWindow().getDecorView()).startsWith("更多...\n"));
		ListView list = more.getListView();
		View row = list.getAdapter().getView(0, null, list);
		CheckBox yuan = (CheckBox) row.findViewById(R.id.checkboxSelected);
		assertFalse(yuan.isChecked());
		// The click toggles the checkbox in the very row view that was built above.
		list.performItemClick(row, 0, 0);
		assertTrue(yuan.isChecked());
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(more.isFinishing());
		// Robolectric does not deliver a finished activity's result by itself, so More's result
		// code and intent are passed back by hand.
		shadowOf(m).receiveResult(first, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());

		// Opened again, it shows the choice handed back.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		MortCalExMore again = Screens.follow(m, MortCalExMore.class);
		ListView list2 = again.getListView();
		// A new More screen shows the box checked, so the choice came back through the result.
		assertTrue(((CheckBox) list2.getAdapter().getView(0, null, list2).findViewById(R.id.checkboxSelected)).isChecked());
		View ratio = list2.getAdapter().getView(1, null, list2);
		assertEquals("按揭成數", ((TextView) ratio.findViewById(R.id.textTitle)).getText().toString());
		list2.performItemClick(ratio, 1, 1);
		WebViewer page = Screens.follow(again, WebViewer.class);
		assertEquals("https://app.listings.example/agent/rss/ltvr.php?lang=tc",
				shadowOf((WebView) page.findViewById(R.id.webviewContent)).getLastLoadedUrl());
		StringBuilder rows = new StringBuilder();
		// The expected table rows come from the tc rows of ltvr.tsv, one <tr> with columns 1 and 2
		// each, and are checked against the page URL by Screens.page.
		for (String[] r : FirstHandTest.tsv("ltvr.tsv")) if (r[0].equals("tc")) rows.append("<tr><td>" + r[1] + "</td><td>" + r[2] + "</td></tr>\n");
		Screens.page(shadowOf((WebView) page.findViewById(R.id.webviewContent)).getLastLoadedUrl(), rows.toString());
	}
}
