/*
 * Checks that MediaWrappers.setRetrieverDataSource gives a MediaMetadataRetriever a localhost URL
 * instead of the file path, and that this URL serves the file over HTTP. A Range request gets 206
 * with a matching Content-Range and exactly those bytes. A plain request on the same URL gets 200
 * with the whole file.
 */
package com.valmelix.transformer.wrapper.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Wrapper job 9: the media bridge serves a file over its loopback server, ranges included. */
@RunWith(RobolectricTestRunner.class)
public class MediaBridgeTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void retrieverGetsALoopbackUrlThatAnswersRanges() throws Exception {
    // Each byte holds its index wrapped by the byte cast; for example, content[300] is 44, so a
    // range read from the wrong offset shows up as different bytes.
    byte[] content = new byte[10000];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) i;
    }
    File file = folder.newFile("clip.mp4");
    Files.write(file.toPath(), content);

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    MediaWrappers.setRetrieverDataSource(retriever, file.getPath());
    // Robolectric's retriever shadow keeps the given source in a private field holding an object,
    // and that object's own dataSource field is the string the wrapper passed, which must parse as
    // a URL.
    Object dataSource = ReflectionHelpers.getField(shadowOf(retriever), "dataSource");
    URL url = new URL((String) ReflectionHelpers.getField(dataSource, "dataSource"));
    assertEquals("localhost", url.getHost());

    HttpURLConnection partial = (HttpURLConnection) url.openConnection();
    // A range end is inclusive, so bytes=100-4199 asks for 4100 bytes. That is why the copy below
    // runs to index 4200 and the reply header ends with the total size, /10000.
    partial.setRequestProperty("Range", "bytes=100-4199");
    assertEquals(206, partial.getResponseCode());
    assertEquals("bytes 100-4199/10000", partial.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(content, 100, 4200), readAll(partial.getInputStream()));

    // A fresh connection with no Range header must get status 200 and all 10000 bytes, so one URL
    // has to serve both kinds of request.
    HttpURLConnection full = (HttpURLConnection) url.openConnection();
    assertEquals(200, full.getResponseCode());
    assertArrayEquals(content, readAll(full.getInputStream()));

    MediaWrappers.releaseRetriever(retriever);
  }

  private static byte[] readAll(InputStream in) throws Exception {
    // The try-with-resources closes the connection's stream once it has been read to the end.
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }
}
