/*
 * Read-only summary of one print at a site, copied from a SiteInfo: timestamp becomes date, id
 * becomes model, name becomes printer name, and note becomes detail. JobSummaryAdapter shows these
 * in a list.
 */
package com.cymelia.mobileprint.models.jobs;

import com.cymelia.mobileprint.SiteInfo;

import java.util.Date;

public class JobSummary {

    private Date date;
    private String model;
    private String printerName;
    private String detail;

    /**
     * Leaves every field null.
     */
    public JobSummary() {
    }
    public JobSummary(SiteInfo siteInfo) {
        date = siteInfo.getTimestamp();
        model = siteInfo.getId();
        printerName = siteInfo.getName();
        detail = siteInfo.getNote();
    }
    public Date getDate() {
        return date;
    }

    public String getModel() {
        return model;
    }

    public String getPrinterName() {
        return printerName;
    }



}
