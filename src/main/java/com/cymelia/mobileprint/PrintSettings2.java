/*
 * Per-job print options: copy count, plus duplex, color and collate flags.
 */
package com.cymelia.mobileprint;

public class PrintSettings2 {
	protected int copies;
	protected boolean duplex;
	protected boolean color;
	protected boolean collate;

}
