/*
 * Spells a double amount as English dollars and cents, so 1234.5 gives "One Thousand Two Hundred
 * Thirty Four Dollars and Fifty Cents". convert formats the amount to two decimals and splits it
 * at the point. The two cent digits become words through getTens. The dollar digits are walked in
 * groups of three from the right: getHundreds, using getTens and getDigit, words each group,
 * getPlace adds its scale word, and the result is put in front of the words built so far.
 */
package hk.obvotix.propertyhk;

import java.text.DecimalFormat;

public class NumberToEngWord 
{
	public static String convert(double n) 
	{	
		DecimalFormat converter = new DecimalFormat("###0.00"); 
		String amountFinal = converter.format(n); 
		// The pattern always writes two decimals, so 18 characters leave room for at most 15 whole
		// digits, five groups of three, which is as far as getPlace has scale words.
		if( amountFinal.length() > 18) // Amounts longer than 18 characters are not supported
		{  
			return "";  
		}
		
		
		int dollarIndex=-1, centIndex=-1;	
		String dollar="";
		String cents="";
		int place=1;
		
		dollarIndex = amountFinal.indexOf(".");	 // Determine the index of "."  
		centIndex = dollarIndex+1;  			// Determine the index of Cents 
		
		if( dollarIndex != -1) 	// If a decimal point is present
		{    
			cents = amountFinal.substring( centIndex);
			// Appending "00" and keeping two characters pads a single cent digit, so getTens
			// always gets two digits; "00" yields an empty string and no cents clause.
			cents += "00";  
			cents = cents.substring( 0, 2);
			cents = getTens( cents); // cents are in Words
			dollar = amountFinal.substring( 0, dollarIndex);
		}
		else
		{
			// When the formatted text has no '.', the dollars come from truncating n and the cents
			// stay empty.
			dollar = ""+(int) n;
		}  // received all dollars and cents in string
	  
		String dollarInWords = "";  
		while(dollar.length()!=0)
		{ 
			// For "1234" the first pass takes "234" at place 1 and the second takes "1" at place
			// 2.
			int from = dollar.length()>=3?dollar.length()-3:0; // getHundreds takes the last 3 digits
			String threeDigits = getHundreds( dollar.substring(from)); // Pass only 3 digit number
			// An all-zero group returns empty and skips its scale word, so 1000000 gives "One
			// Million " without empty thousands.
			if( threeDigits.length() !=0 ) 
			{    
				// Groups arrive right to left, so each new one goes in front of what is already
				// built.
				dollarInWords = threeDigits.trim()+getPlace( place)+dollarInWords;
			}
			if( dollar.length() > 3 )
			{     
				dollar = dollar.substring( 0, (dollar.length()-3));
			}
			else
			{
				dollar = "";
			}
			place++;
		}
		
		// A zero dollar part adds no dollar words, so 0.25 gives " and Twenty Five Cents" and 0
		// gives an empty string.
		if( dollarInWords.length() == 0)
		{  		
			dollarInWords = "";
		}
		else
		{
			// Only exactly one dollar is singular; for the rest, trailing spaces left by scale
			// words are trimmed.
			if( dollarInWords.equals("One"))
			{
				dollarInWords = "One Dollar";
			}
			else
			{
				dollarInWords = dollarInWords.trim()+" Dollars";	     
			}  
		}	 
	  
		String final_result = dollarInWords; 
		if( cents.length() != 0) // Cents are present
		{
			// getTens("01") yields "One", so exactly one cent is singular.
			if( cents.equals("One"))
			{ 
				dollarInWords += " and One Cent"; 
			}
			else
			{
				dollarInWords += " and "+cents.trim()+" Cents";    
			}	 
		}  
		final_result = dollarInWords; 	  
		return final_result;
	}
  
	private static String getHundreds( String threeDigit)
	{ 
		// A zero group returns empty, so convert adds neither words nor a scale word for it.
		int numDollar = Integer.parseInt( threeDigit);
		String hundred="";
		if( numDollar == 0)
		{ 
			return "";
		}   
		// Zero-padding and then keeping the last three digits normalises short groups, so "5"
		// becomes "005".
		threeDigit = (("0000")+(numDollar));
		threeDigit = threeDigit.substring( threeDigit.length()-3);
		int h = Integer.parseInt( threeDigit.substring(0,1));
		String t = threeDigit.substring(1,1);
		String value = threeDigit.substring(1); // value is 12 from (012)
    
		hundred = ( h != 0 ? getDigit( h) + " Hundred " : "")+( !t.equals("0") ? getTens(value) : getDigit(Integer.parseInt( threeDigit.substring(2))));
    
		return hundred;
	}
  
	/**
	 * Expects two digits: 10 to 19 have their own words, and other values join a tens word and a
	 * unit word. So "34" gives "Thirty Four", and "40" gives "Forty " with a space that the
	 * callers trim.
	 */
	private static String getTens( String value)
	{ 
		String result="";
		int newVal = Integer.parseInt( value);  // From [08] to [8], From [09] to [9], From [19] to [19]
		int t = Integer.parseInt( value.substring(0,1));  // tens digit
		
		if( t ==1) // 10-19
		{
			switch( newVal)
			{
				case 10: result= "Ten"; 
					break;
				case 11:result= "Eleven";
					break;
				case 12:result= "Twelve";
					break;
				case 13:result= "Thirteen";
					break;
				case 14:result= "Fourteen";
					break;
				case 15:result= "Fifteen";
					break;
				case 16:result= "Sixteen";
					break;
				case 17:result= "Seventeen";
					break;
				case 18:result= "Eighteen";
					break;
				case 19:result= "Nineteen";
					break;
				case 1: case 2: case 3:case 4:case 5:case 6:case 7:case 8: case 9:
					break;
			}
		}
		else 
		{
			switch(t)
			{
				case 0:
					break;
				case 2:result= "Twenty ";
					break;
				case 3:result= "Thirty ";
					break;
				case 4:result= "Forty ";
					break;
				case 5:result= "Fifty ";
					break;
				case 6:result= "Sixty ";
					break;
				case 7:result= "Seventy ";
					break;
				case 8:result= "Eighty ";
					break;
				case 9:result= "Ninety ";
					break;
			}
			result += getDigit( Integer.parseInt(  value.substring(1)));
		} 
		return result;
	}
  
	/**
	 * Maps 1 to 9 to a word; 0 and any other value give an empty string, so zero digits add
	 * nothing.
	 */
	private static String getDigit( int digit)
	{
		String result="";
		switch( digit)
		{
			case 0:
				break;
			case 1:
				result = "One";
				break;
			case 2:
				result = "Two";
				break;
			case 3:
				result = "Three";
				break;
			case 4:
				result = "Four";
				break;
			case 5:
				result = "Five";
				break;
			case 6:
				result = "Six";
				break;
			case 7:
				result = "Seven";
				break;
			case 8:
				result = "Eight";
				break;
			case 9:
				result = "Nine";
				break; 
		}
		return result;
	}

	/**
	 * Scale word for the n-th group of three from the right, padded with spaces; place 1 and
	 * anything past 5 add nothing.
	 */
	private static String getPlace( int place)
	{
		String result = "";
		switch( place)
		{
			case 1:  break;
			case 2: result = " Thousand "; break;
			case 3: result = " Million "; break;
			case 4: result = " Billion "; break;
			case 5: result = " Trillion "; break; 
		}
		return result;
	}
}
