/*
 * Stateless numeric helpers: ratios and rounding, percent and locale-aware formatting and parsing,
 * body height conversion between feet and inches and centimetres, and an in-place quicksort for
 * int arrays. convertPercentToInt builds on convertPercentToString, convertImperialToMetric on
 * round, and quick drives the private recursive sort, which in turn relies on swap.
 */
package com.velveria.tdlink.tesilife.util;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

public class MathUtils {
	/**
	 * DecimalFormat patterns for convertValueToString; with its HALF_UP rounding, 3.456 becomes
	 * "3.5" under PATTERN_2 and "3.46" under PATTERN_5.
	 */
	public static final String PATTERN_1 = "###";
	public static final String PATTERN_2 = "#0.0";
	public static final String PATTERN_3 = "##";
	public static final String PATTERN_4 = "##0.0";
	public static final String PATTERN_5 = "#0.00";
	
	public static double calcPercent(double a, double b) {
		double ret = 0.0;
		
		// Returns the plain fraction a / b, not times 100, e.g. 3 and 4 give 0.75; if either value
		// is zero or negative the result is 0, so b is never zero here.
		if (!(a <= 0) && !(b <= 0)) {
			ret = a / b;
		}
		
		return ret;
	}
	
	public static double round(double value, int scale) {

        if (scale > 0) {
		    // Shifts by 10^scale, adds 0.5, truncates to long and shifts back: 1.25 at scale 1
		    // gives 12.5 + 0.5 = 13, so 1.3. Truncation goes toward zero, so -1.25 gives -12.5 +
		    // 0.5 = -12, so -1.2.
		    return (long) (value * Math.pow(10, scale) + 0.5) / Math.pow(10, scale);
		} else if (scale == 0) {
			return Math.round(value);
		} else {
			throw new RuntimeException("scale parameter must be positive or zero");
		}
	}
	
	public static String convertPercentToString(double percentValue, int pointDigit, boolean isShowPercent) {
        String ret = "";
        // The percent format multiplies by 100 and FLOOR cuts extra digits, so 0.12345 with two
        // digits gives "12.34%"; Locale.US keeps the dot as decimal separator.
        NumberFormat nFormat=NumberFormat.getPercentInstance(Locale.US);
        nFormat.setRoundingMode(RoundingMode.FLOOR);
         if (pointDigit > 0) {
            nFormat.setMaximumFractionDigits(pointDigit);   
            nFormat.setMinimumFractionDigits(pointDigit);
        } else {
            // With pointDigit zero or less the output keeps the percent format's default of no
            // fraction digits, e.g. 0.129 gives "12%".
            nFormat.setParseIntegerOnly(true);
        }
       
        ret = nFormat.format(percentValue);
        if (!isShowPercent) {
	        ret = ret.replace("%", "");
        }
        
        return ret;
    }
    
    public static int convertPercentToInt(double percentValue, int pointDigit) {
        int ret = 0;
        
        String percentInfo = convertPercentToString(percentValue, pointDigit, false);
        // parseInt accepts digits only, so pointDigit must be zero or less; a decimal point in the
        // string makes it throw NumberFormatException.
        ret = Integer.parseInt(percentInfo);
        
        return ret;
    }

	public static double convertStringToValue(String stringValue) {
		double ret = -1;

		Locale locale = Locale.getDefault();

		NumberFormat f = NumberFormat.getInstance(locale);
		try {
			// Parsed with the default locale, so "1,5" is 1.5 where the comma is the decimal mark;
			// a null or unparseable string leaves the result at -1.
			ret = f.parse(stringValue).doubleValue();
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * cm = (feet * 12 + inch) * 2.54
	 *
	 * @param feet
	 * @param inch
	 * @return
	 */
	public static float convertImperialToMetric(int feet, int inch) {
		float ret = 0;

		// Example: 5 ft 10 in is 70 inches, times 2.54 is 177.8, rounded to one decimal.
		ret = (float) round((feet * 12 + inch) * 2.54, 1);

		return ret;
	}
	
	/**
	 * 
	 * feet: cm / 30.48
	 * inch: (cm % 30.48 )/2.54
	 * 
	 * @param cm
	 * @return
	 */
	public static HashMap<String, Integer> convertMetricToImperial(int cm) {
		int feet = 0;
		int inch = 0;
		double precentValue = 30.48;
		HashMap<String, Integer> systemFormat = new HashMap<String, Integer>();
		
		// Both parts are truncated: 180 cm gives 5 ft (180 / 30.48 = 5.9) and 27.6 cm left over,
		// which is 10 in (10.87 truncated). The map keys are FT and IN.
		feet = (int) (cm / precentValue);
		inch = (int)((cm % precentValue )/2.54);
		
		systemFormat.put("FT", feet);
		systemFormat.put("IN", inch);
		
		return systemFormat;
	}
	
	public static String convertValueToString(double value, String formatStr) {
        
        DecimalFormat df = new DecimalFormat(formatStr); 
        // The pattern's symbols follow the default locale, so the decimal mark can be a comma.
        df.setRoundingMode(RoundingMode.HALF_UP);
        
        return df.format(value);
    }

	public static String convertValueToLocaleString(Context context, double value) {
		// Uses the locale of the context's configuration, not Locale.getDefault, for separators
		// and grouping.
		NumberFormat numberFormat = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
		return numberFormat.format(value);
	}

	/**
	 * Using Quick Sort method to sort the array.<br>
	 * Note: source array in this method will be changed.
	 * @param numbers
	 */
	public static void quick(int[] numbers) {
		// An empty array gives the range 0 to -1, which sort skips; a null array throws.
		sort(numbers,0,numbers.length - 1);
	}

	private static void sort(int[] numbers, int i, int j) {
		if (i<j) {
			int left=i;
			int right=j+1;
			// The first element of the range is the pivot. The left scan stops at a value not
			// below it, the right scan at a value not above it, the pair is swapped until the
			// scans meet, and the pivot moves to the right index before both sides recurse.
			// Example: [3,1,2] becomes [2,1,3] and then [1,2,3].
			int temp=numbers[i];
			while(true) {
				while(left + 1 < numbers.length && numbers[++left]<temp) {};
				while(right - 1 > -1 &&  numbers[--right]>temp) {};
				if (left>=right)
					break;
				swap(numbers,left,right);
			}
			swap(numbers,i,right);
			sort(numbers,i,right-1);
			sort(numbers,right+1,j);
		}
	}

	private static void swap(int[] s,int i,int j) {
		int temp=s[i];
		s[i]=s[j];
		s[j]=temp;
	}

	/**
	 * Parses a float, accepting a comma as decimal separator.
	 *
	 * @param parseString
	 * @return the parsed value, or 0 if it cannot be parsed
	 */
	public static float coverStandFloatFormat(String parseString)
	{
		float d = 0.0f;

		try {
			// Every comma becomes a dot, so "1,5" parses as 1.5 but "1,234.5" becomes "1.234.5"
			// and fails; a null string also lands in the catch, giving 0.
			String valueString = parseString.replace(",",".");

			d = Float.parseFloat(valueString);
		}
		catch(Exception el)
		{
			el.printStackTrace();
		}
		return d;
	}

	/**
	 * Parses a double, accepting a comma as decimal separator.
	 *
	 * @param parseString
	 * @return the parsed value, or 0 if it cannot be parsed
	 */
	public static Double coverStandDoubleFormat(String parseString)
	{
		double d = 0.0f;

		try {
			// Same comma handling as the float version; the result is autoboxed, so it is never
			// null.
			String valueString = parseString.replace(",",".");

			d = Double.parseDouble(valueString);
		}
		catch(Exception el)
		{
			el.printStackTrace();
		}
		return d;
	}
}
