/*
 * Turns a distance in meters into a short display string in metric or imperial units.
 * formatDistance converts the meters to kilometers or miles, formats the value with at most one
 * fraction digit, and parses that text back. If the parsed value is above 0.1 it shows that unit;
 * otherwise it falls back to meters or feet. The useMetric field starts as true and only steers
 * getDistanceText.
 */
package com.cymelia.mobileprint.models.site;

import com.valmelix.logger.Logger;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class Distance implements Serializable {
	private static final long serialVersionUID = 8748724588597582031L;

	private float meters;
	
	private boolean useMetric = true;

	public Distance(float meters) {
		this.meters = meters;
	}

	public void setUseMetric(boolean useMetric) {
		this.useMetric = useMetric;
	}

	public String getDistanceText() {
		return formatDistance(useMetric);
	}

	public String formatDistance(boolean useMetric) {
		String formattedDistance = "";
		
		try{
			// The 0.1 test runs on the rounded text, not the raw value. For example, 100 m gives
			// 0.1 km, which is not above 0.1, so the result is "100 m", while 1000 m gives "1 km".
			// A parse failure is logged, and the method returns the empty string.
			formattedDistance = useMetric
					? (parseNumber(formatKilometers()) > 0.1
							? formatKilometers() + " km"
							: formatMeters() + " m")
							: (parseNumber(formatMiles()) > 0.1
									? formatMiles() + " mi" : formatFeet() + " ft");
		}catch (Exception e){
			Logger.printStackTrace(e);
		}
		
		return formattedDistance;
	}

	public float getMeters() {
		return meters;
	}
	
	private String formatMeters() {
		return formatNumber(meters);
	}

	private String formatMiles() {
		double miles = meters / 1000f * 0.6214;
		return formatNumber(miles);
	}

	private String formatKilometers() {
		double kilometers = meters / 1000f;
		return formatNumber(kilometers);
	}

	private String formatFeet() {
		double feet = meters * 3.281;
		return formatNumber(feet);
	}
		
	private double parseNumber(String number) throws ParseException{
		
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
		Number n = nf.parse(number);
		
		return n.doubleValue();
	}

	
	private String formatNumber(double distance){
		String thousandPattern = localizedPattern();
		NumberFormat nf = new DecimalFormat();
		if(nf instanceof DecimalFormat){
			((DecimalFormat)nf).applyLocalizedPattern(thousandPattern);
		}
		
		return nf.format(distance);		
	}

	/**
	 * Builds the localized pattern "three digit symbols, the locale's decimal separator, one digit
	 * symbol", so numbers get no grouping and at most one fraction digit.
	 */
	private String localizedPattern(){
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		char decimalSeparator = symbols.getDecimalSeparator();
		char digit = symbols.getDigit();
		char[] thousandPatternChars = {digit, digit, digit, decimalSeparator, digit};
		
		return new String(thousandPatternChars);
	}
}
