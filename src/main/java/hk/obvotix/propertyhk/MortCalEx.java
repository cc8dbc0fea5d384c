/*
 * Mortgage calculator screen that keeps price, loan percentage, loan amount, years, interest rate,
 * down payment and monthly payment as text fields shared by three input layouts, each solving for
 * a different unknown: the monthly payment, the price, or the term in years. setupMP, setupPrice
 * and setupYears attach watchers that parse each edited field into its string and call the
 * matching cal… methods. Those methods recompute the unknown from an annuity factor and write the
 * results back to views. Because those writes fire the same watchers again, the
 * allowEditTextChange flag lets only the outermost edit start a recalculation. reloadActivity
 * copies the shared strings into whichever layout selectType picks, and the content view must
 * exist before any cal… or show… method runs, since they all look up views by id.
 */
package hk.obvotix.propertyhk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MortCalEx extends ABActivity implements OnCheckedChangeListener {
	/**
	 * Request code for the options screen, so onActivityResult only reads the result of the launch
	 * it started.
	 */
	private static final int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;

	/**
	 * Re-entrancy guard. cal… and show… methods set EditText text, which fires the same watchers;
	 * while this is false a watcher only stores its parsed value and skips recalculation, so one
	 * user edit drives one pass of computation instead of watchers calling each other in a loop.
	 */
	private boolean allowEditTextChange;

	private MortCalExLayout mortCalExLayout;

	private int selectType; // 1 = show monthly payment, 2 = show price, 3 = show time

	ActionBarRadioGroup actionBarOption;

	/**
	 * price is the property price in currency units as whole-number text; pPrice is the raw
	 * "price" extra from the starting intent, in units of ten thousand.
	 */
	private String price, pPrice;
	/**
	 * Loan as a whole-number percentage of price, such as "60".
	 */
	private String loan;
	private String loanAmount;
	/**
	 * Whole years as text; "-1" is written by calYears when no term fits, and showMP, showPrice,
	 * showYears and cal test for it.
	 */
	private String years;
	/**
	 * Annual rate in percent, kept with its fraction, such as "2.375".
	 */
	private String interestRate;

	/**
	 * downPayment and monthlyPayment hold whole-number text produced by roundToFormat.
	 */
	private String downPayment;
	private String monthlyPayment;

	/**
	 * Turns results into plain whole-number text for the string fields; DecimalFormat rounds
	 * half-even by default, so 62.5 becomes "62" and 63.5 becomes "64".
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	/**
	 * Label format for results, e.g. 2654.1 is shown as "HK$ 2,654".
	 */
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
	DecimalFormat amountXToFormat = new DecimalFormat("#,##0");

	/**
	 * Exchange-rate text and flag forwarded to the options and detail screens; showCNY is replaced
	 * by the options screen's result.
	 */
	private String exrateCNY, updateTimeCNY;
	private boolean showCNY;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only state is seeded here; onChangeLocale creates the content view, which every cal… and
		// show… method needs.
		updateTimeCNY = "";
		selectType = 1;
		allowEditTextChange = true;
		showCNY = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		setAnalytics("Mortgage Calculator Screen");
		showBanner("mortcal");
	}

	/**
	 * Rebuilds the whole screen in the current language. Values go back to the defaults through
	 * resetData, but selectType is kept, so the same tab is shown again.
	 */
	public void onChangeLocale() {
		super.onChangeLocale();

		// Keeps the soft keyboard closed when the rebuilt screen appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// A fresh layout has none of the earlier listeners, so the three setup methods must run
		// again after it.
		mortCalExLayout = new MortCalExLayout(this, null);
		setContentView(mortCalExLayout);

		((TextView) findViewById(R.id.textTopBarTitle)).setText(Language.MyLocalizedString(MortCalEx.this,
				R.string.Mortgage_Calculator));

		actionBarOption = (ActionBarRadioGroup) findViewById(R.id.actionBarOption);

		// The tab is checked before the listener is registered, so restoring it does not call
		// reloadActivity while the fields and watchers are not yet set up.
		if (selectType == 1)
			actionBarOption.check(R.id.btnMP);
		else if (selectType == 2)
			actionBarOption.check(R.id.btnPrice);
		else if (selectType == 3)
			actionBarOption.check(R.id.btnYears);
		actionBarOption.setOnCheckedChangeListener(this);

		// resetData runs before the watchers are attached and after setContentView, because
		// calMonthlyPayment looks up layoutMP by id.
		resetData();
		setupMP();
		setupPrice();
		setupYears();

		// Get the property price (in ten thousands) passed by the caller
		Bundle bunde = getIntent().getExtras();
		if (bunde != null) {
			pPrice = bunde.getString("price");
		}
		// pPrice stays null when there are no extras, and the defaults are kept.
		if (pPrice != null) {
			double dPrice = 0;

			try {
				// Unparsable text leaves 0, so price keeps its default; "650" becomes 6,500,000.
				dPrice = Float.parseFloat(pPrice);
			} catch (NumberFormatException nfe) {
			}

			if (dPrice > 0) {
				price = "" + (int) (dPrice * 10000);
			}
			// These run while allowEditTextChange is still true, so the loan-amount text set here
			// also reaches the MP layout's watchers.
			calLoanAmount_MP();
			calMonthlyPayment();
		}

		// Copies the shared strings into the layout chosen by selectType.
		reloadActivity();

	}

	public void onResume() {
		super.onResume();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the options screen instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) { // if i click Menu button
			showMenu();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void btnMoreOnClick(View view) {
		showMenu();
	}

	/**
	 * Passes the current flag and exchange-rate text; the updated flag comes back through
	 * onActivityResult.
	 */
	private void showMenu() {

		Intent intentMortCalExMore = new Intent(MortCalEx.this,
				MortCalExMore.class);
		Bundle bundleMortCalExMore = new Bundle();
		bundleMortCalExMore.putBoolean("showcny", showCNY);
		bundleMortCalExMore.putString("exrateCNY", exrateCNY);
		bundleMortCalExMore.putString("updateTimeCNY", updateTimeCNY);

		intentMortCalExMore.putExtras(bundleMortCalExMore);
		startActivityForResult(intentMortCalExMore,
				MORTCALEXMORE_ACTIVITY_REQUEST_CODE);

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for this request code updates showCNY; a cancelled return leaves it
		// unchanged.
		if (requestCode == MORTCALEXMORE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK)
			showCNY = data.getBooleanExtra("showcny", false);
	}

	// setup method for monthly payment layout
	public void setupMP() {
		// Each layout holds its own EditTexts with the same ids, so lookups go through the layout
		// view to reach this layout's copies.
		final View layoutMP = findViewById(R.id.layoutMP);

		final EditText editTextPrice = (EditText) layoutMP
				.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) layoutMP
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutMP
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) layoutMP
				.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) layoutMP
				.findViewById(R.id.editTextInterestRate);

		// Money fields call showWordAmount on focus and hideWordAmount when focus leaves; the
		// percentage, years and rate fields call disableWordAmount instead.
		editTextPrice.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}

			}

		});
		// Two watchers per money field: NumberTextWatcher first, then the one that stores the
		// value and recalculates.
		editTextPrice.addTextChangedListener(new NumberTextWatcher(
				editTextPrice));
		editTextPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dPrice = 0;

				try {
					// Grouping commas are removed before parsing; empty or unparsable text leaves
					// 0, so price becomes "0" rather than empty. "1,200,000" gives 1200000.
					dPrice = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}

				// The int cast drops any fraction: "1200000.9" is stored as "1200000".
				price = "" + (int) dPrice;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The loan percentage stays fixed and the amount follows the price;
					// calMonthlyPayment then works from price and percentage, not from loanAmount.
					calLoanAmount_MP();
					calMonthlyPayment();
					// Refreshes the word amount for the new text while this field still has focus.
					mortCalExLayout.showWordAmount(editTextPrice);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoan.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dLoan = 0;

				try {
					dLoan = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}

				loan = "" + (int) dLoan;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Changing the percentage rescales the loan amount, then the payment.
					calLoanAmount_MP();
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoanAmount.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextLoanAmount);
				} else {
					mortCalExLayout.hideWordAmount();
				}

			}

		});
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(
				editTextLoanAmount));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dLoanAmount = 0;

				try {
					dLoanAmount = Double.parseDouble(s.toString().replaceAll(",",
							""));
				} catch (NumberFormatException nfe) {
				}

				loanAmount = "" + (int) dLoanAmount;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Order matters: calLoan_MP turns the new amount into a percentage first,
					// because calMonthlyPayment reads loan, not loanAmount. An amount of 650,000
					// on a price of 1,000,000 gives "65", and the payment is then based on
					// 650,000.
					calLoan_MP();
					calMonthlyPayment();
					mortCalExLayout.showWordAmount(editTextLoanAmount);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextYears.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextYears.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dYears = 0;

				try {
					// Years and rate fields get no comma stripping; "25.5" is stored as "25".
					dYears = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}

				years = "" + (int) dYears;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextInterestRate.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextInterestRate.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dInterestRate = 0;

				try {
					dInterestRate = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}

				// The rate keeps its fraction; empty text gives "0.0", and a zero rate makes every
				// discount term 1, so the factor equals the month count.
				interestRate = "" + dInterestRate;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

	}

	// setup method for price layout
	public void setupPrice() {
		final View layoutPrice = findViewById(R.id.layoutPrice);

		// In this layout the monthly payment is an input and the price is the output.
		final EditText editTextMonthlyPayment = (EditText) layoutPrice
				.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextLoan = (EditText) layoutPrice
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutPrice
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) layoutPrice
				.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) layoutPrice
				.findViewById(R.id.editTextInterestRate);

		editTextMonthlyPayment
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mortCalExLayout
									.showWordAmount(editTextMonthlyPayment);
						} else {
							mortCalExLayout.hideWordAmount();
						}

					}

				});
		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher(
				editTextMonthlyPayment));
		editTextMonthlyPayment.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dMonthlyPayment = 0;

				try {
					dMonthlyPayment = Double.parseDouble(s.toString().replaceAll(",",
							""));
				} catch (NumberFormatException nfe) {
				}

				monthlyPayment = "" + (int) dMonthlyPayment;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// calLoanAmountFromMonthlyPayment fills the disabled loan-amount field;
					// calPrice recomputes the same amount itself and derives the down payment and
					// price from it.
					calLoanAmountFromMonthlyPayment();
					calPrice();
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoan.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dLoan = 0;

				try {
					dLoan = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}

				loan = "" + (int) dLoan;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The loan amount here comes from payment, years and rate, so a new percentage
					// only changes the down payment and price.
					calPrice();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(
				editTextLoanAmount));
		// The loan amount is an output in this layout: the field is disabled, has no recalculation
		// watcher, and is written only by calLoanAmountFromMonthlyPayment.
		editTextLoanAmount.setEnabled(false);

		editTextYears.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextYears.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dYears = 0;

				try {
					dYears = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}

				years = "" + (int) dYears;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Years and rate feed the annuity factor, so the loan amount and then the
					// price are recomputed.
					calLoanAmountFromMonthlyPayment();
					calPrice();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextInterestRate.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextInterestRate.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dInterestRate = 0;

				try {
					dInterestRate = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}

				interestRate = "" + dInterestRate;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmountFromMonthlyPayment();
					calPrice();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

	}

	// setup method for years layout
	public void setupYears() {
		// In this layout the term is the output; price, loan, loan amount, payment and rate are
		// inputs.
		final View layoutYears = findViewById(R.id.layoutYears);

		final EditText editTextPrice = (EditText) layoutYears
				.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) layoutYears
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutYears
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextMonthlyPayment = (EditText) layoutYears
				.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextInterestRate = (EditText) layoutYears
				.findViewById(R.id.editTextInterestRate);

		editTextPrice.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}

			}

		});
		editTextPrice.addTextChangedListener(new NumberTextWatcher(
				editTextPrice));

		editTextPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dPrice = 0;

				try {
					dPrice = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}

				price = "" + (int) dPrice;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The percentage stays fixed and the amount follows the new price, then the
					// term is solved again.
					calLoanAmount_Years();
					calYears();
					mortCalExLayout.showWordAmount(editTextPrice);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		editTextLoan.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dLoan = 0;

				try {
					dLoan = Double.parseDouble(s.toString().replaceAll(",", ""));
				} catch (NumberFormatException nfe) {
				}

				loan = "" + (int) dLoan;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoanAmount
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mortCalExLayout.showWordAmount(editTextLoanAmount);
						} else {
							mortCalExLayout.hideWordAmount();
						}

					}

				});
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(
				editTextLoanAmount));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dLoanAmount = 0;

				try {
					dLoanAmount = Double.parseDouble(s.toString().replaceAll(",",
							""));
				} catch (NumberFormatException nfe) {
				}

				loanAmount = "" + (int) dLoanAmount;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The amount is turned into a percentage first, because calYears reads loan,
					// not loanAmount.
					calLoan_Years();
					calYears();
					mortCalExLayout.showWordAmount(editTextLoanAmount);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextMonthlyPayment
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							mortCalExLayout
									.showWordAmount(editTextMonthlyPayment);
						} else {
							mortCalExLayout.hideWordAmount();
						}

					}

				});
		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher(
				editTextMonthlyPayment));
		editTextMonthlyPayment.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dMonthlyPayment = 0;

				try {
					dMonthlyPayment = Double.parseDouble(s.toString().replaceAll(",",
							""));
				} catch (NumberFormatException nfe) {
				}

				monthlyPayment = "" + (int) dMonthlyPayment;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Price and loan are unchanged here, so only the term is recomputed.
					calYears();
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextInterestRate.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}

		});
		editTextInterestRate.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				double dInterestRate = 0;

				try {
					dInterestRate = Double.parseDouble(s.toString());
				} catch (NumberFormatException nfe) {
				}

				interestRate = "" + dInterestRate;

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calYears();
					allowEditTextChange = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

	}

	// reload activity
	public void reloadActivity() {
		// Values of selectType outside 1 to 3 leave every layout as it is.
		if (selectType == 1)
			showMP();
		else if (selectType == 2)
			showPrice();
		else if (selectType == 3)
			showYears();
	}

	// show monthly payment layout
	public void showMP() {
		// The guard is off while the stored strings are copied into the fields, so each setText
		// only re-stores its value and starts no recalculation; it is turned back on at the end.
		allowEditTextChange = false;

		// check previous value is incorrect or not
		if (Integer.parseInt(years) == -1) {
			years = "25";
			calMonthlyPayment();
		}

		final View layoutMP = findViewById(R.id.layoutMP);

		final EditText editTextPrice = (EditText) layoutMP
				.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) layoutMP
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutMP
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) layoutMP
				.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) layoutMP
				.findViewById(R.id.editTextInterestRate);

		final TextView textViewDownPayment = (TextView) layoutMP
				.findViewById(R.id.textViewDownPayment);
		final TextView textViewMonthlyPayment = (TextView) layoutMP
				.findViewById(R.id.textViewMonthlyPayment);

		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);

		// The stored whole-number text is parsed back to a double so it can be shown in currency
		// format.
		textViewDownPayment.setText(amountToFormat.format(Double
				.parseDouble(downPayment)));
		textViewMonthlyPayment.setText(amountToFormat.format(Double
				.parseDouble(monthlyPayment)));

		final View layoutPrice = findViewById(R.id.layoutPrice);
		final View layoutYears = findViewById(R.id.layoutYears);

		layoutMP.setVisibility(View.VISIBLE);
		layoutPrice.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);

		allowEditTextChange = true;
	}

	// show price layout
	public void showPrice() {
		allowEditTextChange = false;

		// check previous value is incorrect or not
		if (Integer.parseInt(years) == -1) {
			years = "25";
			calLoanAmountFromMonthlyPayment();
			calPrice();
		}

		final View layoutPrice = findViewById(R.id.layoutPrice);

		final EditText editTextMonthlyPayment = (EditText) layoutPrice
				.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextLoan = (EditText) layoutPrice
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutPrice
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) layoutPrice
				.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) layoutPrice
				.findViewById(R.id.editTextInterestRate);

		final TextView textViewDownPayment = (TextView) layoutPrice
				.findViewById(R.id.textViewDownPayment);
		final TextView textViewPrice = (TextView) layoutPrice
				.findViewById(R.id.textViewPrice);

		editTextMonthlyPayment.setText(monthlyPayment);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);

		textViewDownPayment.setText(downPayment);
		textViewPrice.setText(price);

		// Overwrites the raw text just set with the currency-formatted values.
		textViewDownPayment.setText(amountToFormat.format(Double
				.parseDouble(downPayment)));
		textViewPrice
				.setText(amountToFormat.format(Double.parseDouble(price)));

		final View layoutMP = findViewById(R.id.layoutMP);
		final View layoutYears = findViewById(R.id.layoutYears);

		layoutYears.setVisibility(View.GONE);
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.VISIBLE);

		allowEditTextChange = true;
	}

	// show year layout
	public void showYears() {
		allowEditTextChange = false;

		final View layoutYears = findViewById(R.id.layoutYears);

		final EditText editTextPrice = (EditText) layoutYears
				.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) layoutYears
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layoutYears
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextMonthlyPayment = (EditText) layoutYears
				.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextInterestRate = (EditText) layoutYears
				.findViewById(R.id.editTextInterestRate);

		final TextView textViewDownPayment = (TextView) layoutYears
				.findViewById(R.id.textViewDownPayment);
		final TextView textViewYears = (TextView) layoutYears
				.findViewById(R.id.textViewYears);

		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextMonthlyPayment.setText(monthlyPayment);
		editTextInterestRate.setText(interestRate);

		textViewDownPayment.setText(amountToFormat.format(Double
				.parseDouble(downPayment)));

		// check incorrect data
		if (Integer.parseInt(years) == -1) {
			textViewYears.setText(Language.MyLocalizedString(MortCalEx.this,
					R.string.Incorrect_Input_EM));
		} else {
			textViewYears.setText(years);
		}

		final View layoutMP = findViewById(R.id.layoutMP);
		final View layoutPrice = findViewById(R.id.layoutPrice);

		layoutYears.setVisibility(View.VISIBLE);
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.GONE);

		allowEditTextChange = true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked radio id to selectType; reloadActivity then shows that layout filled
		// from the shared strings, so values entered on one tab carry over to the others.
		if (group == actionBarOption) {
			if (checkedId == R.id.btnMP)
				selectType = 1;
			else if (checkedId == R.id.btnPrice)
				selectType = 2;
			else if (checkedId == R.id.btnYears)
				selectType = 3;
			reloadActivity();
		}
	}

	// reset data
	public void resetData() {
		// Defaults agree with each other: 60% of 1,000,000 is 600,000. calMonthlyPayment then
		// gives a down payment of 400,000 and about 2,654 a month over 25 years at 2.375%.
		price = "1000000";
		loan = "60";
		loanAmount = "600000";
		years = "25";
		interestRate = "2.375";

		downPayment = "0";
		monthlyPayment = "0";

		calMonthlyPayment();
	}

	// Reset button
	public void reset(View view) {
		// Reloading pushes the defaults into the visible layout's fields, since resetData only
		// updates the strings and the MP result labels.
		resetData();
		reloadActivity();
	}

	// button to show calculation result
	public void cal(View view) {
		// The first empty field decides the message; a "-1" term replaces any earlier message. A
		// non-empty message shows a dialog, otherwise the detail screen opens.
		String errorMsg = "";

		if (price.length() == 0)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Please_input_the_price);
		else if (loan.length() == 0)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Please_input_the_loan_amount);
		else if (monthlyPayment.length() == 0)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Please_input_the_monthly_payment);
		else if (years.length() == 0)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Please_input_the_year);
		else if (interestRate.length() == 0)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Please_input_the_interest_rate);

		if (Integer.parseInt(years) == -1)
			errorMsg = Language.MyLocalizedString(MortCalEx.this,
					R.string.Incorrect_Input_EM);

		if (errorMsg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MortCalEx.this);
			builder.setTitle(Language.MyLocalizedString(MortCalEx.this,
					R.string.Mortgage_Cal));
			builder.setMessage(errorMsg);
			builder.setPositiveButton(
					Language.MyLocalizedString(MortCalEx.this, R.string.OK),
					null);
			builder.show();
		} else {
			Intent intentMortCalExDetail = new Intent(MortCalEx.this,
					MortCalExDetail.class);
			Bundle bundleMortCalExDetail = new Bundle();
			bundleMortCalExDetail.putString("price", price);
			bundleMortCalExDetail.putString("loan", loan);
			bundleMortCalExDetail.putString("years", years);
			bundleMortCalExDetail.putString("interestrate", interestRate);
			bundleMortCalExDetail.putString("exrateCNY", exrateCNY);
			bundleMortCalExDetail.putString("updateTimeCNY", updateTimeCNY);
			intentMortCalExDetail.putExtras(bundleMortCalExDetail);
			startActivity(intentMortCalExDetail);
		}
	}

	// calculation functions
	// calculate loan amount of monthly payment layout
	public void calLoanAmount_MP() {
		// loanAmount = price × loan / 100, or 0 when either is not positive; 1,000,000 at 60 gives
		// 600000.
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(loan);
		double dLoanAmount = 0;

		if ((dPrice > 0) && (dLoan > 0)) {
			dLoanAmount = dPrice * dLoan / 100;
		}

		loanAmount = roundToFormat.format(dLoanAmount);

		// Always writes the MP layout's field, whatever layout is visible.
		final EditText editTextLoanAmount = (EditText) findViewById(R.id.layoutMP)
				.findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
	}

	// calculate loan of monthly payment layout
	public void calLoan_MP() {
		// loan = loanAmount / price × 100, rounded to a whole percent, or 0 when either is not
		// positive; 612,345 on 1,000,000 gives 61.2345, stored as "61".
		double dPrice = Double.parseDouble(price);
		double dLoanAmount = Double.parseDouble(loanAmount);
		double dLoan = 0;

		if ((dPrice > 0) && (dLoanAmount > 0)) {
			dLoan = (dLoanAmount / dPrice) * 100;
		}

		loan = roundToFormat.format(dLoan);

		final EditText editTextLoan = (EditText) findViewById(R.id.layoutMP)
				.findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
	}

	// calculate monthly payment
	public void calMonthlyPayment() {
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(loan);
		double dYears = Double.parseDouble(years);
		double dInterestRate = Double.parseDouble(interestRate);
		// Down payment = price × (1 − loan/100) and payment = (price − down) / factor, using the
		// annual percentage ÷ 100 ÷ 12 as the monthly rate. Defaults: 400,000 down, 600,000 /
		// 226.07 ≈ 2,654 a month.
		double dDownPayment = dPrice * (1 - dLoan / 100);
		double dMonthlyPayment = (dPrice - dDownPayment)
				/ getInterestFactor(dYears, (dInterestRate / 100) / 12);

		downPayment = roundToFormat.format(dDownPayment);
		monthlyPayment = roundToFormat.format(dMonthlyPayment);

		// Only the MP layout's labels are updated; the other layouts read the stored strings when
		// shown.
		final View layoutMP = findViewById(R.id.layoutMP);
		final TextView textViewDownPayment = (TextView) layoutMP
				.findViewById(R.id.textViewDownPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));

		final TextView textViewMonthlyPayment = (TextView) layoutMP
				.findViewById(R.id.textViewMonthlyPayment);
		textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment));
	}

	// calculate loan amount from monthly payment layout
	public void calLoanAmountFromMonthlyPayment() {
		double dMonthlyPayment = Double.parseDouble(monthlyPayment);
		double dYears = Double.parseDouble(years);
		double dInterestRate = Double.parseDouble(interestRate);

		// The inverse of the payment formula: amount = payment × factor, so 2,654 × 226.07 ≈
		// 599,979.
		double dLoanAmount = dMonthlyPayment
				* getInterestFactor(dYears, (dInterestRate / 100) / 12);

		loanAmount = roundToFormat.format(dLoanAmount);

		final EditText editTextLoanAmount = (EditText) findViewById(R.id.layoutPrice)
				.findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
	}

	// calculate price
	public void calPrice() {
		double dMonthlyPayment = Double.parseDouble(monthlyPayment);
		double dYears = Double.parseDouble(years);
		double dLoan = Double.parseDouble(loan);
		double dInterestRate = Double.parseDouble(interestRate);

		double dLoanAmount = dMonthlyPayment
				* getInterestFactor(dYears, (dInterestRate / 100) / 12);
		// The down payment is scaled so the loan makes up loan% of the price: amount / loan × (100
		// − loan). 599,979 / 60 × 40 ≈ 399,986, giving a price of about 999,965; a loan of 0 gives
		// no down payment, and the price equals the loan amount.
		double dDownPayment = dLoan > 0 ? (dLoanAmount / dLoan) * (100 - dLoan) : 0;
		double dPrice = dLoanAmount + dDownPayment;

		downPayment = roundToFormat.format(dDownPayment);
		price = roundToFormat.format(dPrice);

		final View layoutPrice = findViewById(R.id.layoutPrice);
		final TextView textViewDownPayment = (TextView) layoutPrice
				.findViewById(R.id.textViewDownPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));

		final TextView textViewPrice = (TextView) layoutPrice
				.findViewById(R.id.textViewPrice);
		textViewPrice.setText(amountToFormat.format(dPrice));
	}

	// calculate loan amount for years layout
	public void calLoanAmount_Years() {
		// Same arithmetic as calLoanAmount_MP, but it writes the years layout's field.
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(loan);
		double dLoanAmount = 0;

		if ((dPrice > 0) && (dLoan > 0)) {
			dLoanAmount = dPrice * dLoan / 100;
		}

		loanAmount = roundToFormat.format(dLoanAmount);

		final EditText editTextLoanAmount = (EditText) findViewById(R.id.layoutYears)
				.findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
	}

	// calculate loan for years layout
	public void calLoan_Years() {
		// Same arithmetic as calLoan_MP, but it writes the years layout's field.
		double dPrice = Double.parseDouble(price);
		double dLoanAmount = Double.parseDouble(loanAmount);
		double dLoan = 0;

		if ((dPrice > 0) && (dLoanAmount > 0)) {
			dLoan = (dLoanAmount / dPrice) * 100;
		}

		loan = roundToFormat.format(dLoan);

		final EditText editTextLoan = (EditText) findViewById(R.id.layoutYears)
				.findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
	}

	// calculate years
	public void calYears() {
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(loan);
		double dInterestRate = Double.parseDouble(interestRate);
		double dMonthlyPayment = Double.parseDouble(monthlyPayment);
		double dDownPayment = dPrice * (1 - dLoan / 100);
		double dLoanAmount = dPrice - dDownPayment;

		// The ratio of loan amount to payment is the annuity factor the term must reach; with the
		// defaults and a 2,654 payment, about 226.07 gives 25 years.
		int iYears = getYears(dLoanAmount / dMonthlyPayment,
				(dInterestRate / 100) / 12);

		downPayment = roundToFormat.format(dDownPayment);
		// A -1 from getYears is stored as "-1", the marker the other layouts and cal check for.
		years = roundToFormat.format(iYears);

		final View layoutYears = findViewById(R.id.layoutYears);
		final TextView textViewDownPayment = (TextView) layoutYears
				.findViewById(R.id.textViewDownPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));

		final TextView textViewYears = (TextView) layoutYears
				.findViewById(R.id.textViewYears);
		if (iYears == -1) {
			textViewYears.setText(Language.MyLocalizedString(
					MortCalEx.this, R.string.Incorrect_Input_EM));
		} else {
			textViewYears.setText(years);
		}
	}

	// mathematical functions for getting interest factor
	// (sum of the discount factors of every monthly payment)
	public static double getInterestFactor(double years, double interestRatePerMonth) {
		// Sums 1/(1+r)^k for k = 1 to n months, the present value of a payment of 1 each month;
		// the payment on a loan is the loan divided by this factor. The int cast applies to years
		// before × 12, so 25.9 years counts as 300 months and anything under 1 year gives a factor
		// of 0. For 25 years at 2.375% (r ≈ 0.001979) the factor is about 226.07; at r = 0 it is
		// exactly n.
		double rateFactor = 1 + interestRatePerMonth;
		double interestFactor = 0;
		double discount = rateFactor;
		for (int i = 0; i < (int) years * 12; i++) {
			interestFactor += 1 / discount;
			discount *= rateFactor;
		}
		return interestFactor;
	}

	// mathematical functions for getting years
	public int getYears(double interestFactor, double interestRatePerMonth) {
		// Inverse of getInterestFactor: subtracts the discount terms of successive months from the
		// target factor until it is used up, then floors the month count to whole years. A target
		// of 226.07 at 2.375% takes about 300 months, giving 25; 305 months would also give 25. A
		// target of 0 or less exits at once and gives 0.
		double cumulativeInterestFactor = interestFactor;
		int intMonthCount = 0;
		double discount = 1 + interestRatePerMonth;
		// The bound is needed because, for r > 0, the discount terms add up to at most 1/r. A
		// payment at or below the monthly interest (target ≥ 1/r) is never used up and would
		// otherwise loop forever.
		while (cumulativeInterestFactor > 0 && intMonthCount < 1189) {
			cumulativeInterestFactor -= 1 / discount;
			intMonthCount++;
			discount *= (1 + interestRatePerMonth);
		}
		// Reaching 1189 months gives -1, even if the target ran out on that month, so the longest
		// term returned is 1188 months, or 99 years.
		if (intMonthCount < 1189) {
			return (int) Math.floor(intMonthCount / 12.0);
		} else {
			return -1;
		}
	}

}
