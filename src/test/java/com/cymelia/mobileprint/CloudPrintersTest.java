/*
 * Seeds two devices at two sites and checks the printer lookups. The favourites list starts empty,
 * holds Annex after AddFavoriteTask and is empty again after RemoveFavoriteTask. Site and id
 * lookups return only the matching device.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudPrintersTest extends CloudTestBase {

    private void seed() throws Exception {
        server.addDevice(json("{Id:'d1',Name:'Lobby',Site:{Id:'s1',Name:'HQ'}}"), null);
        server.addDevice(json("{Id:'d2',Name:'Annex',Site:{Id:'s2',Name:'Depot'}}"), null);
    }

    /**
     * Joins the names with single spaces, putting '*' after each printer whose isBookletPrint is
     * set; an empty list gives "".
     */
    private static String names(List<PrintJob2> printers) {
        StringBuilder b = new StringBuilder();
        for (PrintJob2 p : printers) b.append(p.getDocumentName()).append(p.isBookletPrint() ? "*" : "").append(' ');
        return b.toString().trim();
    }

    @Test
    public void favouritesChangeAndPrintersAreFoundBySiteAndId() throws Exception {
        seed();
        Calls c = new Calls();
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        assertEquals("", names(c.await("onPrintersFound")));
        new AddFavoriteTask(cloud, "d2", c.as(FinishedListener.class)).execute();
        c.await("onFinished");
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        // The favourite comes back with the flag that names() shows as '*'.
        assertEquals("Annex*", names(c.await("onPrintersFound")));
        new RemoveFavoriteTask(cloud, "d2", c.as(FinishedListener.class)).execute();
        c.await("onFinished");
        new GetFavoritePrintersTask(cloud, c.as(PrintersListener.class)).execute();
        assertEquals("", names(c.await("onPrintersFound")));

        new GetPrintersAtSiteTask(cloud, "s2", c.as(PrintersListener.class)).execute();
        // Site s2 holds only d2, and the entry from a site lookup carries no '*'.
        assertEquals("Annex", names(c.await("onPrintersFound")));
        new GetPrinterByIdTask(cloud, "d2", c.as(UnlockListener.class)).execute();
        assertEquals("Annex", c.<PrintJob2>await("onPrinterUnlocked").getDocumentName());
    }
}
