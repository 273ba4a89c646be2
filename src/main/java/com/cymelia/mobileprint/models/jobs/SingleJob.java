/*
 * Job subclass holding exactly one JobPart, built in the constructor from the title and id; the
 * part methods all work on that list. Lookups by part id scan the list and return the first match
 * or null.
 */
package com.cymelia.mobileprint.models.jobs;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SingleJob extends Job {

	private static final long serialVersionUID = -5711517804494532937L;
	private List<JobPart> parts = new ArrayList<JobPart>();

    public SingleJob(String title, String name, String id) {
        // Passes the fixed id "0000", the name, the title and the current time to Job, so the
        // creation time is the moment of construction.
        super("0000", name, title, new Date());
        // The single part gets the fixed id "0-0-0-0", the job title, an empty string and the
        // caller's id, so getJobPart("0-0-0-0") finds it.
        parts.add(new JobPart("0-0-0-0", title, "", id));
    }

    @Override
    public boolean hasJobParts() {
        return !this.parts.isEmpty();
    }

    @Override
    public List<JobPart> getJobParts() {
        // Returns the live list, so parts added or removed by a caller change hasJobParts and
        // getJobPartCount.
        return this.parts;
    }

    @Override
    public int getJobPartCount() {
        return this.parts.size();
    }

    @Override
    public JobPart getJobPart(String partId) {
        // Linear scan comparing each part's id with partId via equals; returns null when nothing
        // matches.
        Iterator<JobPart> iterator = parts.iterator();
        while (iterator.hasNext()) {
            JobPart part = iterator.next();
            if (part.getId().equals(partId))
                return part;
        }
        return null;
    }


}
