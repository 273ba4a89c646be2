package com.cymelia.ippclient.dataTypes.external;

import java.util.List;

public class IPPJobStatus {

    /**
     * The raw job-state enum text, e.g. "3".
     */
    public String JobState;
    public List<String> JobStateReasons;
    public String JobStateMessage;
}
