package hk.obvotix.propertyhk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The mortgage calculator's content view (layout mortcalex). It also shows the amount of the money
 * field being edited in words, in English or in Chinese by the app's language.
 */
public class MortCalExLayout extends FrameLayout {
	private TextView textWordAmount;

	public MortCalExLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.mortcalex, this, true);
		textWordAmount = (TextView) findViewById(R.id.textWordAmount);
	}

	public void showWordAmount(EditText editText) {
		double amount = 0;
		try {
			// Commas are stripped, so "1,200,000" parses. Unparsable text counts as 0.
			amount = Double.parseDouble(editText.getText().toString().replaceAll(",", ""));
		} catch (NumberFormatException nfe) {
		}

		String word = "";
		String lang = Language.getLang(getContext());
		if (lang.equals("en")) {
			word = NumberToEngWord.convert(amount);
		}
		else {
			// true gives simplified Chinese
			word = NumberToChiWord.convert(amount, lang.equals("sc"));
		}

		textWordAmount.setText(word);
		// The words row is hidden whenever the converter returns empty text.
		textWordAmount.setVisibility(word.length() > 0 ? VISIBLE : GONE);
	}

	public void hideWordAmount() {
		textWordAmount.setVisibility(GONE);
	}

	public void disableWordAmount() {
		// Unlike hideWordAmount(), this also clears the text.
		textWordAmount.setText("");
		textWordAmount.setVisibility(GONE);
	}
}
