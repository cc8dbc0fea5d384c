/*
 * Parses the four strings once in onCreate, works out the three derived amounts and fills the text
 * views. Loan % and interest rate are shown as the raw strings passed in, while money amounts go
 * through the HK$ format.
 */
package hk.obvotix.propertyhk;

import android.os.Bundle;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Shows the mortgage passed by MortCalEx (price, loan %, years and interest rate, all strings) and
 * the loan amount, down payment and monthly payment, worked out as MortCalEx does.
 */
public class MortCalExDetail extends ABActivity {
	private String price, loan, years, interestRate;

	/**
	 * Whole dollars with grouping commas; for example, 4500000.0 shows as "HK$ 4,500,000".
	 */
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mortcalexdetail);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			price = extras.getString("price");
			loan = extras.getString("loan");
			years = extras.getString("years");
			interestRate = extras.getString("interestrate");
		}

		double dPrice = parse(price);
		double dLoan = parse(loan);
		double dYears = parse(years);
		double dInterestRate = parse(interestRate);

		// Same model as MortCalEx.calLoanAmount_MP and calMonthlyPayment
		double dLoanAmount = 0;
		// The loan amount stays 0 unless both the price and the loan % are positive.
		if ((dPrice > 0) && (dLoan > 0)) {
			dLoanAmount = dPrice * dLoan / 100;
		}
		// For example, a price of 5,000,000 at 60 % gives a down payment of 2,000,000 and a loan
		// amount of 3,000,000.
		double dDownPayment = dPrice * (1 - dLoan / 100);
		// The monthly rate is the annual % / 100 / 12, so 2.4 % gives 0.002. The numerator equals
		// the loan amount above whenever both inputs are positive.
		double dMonthlyPayment = (dPrice - dDownPayment)
				/ MortCalEx.getInterestFactor(dYears, (dInterestRate / 100) / 12);

		((TextView) findViewById(R.id.textViewPrice)).setText(amountToFormat.format(dPrice));
		((TextView) findViewById(R.id.textViewLoan)).setText(loan + " %");
		((TextView) findViewById(R.id.textViewYears)).setText(years);
		((TextView) findViewById(R.id.textViewInterestRate)).setText(interestRate + " %");
		((TextView) findViewById(R.id.textViewLoanAmount)).setText(amountToFormat.format(dLoanAmount));
		((TextView) findViewById(R.id.textViewDownPayment)).setText(amountToFormat.format(dDownPayment));
		((TextView) findViewById(R.id.textViewMonthlyPayment)).setText(amountToFormat.format(dMonthlyPayment));
	}

	/**
	 * A null, empty or non-numeric string gives 0, because the exception it throws is caught.
	 */
	private double parse(String s) {
		double d = 0;
		try {
			d = Double.parseDouble(s);
		} catch (Exception e) {
		}
		return d;
	}
}
