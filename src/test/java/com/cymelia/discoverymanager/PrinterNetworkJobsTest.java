package com.cymelia.discoverymanager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the network jobs (PrinterJobs) in a new JVM inside a network namespace that holds only
 * loopback and the printer stand-ins (src/test/sh/printer-netns.sh): the code multicasts on a
 * named interface and sweeps subnets, so nothing it sends may leave the machine.
 */
public class PrinterNetworkJobsTest {

  @Test
  public void networkJobsRunAgainstTheStandIns() throws Exception {
    File log = File.createTempFile("printer-jobs", ".log");
    Process child = new ProcessBuilder("bash", "src/test/sh/printer-netns.sh",
        System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        "-Drobolectric.usePreinstrumentedJars=false", "-Djava.net.preferIPv4Stack=true",
        "--add-opens=java.base/java.io=ALL-UNNAMED", // Robolectric closes a provider's file descriptor by reflection
        "org.junit.runner.JUnitCore", PrinterJobs.class.getName(),
        com.cymelia.mobileprint.LocalPrintJobs.class.getName())
        .redirectErrorStream(true).redirectOutput(log).start();
    int exit = child.waitFor();
    String out = new String(Files.readAllBytes(log.toPath()));
    log.delete();
    System.out.println(out);
    assertEquals(out, 0, exit);
  }
}
