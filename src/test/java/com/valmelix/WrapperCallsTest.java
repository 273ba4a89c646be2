/*
 * Checks that thin wrappers over platform calls give the platform's result: a print-job parcelable
 * round-trips through a Parcel, FileStorage writes an object and reads it back by name, and Logger
 * writes a log file only after it is initialised with a key.
 */
package com.valmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.cymelia.mobileprint.utils.FileStorage;
import com.cymelia.printingmanager.datatypes.XeroxPrintJobInfo;
import com.valmelix.logger.Logger;
import com.valmelix.util.IoUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Wrapper job 8: the platform-call wrappers give the platform's result. */
@RunWith(RobolectricTestRunner.class)
public class WrapperCallsTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void parcelWrittenThroughAppStorageReadsBack() {
    Parcel parcel = Parcel.obtain();
    // Writing with flags 0, rewinding, and reading through the Parcel constructor checks that the
    // field order in writeToParcel matches the order the constructor reads.
    new XeroxPrintJobInfo("42", "report.pdf", "ipp://10.0.0.5/", 7).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    XeroxPrintJobInfo back = new XeroxPrintJobInfo(parcel);
    assertEquals("42", back.m_JobId);
    assertEquals("report.pdf", back.m_JobName);
    assertEquals("ipp://10.0.0.5/", back.mPrinterAddress);
    assertEquals(7, back.mDeviceJobId);
  }

  @Test
  public void fileWrittenThroughFileCreatorReadsBackThroughFileOpener() {
    assertTrue(FileStorage.writeObject(context, "cached list", "devices"));
    assertEquals("cached list", FileStorage.readObject(context, "devices"));
    // A name that was never written reads back as null rather than throwing.
    assertEquals(null, FileStorage.readObject(context, "missing"));
  }

  @Test
  public void logFileIsWrittenOnlyAfterInitWithKey() throws Exception {
    // The folder is built by hand from the data directory, with the "app_" prefix that
    // Context.getDir adds to the folders it creates.
    File dir = new File(context.getApplicationInfo().dataDir, "app_aclogs._ac");
    Logger.init(false, context);
    Logger.d("Tag", "before the key");
    Logger.flushLogs();
    // The folder may not exist yet, and File.list returns null for a missing folder, so exists is
    // checked first.
    assertFalse(dir.exists() && dir.list().length > 0);

    Logger.init(true, context);
    Logger.e("Tag", "with the key");
    Logger.flushLogs();
    File[] logs = dir.listFiles();
    assertEquals(1, logs.length);
    assertEquals("E/Tag: with the key\n", new String(Files.readAllBytes(logs[0].toPath()), "UTF-8"));

    // a log last written over a week ago goes at the next start, today's stays
    File old = new File(dir, "old.log");
    old.createNewFile();
    // 8 × 24 × 3600 × 1000 is 691,200,000 ms, so the file's last change is dated eight days back,
    // past the one-week limit.
    old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
    IoUtils.deleteOldLogs(dir);
    assertFalse(old.exists());
    assertTrue(logs[0].exists());
    // Resets Logger to the keyless state, since its setting is static and would otherwise carry
    // over into later tests.
    Logger.init(false, context);
  }
}
