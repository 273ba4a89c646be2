/*
 * Writes bitmaps through BitmapWriteTask into a temporary folder and checks which format it picks:
 * a bitmap taller than the page bounds comes out as a multi-page PDF, and one within them as a
 * PNG. The write helper runs the task and blocks on its result. It then drains the main looper so
 * the listener has fired before the written path is read.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.valmelix.transformer.wrapper.PathWrapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureToFileTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  private PathWrapper write(Bitmap capture, Integer... bounds) throws Exception {
    // One-element array so the anonymous listener can hand the written path back to the enclosing
    // method.
    final PathWrapper[] written = new PathWrapper[1];
    BitmapWriteTask task = new BitmapWriteTask(capture, new PathWrapper(dir.getRoot(), "capture.png"),
        new BitmapWriteTask.WriteListener() {
          public void onWriteStart() {}
          public void onFileWritten(PathWrapper f) { written[0] = f; }
        });
    // get() blocks until the background part ends, but the listener callback may still be queued
    // on the main looper, hence the idle that follows.
    task.execute((Object[]) bounds).get();
    shadowOf(Looper.getMainLooper()).idle();
    return written[0];
  }

  /** Data job 18: a capture taller than a page becomes a PDF of page-high slices at page width. */
  @Test
  public void tallCaptureIsSplitIntoPdfPages() throws Exception {
    // Trace: the 100×250 capture drawn at page width 50 is 125 high, so it splits into a full
    // 50×100 page and a 25-high remainder, giving /Count 2 and both MediaBox entries.
    PathWrapper pdf = write(Bitmap.createBitmap(100, 250, Bitmap.Config.ARGB_8888), 50, 100);
    assertEquals("capture.pdf", pdf.getName());
    // ISO-8859-1 maps each byte to one char, so binary stream data cannot disturb the search for
    // PDF keywords.
    String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text.startsWith("%PDF-1.4"));
    assertTrue(text.contains("/Count 2 "));
    assertTrue(text.contains("/MediaBox [0 0 50 100]") && text.contains("/MediaBox [0 0 50 25]"));
  }

  /** A capture within the page bounds is written as a PNG. */
  @Test
  public void smallCaptureIsWrittenAsPng() throws Exception {
    // No bounds are passed here, and the requested .png name is kept.
    PathWrapper png = write(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
    assertEquals("capture.png", png.getName());
    assertTrue(png.length() > 0);
  }
}
