/*
 * Converts a ketone reading from mg/dL to mmol/L, cut to one decimal.
 */
package com.velveria.pclinklibrary.util;

public class ConvertUtil {

	public static double convertKetoneMgdlToMmol(double mgdlValue) {
		double mmoL = mgdlValue / 30;
		// Floors instead of rounding: 59 mg/dL gives 1.966…, then 1.9.
		double mmol = (Math.floor(mmoL * 10) / 10);
		return mmol;
	}

}
