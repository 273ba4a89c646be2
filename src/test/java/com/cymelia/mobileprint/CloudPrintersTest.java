package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudPrintersTest extends CloudTestBase {

    private void seed() throws Exception {
        server.addDevice(json("{Id:'d1',Name:'Lobby',Site:{Id:'s1',Name:'HQ',GPSLatitude:51.5,GPSLongitude:-0.12},Status:{StatusType:2,StatusValue:'Out of paper'}}"), "4711");
        server.addDevice(json("{Id:'d2',Name:'Annex',Site:{Id:'s2',Name:'Depot',GPSLatitude:48.85,GPSLongitude:2.35}}"), null);
    }

    private static String names(List<PrintJob2> printers) {
        StringBuilder b = new StringBuilder();
        for (PrintJob2 p : printers) b.append(p.getDocumentName()).append(p.isBookletPrint() ? "*" : "").append(' ');
        return b.toString().trim();
    }

    @Test
    public void favouritesChangeAndSearchesFindPrinters() throws Exception {
        seed();
        Calls c = new Calls();
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        assertEquals("", names(c.await("onPrintersFound")));
        new AddFavoriteTask(cloud, "d2", c.as(FinishedListener.class)).execute();
        c.await("onFinished");
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        assertEquals("Annex*", names(c.await("onPrintersFound")));
        new RemoveFavoriteTask(cloud, "d2", c.as(FinishedListener.class)).execute();
        c.await("onFinished");
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        assertEquals("", names(c.await("onPrintersFound")));

        new SearchPrintersTask(cloud, "lobby", c.as(PrintersListener.class)).execute();
        assertEquals("Lobby", names(c.await("onPrintersFound")));
        Location here = new Location("test");
        here.setLatitude(51.51);
        here.setLongitude(-0.13);
        new GetPrintersInRangeTask(cloud, here, 10, DistanceUnit.KILOMETERS, c.as(PrintersListener.class)).execute();
        assertEquals("Lobby", names(c.await("onPrintersFound")));
        new GetPrintersAtSiteTask(cloud, "s2", c.as(PrintersListener.class)).execute();
        assertEquals("Annex", names(c.await("onPrintersFound")));
        new GetPrinterByIdTask(cloud, "d2", c.as(UnlockListener.class)).execute();
        assertEquals("Annex", c.<PrintJob2>await("onPrinterUnlocked").getDocumentName());
        new GetPrinterStatusTask(cloud, "d1", c.as(ErrorListener.class)).execute();
        assertEquals(2, (int) c.<Integer>await("onError"));
    }
}
