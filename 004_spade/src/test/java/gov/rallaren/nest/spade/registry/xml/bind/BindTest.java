/*
 * Checks that the registration binding reads a registration in the spade namespace and writes it
 * back unchanged. A context built from ObjectFactory unmarshals the sample, and the test inspects
 * the bound values. It then marshals them, reads that output again, and requires a second marshal
 * to match the first exactly. A last read shows that an element outside the namespace is dropped
 * rather than bound.
 */
package gov.rallaren.nest.spade.registry.xml.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.junit.Test;

public class BindTest {

    /**
     * Every element carries the s prefix. technicalContact and dataCenter are empty, and localId
     * is the text 7, which binds to the number 7.
     */
    private static final String REGISTRATION = "<s:registration xmlns:s=\"http://nest.rallaren.gov/spade\" inUse=\"false\">"
                                               + "<s:dropBox><s:location><s:host>h</s:host><s:directory>/drop</s:directory></s:location>"
                                               + "<s:pattern><s:prefix>run</s:prefix><s:dataSuffix>.dat</s:dataSuffix><s:semaphoreSuffix>.sem</s:semaphoreSuffix></s:pattern></s:dropBox>"
                                               + "<s:archive>false</s:archive>"
                                               + "<s:outboundTransfers><s:name>o1</s:name><s:name>o2</s:name></s:outboundTransfers>"
                                               + "<s:category>c</s:category><s:subcategory>s</s:subcategory><s:parameters>p</s:parameters><s:description>d</s:description>"
                                               + "<s:technicalContact/><s:dataCenter/><s:sensorName>n</s:sensorName><s:localId>7</s:localId></s:registration>";

    @Test
    public void bindsANamespacedRegistrationBothWays() throws Exception {
        JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        Registration registration = (Registration) unmarshaller.unmarshal(new StringReader(REGISTRATION));
        assertEquals(Arrays.asList("o1",
                                   "o2"),
                     registration.getOutboundTransfers().getName());
        // Empty elements still bind to non-null objects and are written back as empty elements.
        assertNotNull(registration.getTechnicalContact());
        assertNotNull(registration.getDataCenter());
        assertEquals("/drop",
                     registration.getDropBox().getLocation().getDirectory());
        assertEquals(".sem",
                     registration.getDropBox().getPattern().getSemaphoreSuffix());
        assertFalse(registration.isArchive());
        assertFalse(registration.isInUse());
        assertEquals(7,
                     registration.getLocalId());

        String xml = marshal(context,
                             registration);
        assertTrue(xml,
                   xml.contains("technicalContact/>") && xml.contains("dataCenter/>"));
        // Reading the output and marshaling it again must give the same string, so the first write
        // loses nothing the binding reads.
        Registration again = (Registration) unmarshaller.unmarshal(new StringReader(xml));
        assertNotNull(again.getTechnicalContact());
        assertEquals(xml,
                     marshal(context,
                             again));

        // Children outside the namespace do not bind.
        Registration plain = (Registration) unmarshaller.unmarshal(new StringReader(REGISTRATION.replace("<s:o",
                                                                                                          "<o")
                                                                                                 .replace("</s:o",
                                                                                                          "</o")));
        // Only outboundTransfers loses its prefix, since its name children start with n, not o.
        // With no default namespace declared it binds to nothing and stays null.
        assertNull(plain.getOutboundTransfers());
    }

    /**
     * A fresh marshaller with default settings is used on each call, so outputs of separate calls
     * can be compared as strings.
     */
    private static String marshal(JAXBContext context,
                                  Object value) throws Exception {
        StringWriter writer = new StringWriter();
        context.createMarshaller().marshal(value,
                                           writer);
        return writer.toString();
    }
}
