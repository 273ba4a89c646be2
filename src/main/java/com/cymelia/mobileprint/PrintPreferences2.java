package com.cymelia.mobileprint;

import java.io.Serializable;

/**
 * A printer's default print options: two switches and a count, in the order the printer
 * reports them.
 */
public class PrintPreferences2 implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean firstOption;
    private final int count;
    private final boolean secondOption;

    public PrintPreferences2(boolean firstOption, int count, boolean secondOption) {
        this.firstOption = firstOption;
        this.count = count;
        this.secondOption = secondOption;
    }
}
