/*
 * Submits a print job by PUTting the request's toString() text as a JSON body to the Job path
 * under the record's base URL plus "/api/v1/". Each call builds a new HttpRequestExecutor from the
 * inherited record and the URL, and any failure is logged so the method returns null instead of
 * throwing.
 */
package com.cymelia.mobileprint;

import com.valmelix.logger.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class PrintJobClient extends BaseRestClient {

    private static final Object JOB_PATH = "Job";

    public PrintJobClient(ListItem listItem) {
        super(listItem);
    }

    public HttpResponse submitJob(PrintJobRequest request) {
        String requestUrl = String.format("%s%s/%s", record.getBaseUrl(), "/api/v1/", JOB_PATH);
        HttpResponse response = null;
        try {
            HttpPut httpPut = new HttpPut(buildUri(requestUrl));
            applyJsonHeaders(httpPut);
            httpPut.setEntity(createEntity(request.toString()));
            HttpRequestExecutor executor = new HttpRequestExecutor(record, requestUrl);
            response = executor.execute(httpPut);
        } catch (Exception e) {
            // This catch covers URI building, entity creation, the SiteRecord cast in the header
            // step and execution, so callers must handle a null response.
            Logger.printStackTrace(e);
        }

        return response;
    }

    private void applyJsonHeaders(HttpRequestBase request) {
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        String alias = (((SiteRecord) record).getAlias());

        // With a null alias the User-Email header is left out entirely.
        if (alias != null)
            request.setHeader("User-Email", alias);
    }

}
