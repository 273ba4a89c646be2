package com.cymelia.mobileprint;

/**
 * Class to keep triplets of strings.
 *
 */
public class TextTriple {
	
	/**
	 * Fields stay null until set, and no constructor sets third. Nothing here checks any field for
	 * null.
	 */
	private String first;
	private String second;
	private String third;
	
	/**
	 * Creates the object with first two elements initialized.
	 * @param first first string
	 * @param second second string
	 */
	public TextTriple(String first, String second) {
		// third stays null until setThird is called.
		this.first = first;
		this.second = second;
	}
	
	/**
	 * Creates the object empty.
	 */
	public TextTriple() {
		
	}
	
	/**
	 * Returns the first element.
	 * @return the first
	 */
	public String getFirst() {
		return first;
	}
	/**
	 * Sets the first element.
	 * @param first the first to set
	 */
	public void setFirst(String first) {
		this.first = first;
	}

	/**
	 * Returns the second element.
	 * @return the second
	 */
	public String getSecond() {
		return second;
	}

	/**
	 * Sets the second element.
	 * @param second the second to set
	 */
	public void setSecond(String second) {
		this.second = second;
	}

	/**
	 * Returns the third element.
	 * @return the third
	 */
	public String getThird() {
		return third;
	}

	/**
	 * Sets the third element.
	 * @param third the third to set
	 */
	public void setThird(String third) {
		this.third = third;
	}
	
	
}
