/*
 * Holds a charge as an amount, a currency and a label, set only through the three-argument
 * constructor; the no-argument constructor leaves the amount at 0.0 and both strings null.
 */
package com.cymelia.mobileprint;

import java.io.Serializable;

public class Charge implements Serializable {
	private static final long serialVersionUID = -6469032591522225279L;

	private double amount;
	private String currency;
	private String label;

	public Charge() {
	}

	public Charge(double amount, String currency, String label) {
		this.amount = amount;
		this.currency = currency;
		this.label = label;
	}
	
	public double getAmount() {
		return amount;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public String getLabel() {
		return label;
	}

}
