/*
 * Turns a positive amount into a Chinese numeral string, using simplified or traditional tables
 * chosen by the flag. Each digit becomes a digit character followed by the unit for its position,
 * counted from the right. Seven regex passes then collapse zeros and drop the ones unit, and a
 * fixed suffix is appended.
 */
package hk.obvotix.propertyhk;

public class NumberToChiWord {
	
	public NumberToChiWord()
	{
	}
	
	/**
	 * true selects simplified Chinese, false traditional. Only whole numbers with 1 to 13 digits
	 * are converted; anything else returns "".
	 */
	public static String convert(double dCurrNo, boolean simplifiedChinese)
	{	
	    String output = "";
	    
	    if (dCurrNo <= 0 || dCurrNo >= 9999999999999.0) {
	    	return output;
	    }
	    
	    String[] digit = null;
	    String[] unit = null;
	    
	    if (simplifiedChinese) {
	    	//Simplified Chinese
	    	String[] tmpDigit = {"\u96f6","\u58f9","\u8d30","\u53c1","\u8086","\u4f0d","\u9646","\u67d2","\u634c","\u7396"};
	    	String[] tmpUnit = {"\u5143","\u62fe","\u4f70","\u4edf","\u4e07","\u62fe","\u4f70","\u4edf","\u4ebf","\u62fe","\u4f70","\u4edf","\u4e07"};
	    	digit = tmpDigit;
	    	unit = tmpUnit;
	    }
	    else {
	    	//Traditional Chinese
	    	String[] tmpDigit = {"\u96f6","\u58f9","\u8cb3","\u53c1","\u8086","\u4f0d","\u9678","\u67d2","\u634c","\u7396"};
	    	String[] tmpUnit = {"\u5143","\u62fe","\u4f70","\u4edf","\u842c","\u62fe","\u4f70","\u4edf","\u5104","\u62fe","\u4f70","\u4edf","\u842c"};
	    	digit = tmpDigit;
	    	unit = tmpUnit;
	    }
	    
	    // The cast drops any fraction, so 1234.9 is converted as 1234.
	    String currNo = (long) dCurrNo + "";
	    
	    //check string length
	    int iLength = currNo.length();
	    int iStart = 0;
	    
	    // Each pass takes the rightmost digit and pairs it with unit[iStart]. For 305 this gives
	    // digit[3]unit[2], digit[0]unit[1], digit[5]unit[0]. The 13 units cover the 13-digit
	    // maximum.
	    while (currNo.length() != 0) {
	        String chnOutput = unit[iStart];
	        String dig = currNo.substring(--iLength);
	        chnOutput = digit[Integer.parseInt(dig) % 10] + chnOutput;
	        currNo = currNo.substring(0, iLength);
	        output = chnOutput + output;
	        iStart += 1;
	    }
	    
	    String[] strReplace = null;
	    String[] strTo = null;
	    
	    if (simplifiedChinese) {
	    	//Simplified Chinese
	    	String[] tmpReplace = {"\u96f6[\u62fe\u4f70\u4edf]", "\u96f6+\u4ebf", "\u96f6+\u4e07", "\u96f6+\u5143", "\u96f6+", "\u5143", "\u4ebf\u4e07"};
	    	String[] tmpTo = {"\u96f6", "\u4ebf", "\u4e07", "", "\u96f6", "", "\u4ebf"};
	    	strReplace = tmpReplace;
	    	strTo = tmpTo;
	    }
	    else {
	    	//Traditional Chinese
	    	String[] tmpReplace = {"\u96f6[\u62fe\u4f70\u4edf]", "\u96f6+\u5104", "\u96f6+\u842c", "\u96f6+\u5143", "\u96f6+", "\u5143", "\u5104\u842c"};
	    	String[] tmpTo = {"\u96f6", "\u5104", "\u842c", "", "\u96f6", "", "\u5104"};
	    	strReplace = tmpReplace;
	    	strTo = tmpTo;
	    }

	    // The order matters. A zero before unit[1..3] becomes a bare zero, zero runs before
	    // unit[8], unit[4] or unit[0] fold into that unit or vanish, and any other run becomes a
	    // single zero. Then unit[0] is removed, and unit[8] followed by unit[4] becomes unit[8].
	    // For example, 100 becomes digit[1]unit[2].
	    for(int i = 0; i <= 6; ++i) {
	    	output = output.replaceAll(strReplace[i], strTo[i]);
	    }
	    
	    if (simplifiedChinese) {
	    	// The suffix is added in every case that got past the range check.
	    	output = output.trim() + "\u5706\u6574";
	    }
	    else {
	    	output = output.trim() + "\u5713\u6574";
	    }
	    
	    return output;

	}
	
}
