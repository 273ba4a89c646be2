/*
 * Exercises the public print-site features against the server inherited from CloudTestBase: site
 * search by name, acknowledging a site's terms, and submitting a job and then polling its status.
 * Before each test, seedSites adds two sites: p1, close to the search point and carrying a terms
 * sub-resource, and p2, far away. It also builds the SiteRecord both tests share from the server's
 * base URL. Asynchronous task results are captured through Calls proxies and awaited by callback
 * name before the next step runs. After each test, the ORMLite helper acquired during that test is
 * released.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.cymelia.XrxSecurity.SecurityHelper;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.SiteManager;
import com.cymelia.mobileprint.models.site.Site;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.AppState;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MobilePrintApplication.class)
public class PublicPrintTest extends CloudTestBase {
    /**
     * The server's base URL minus its last character. It is used for the SiteRecord and, in the
     * polling test, as the public-print URL.
     */
    private String sitesUrl;
    private SiteRecord sites;

    /** The state the passed licence check leaves: the application handed to AppState. */
    @Before
    public void seedSites() throws Exception {
        AppState.getInstance().setApp((MobilePrintApplication) RuntimeEnvironment.getApplication());
        String base = server.getBaseUrl();
        sitesUrl = base.substring(0, base.length() - 1);
        sites = new SiteRecord(sitesUrl, null, "ann@example.com", "token", "app");
        // p1 carries an EULA sub-resource URI. The first test expects exactly this path to be the
        // first entry in the server's acknowledged list.
        server.addPrintSite(json("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',Latitude:51.52,Longitude:-0.10,"
                + "Hours:[],Capabilities:[],Pricing:[],SubResourceUris:{EULA:'Sites/Eula/p1'}}"));
        server.addPrintSite(json("{ID:'p2',SiteName:'Far Print',ProviderId:'prov',Latitude:40.7,Longitude:-74.0,Hours:[],Capabilities:[],Pricing:[]}"));
    }

    @After
    public void closeCache() {
        // Releases the ORMLite helper acquired during the test, so the next test's fresh
        // Robolectric application does not inherit a held one.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void sitesFoundByNameAndTermsAcknowledged() throws Exception {
        Location here = new Location("test");
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        SiteManager manager = new SiteManager(sites);
        Calls c = new Calls();
        // The search point is close to p1 and thousands of kilometres from p2. The expected single
        // result, "Far Print", shows the query "far" is matched against site names, not distance.
        manager.getSitesByName(here, "far", c.as(SiteMarkerListener.class));
        List<Site> found = c.await("onSitesRetrieved");
        assertEquals(1, found.size());
        assertEquals("Far Print", found.get(0).getName());
        // p1's details are fetched, and their notes are passed to acknowledgeEula. The assertion
        // below expects that to send p1's EULA path.
        new GetSiteByIdTask(sites, "p1", "false", c.as(ProviderDetailsCallback.class)).execute();
        manager.acknowledgeEula(c.<ProviderProfile>await("onProviderDetailsReceived").getNotes(), c.as(EulaAckListener.class));
        c.await("onAcknowledged");
        assertEquals("Sites/Eula/p1", server.getAcknowledged().get(0));
    }

    @Test
    public void submittedJobIsPolledUntilComplete() throws Exception {
        MobilePrintApplication app = (MobilePrintApplication) RuntimeEnvironment.getApplication();
        new SecurityHelper(app).setPublicPrintUrl(sitesUrl);
        CloudPrintUser user = new CloudPrintUser();
        user.setTokenId("token");
        app.setUserQuietly(user);
        PrintJobRequest request = new PrintJobRequest();
        List<DocumentInfo> options = new ArrayList<>();
        options.add(new DocumentInfo("Color", "true"));
        request.putDocument(null, "report.pdf", "p1", options, true);
        Calls c = new Calls();
        // The two arguments are the document name and the remote document id "doc9". The poller is
        // later expected to report "doc9" as the remote id of each update.
        new SubmitJobTask(sites, request, c.as(LoginCallback.class)).execute("report.pdf", "doc9");
        c.await("onLoginSubmitted");
        String jobId = server.getPublicJobIds().get(0);

        List<String> seen = new ArrayList<>();
        // Each update is recorded as "progress finished remoteId", so both polls can be checked in
        // one string comparison.
        DownloadRequest updates = r -> seen.add(r.progress + " " + r.finished + " " + r.remoteId);
        JobStatusPoller poller = new JobStatusPoller(app, jobId, new URI("Job/Status?id=" + jobId), updates);
        // Each run performs one status request. The expected output is half progress and
        // unfinished after the first run, then complete after the second.
        poller.run();
        poller.run();
        assertEquals("[0.5 false doc9, 1.0 true doc9]", seen.toString());
    }
}
