package hk.obvotix.propertyhk;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups the digits of a whole number with ',' as it is typed or set, e.g. "1000000" becomes
 * "1,000,000". Text that is empty or not a plain number is left alone.
 */
public class NumberTextWatcher implements TextWatcher {
	private final DecimalFormat format = new DecimalFormat("#,##0", new DecimalFormatSymbols(Locale.US));
	private final EditText editText;
	private boolean formatting = false;

	public NumberTextWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// s.replace below calls afterTextChanged again; this flag makes that nested call return at
		// once instead of formatting twice.
		if (formatting)
			return;
		String digits = s.toString().replace(",", "");
		if (!digits.matches("[0-9]+"))
			return;
		// BigInteger also formats digit strings longer than a long can hold. Leading zeros are
		// dropped: "007" becomes "7".
		String grouped = format.format(new BigInteger(digits));
		// Text that is already grouped is left as it is, so the caret does not move.
		if (grouped.equals(s.toString()))
			return;

		// Keep the caret after the same number of digits.
		int caret = Selection.getSelectionEnd(s);
		int digitsBefore = caret < 0 ? digits.length() : s.subSequence(0, caret).toString().replace(",", "").length();
		formatting = true;
		s.replace(0, s.length(), grouped);
		formatting = false;
		int position = 0;
		// Walks the grouped text until it has passed as many digits as were before the caret. For
		// example, with the caret after "1234" in "12345", it lands at position 5 of "12,345",
		// after the '4'.
		for (int seen = 0; position < grouped.length() && seen < digitsBefore; position++) {
			if (grouped.charAt(position) != ',')
				seen++;
		}
		editText.setSelection(position);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
