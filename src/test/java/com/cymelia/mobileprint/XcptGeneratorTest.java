/*
 * Checks that the ticket generator turns a flat list of key/value attributes into a PJL job header
 * carrying XML, with each attribute nested under the collection elements its key belongs to, and
 * that the header ends with a newline after the closing xpif tag.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XcptGeneratorTest {

  /**
   * Builds an attribute by setting its public fields directly; only the key and the value are
   * filled here, and the expected output depends on nothing else.
   */
  private static XcptAttribute attr(AttributeKey key, String value) {
    XcptAttribute a = new XcptAttribute();
    a.attributeType = key;
    a.value = value;
    return a;
  }

  /** Cloud job 10: the PJL/XPIF ticket header put before a port-9100 document. */
  @Test
  public void ticketHeaderNestsAttributesUnderTheirGroups() {
    List<XcptAttribute> attrs = new ArrayList<>();
    attrs.add(attr(AttributeKey.Copies, "2"));
    attrs.add(attr(AttributeKey.XDimension, "21000"));
    attrs.add(attr(AttributeKey.YDimension, "29700"));
    String out = new XcptGenerator(new StringWriter()).generate(attrs).toString();

    assertTrue(out, out.startsWith("\u001b%-12345X@PJL JOB\n@PJL XCPT <?xml"));
    // Removing every "\n@PJL XCPT " joiner folds the header's continuation lines back into one XML
    // string, so the containment check below holds wherever the generator breaks lines.
    String xml = out.replace("\n@PJL XCPT ", "");
    assertTrue(xml, xml.contains("<job-template-attributes><copies syntax=\"integer\">2</copies>"
        + "<client-default-attributes-col syntax=\"collection\"><media-col syntax=\"collection\">"
        + "<media-size syntax=\"collection\"><x-dimension syntax=\"integer\">21000</x-dimension>"
        + "<y-dimension syntax=\"integer\">29700</y-dimension></media-size></media-col>"
        + "</client-default-attributes-col></job-template-attributes></xpif>"));
    assertTrue(out, out.endsWith("</xpif>\n"));
  }
}
