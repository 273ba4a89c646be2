package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicPrintTest extends CloudTestBase {
    private SiteRecord sites;
    private final Location here = new Location("test");

    @Before
    public void seedSites() throws Exception {
        String base = server.getBaseUrl();
        sites = new SiteRecord(base.substring(0, base.length() - 1), null, "ann@example.com", "token", "app");
        server.addPrintSite(json("{ID:'p1',SiteName:'Copy Corner',ProviderId:'prov',Latitude:51.52,Longitude:-0.10,"
                + "Hours:[{DayStart:1,DayEnd:5,Open:'08:00:00',Close:'18:00:00'}],Capabilities:[{Price:0.5,Name:'Color',DisplayName:'Colour'}],"
                + "Pricing:[{Price:0.1,Name:'Page',DisplayName:'Per page'}],SubResourceUris:{EULA:'Sites/Eula/p1'}}"));
        server.addPrintSite(json("{ID:'p2',SiteName:'Far Print',ProviderId:'prov',Latitude:40.7,Longitude:-74.0,Hours:[],Capabilities:[],Pricing:[]}"));
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
    }

    private static String names(List<PrintProvider> list) {
        StringBuilder b = new StringBuilder();
        for (PrintProvider p : list) b.append(p.getName()).append(p.getEnabled() ? "*" : "").append(' ');
        return b.toString().trim();
    }

    @Test
    public void sitesInRangeByNameFavouritesAndDetails() throws Exception {
        Calls c = new Calls();
        new GetSitesInRangeTask(sites, here, 10, DistanceUnit.KILOMETERS, c.as(ProviderListCallback.class)).execute();
        List<PrintProvider> near = c.await("onProvidersReceived");
        assertEquals("Copy Corner", names(near));
        assertEquals(51.52, near.get(0).getLatitude(), 1e-9);
        new GetSitesByNameTask(sites, here, "far", c.as(ProviderListCallback.class)).execute();
        assertEquals("Far Print", names(c.await("onProvidersReceived")));
        new AddSiteToFavoritesTask(sites, "p2", c.as(RequestCallback.class)).execute();
        c.await("onTaskFinish");
        new GetFavoritesTask(sites, c.as(ProviderListCallback.class)).execute();
        assertEquals("Far Print*", names(c.await("onProvidersReceived")));
        new RemoveSiteFromFavoritesTask(sites, "p2", c.as(RequestCallback.class)).execute();
        c.await("onTaskFinish");
        new GetFavoritesTask(sites, c.as(ProviderListCallback.class)).execute();
        assertEquals("", names(c.await("onProvidersReceived")));

        new GetSiteByIdTask(sites, "p1", "false", c.as(ProviderDetailsCallback.class)).execute();
        ProviderProfile details = c.await("onProviderDetailsReceived");
        assertEquals("Colour 0.1", details.getServices().get(0).getLabel() + " " + details.getCharges().get(0).getAmount());
        new EulaAckTask(sites, details.getNotes(), c.as(RequestCallback.class)).execute();
        c.await("onTaskFinish");
        assertEquals("Sites/Eula/p1", server.getAcknowledged().get(0));
    }

    @Test
    public void submittedJobShowsInHistoryAndItsStatusCompletes() throws Exception {
        PrintJobRequest request = new PrintJobRequest();
        List<DocumentInfo> options = new ArrayList<>();
        options.add(new DocumentInfo("Color", "true"));
        request.putDocument(null, "report.pdf", "p1", options, true);
        Calls c = new Calls();
        new SubmitJobTask(sites, request, c.as(LoginCallback.class)).execute("report.pdf", "doc9");
        c.await("onLoginSubmitted");
        new GetJobHistoryTask(sites, c.as(ReceiptListCallback.class)).execute();
        Receipt receipt = c.<List<Receipt>>await("onReceiptsReceived").get(0);
        assertEquals("doc9 report.pdf", receipt.getCode() + " " + receipt.getType());
        new GetJobByIdTask(sites, receipt.getId(), c.as(GetJobByIdListener.class)).execute();
        c.await("onJobReceived");

        RestClient client = new RestClient(sites);
        URI status = new URI("Job/Status?id=" + receipt.getId());
        DownloadRequest.ParsedResult first = new DownloadRequest.ParsedResult(RestClient.parsePrintOptions(JsonHttpHelper.wrapResponse(client.getJob(status)).getBody()));
        DownloadRequest.ParsedResult second = new DownloadRequest.ParsedResult(RestClient.parsePrintOptions(JsonHttpHelper.wrapResponse(client.getJob(status)).getBody()));
        assertEquals("50.0 false 100.0 true", first.progress + " " + first.finished + " " + second.progress + " " + second.finished);
        assertTrue(second.remoteId.equals("doc9"));
    }
}
