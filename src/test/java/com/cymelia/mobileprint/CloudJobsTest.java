/*
 * Runs one print job end to end against the local cloud server. A PDF is uploaded and hands off to
 * a print task for device d1; the job part it creates is then looked up, downloaded, acknowledged,
 * deleted and shown to be gone. Each listener is a Calls proxy. await runs the main looper and
 * fails early on onTaskFailed, except in the last step, where that failure is the expected result.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valmelix.transformer.wrapper.PathWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest extends CloudTestBase {

    @Test
    public void uploadedJobIsPrintedAndItsPartDownloadedAndDeleted() throws Exception {
        server.addDevice(json("{Id:'d1',Name:'Lobby'}"), null);
        File file = File.createTempFile("report", ".pdf");
        Files.write(file.toPath(), "%PDF-1.4 test".getBytes(StandardCharsets.UTF_8));
        Calls c = new Calls();
        UploadFileTask upload = new UploadFileTask(cloud, new PathWrapper(file.getPath()), "report.pdf",
                c.as(ProgressListener.class), c.as(UploadProgressListener.class));
        // Only the upload is executed; the print task is attached to it, so a result on
        // onStringResult shows the upload went on to start the print.
        upload.setTask(new PrintJobTask(cloud, null, "d1", new PrintJobOptions(true, 1, false, 2, new ArrayList<PageRange2>(), null, null, null),
                c.as(StringListener.class)));
        upload.execute();
        PrintJob job = c.await("onJobUpdated");
        // The part id is taken from the title of the first item in the job the upload reports.
        String partId = job.getItems().get(0).getTitle();
        assertEquals("Job/prints/print3", c.await("onStringResult"));

        new RetrieveJobTask(cloud, partId, c.as(JobPartSessionListener.class)).execute();
        assertEquals("Lobby", c.<List<SiteInfo>>await("onJobPartSessionRetrieved").get(0).getName());
        new DownloadJobPartTask(cloud, partId, c.as(StreamListener.class)).execute();
        BufferedInputStream original = c.await("onStreamReceived");
        // The downloaded part must equal the uploaded file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), original.readAllBytes());
        new AcknowledgeTask(cloud, "Job/acknowledge/" + job.getId(), c.as(CompletionListener.class)).execute();
        c.await("onComplete");
        assertEquals("Job/acknowledge/" + job.getId(), server.getAcknowledged().get(0));

        new DeleteJobPartTask(cloud, job.getId(), partId, c.as(DoneListener.class)).execute();
        c.await("onDone");
        // After deletion the same download must end in onTaskFailed instead of onStreamReceived.
        new DownloadJobPartTask(cloud, partId, c.as(StreamListener.class)).execute();
        c.await("onTaskFailed");
    }
}
