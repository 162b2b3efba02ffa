package com.garvirex.snapsave.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats ints for display, either shortened with a k, M or B suffix or grouped by thousands.
 */
public class NumberFormatUtils {
	
	private static NumberFormat mNumberFormatter = new DecimalFormat("###,###,###");
	
	public static String withSuffix(int input) {
		String prefix = "";
		if (input < 0) {
			prefix = "-";
			input = input * (-1);
		}
		String result;
		if (input < 1000)
			result = prefix + input;
		else {
			// The exponent counts powers of 1000. For 1500 it is 1, the mantissa is 1.5 and the
			// output is "1.5k"; for 250000 the mantissa is 250, so no decimal is shown: "250k".
			int inputExponent = (int) (Math.log(input) / Math.log(1000));
		    float inputMantissa = (float) (input / Math.pow(1000, inputExponent));
		    result = inputMantissa < 100
		    		? String.format(prefix + "%.1f%c", inputMantissa, "kMB".charAt(inputExponent-1))
		    				   : String.format(prefix + "%d%c", (int)inputMantissa, "kMB".charAt(inputExponent-1));
		}
		return result;
	 }
	
	public static String withCommas(int input) {
		return mNumberFormatter.format(input);
	}
	
}
