/*
 * Checks the XML and JSON forms of the REST representations. roundTrip marshals an object with a
 * context built from its own class, unmarshals it and marshals again, requiring identical text.
 * The tests then look for fragments that fix element names, attributes and order. A second test
 * checks the JSON a Flow writes for its slices, including a flow with none.
 */
package gov.rallaren.nest.spade.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.rallaren.nest.common.rs.NamedResource;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class RepresentationTest {

    /**
     * Returns the first marshaled form so callers can search it once the round trip has passed.
     * Any field that is written but not read back, or is read differently, makes the two strings
     * differ.
     */
    private static String roundTrip(Object value) throws Exception {
        JAXBContext context = JAXBContext.newInstance(value.getClass());
        StringWriter writer = new StringWriter();
        context.createMarshaller().marshal(value,
                                           writer);
        String xml = writer.toString();
        Object again = context.createUnmarshaller().unmarshal(new StringReader(xml));
        writer = new StringWriter();
        context.createMarshaller().marshal(again,
                                           writer);
        assertEquals(xml,
                     writer.toString());
        return xml;
    }

    @Test
    public void representationsMarshalAndUnmarshalBackEqual() throws Exception {
        URI uri = URI.create("http://h/app");
        NamedResource resource = new NamedResource("r",
                                                   "a resource",
                                                   uri.resolve("r"));
        // One resource r under the base URI is reused in three lists, including the stamper and
        // action groups. Count and Load each appear once as a total and once in a list.
        Application application = new Application(uri,
                                                  "spade",
                                                  new Counts(uri,
                                                             new Count("total",
                                                                       3,
                                                                       2,
                                                                       1),
                                                             Arrays.asList(new Count("fetch",
                                                                                     3,
                                                                                     2,
                                                                                     1))),
                                                  new Loads(uri,
                                                            new Load("total",
                                                                     2.5f,
                                                                     10,
                                                                     false),
                                                            Arrays.asList(new Load("fetch",
                                                                                   2.5f,
                                                                                   10,
                                                                                   true))),
                                                  uri.resolve("placement"),
                                                  Arrays.asList(resource),
                                                  uri.resolve("stamps"),
                                                  new StamperGroup("stampers",
                                                                   "the stampers",
                                                                   Arrays.asList(resource)),
                                                  Arrays.asList(new ActionGroup("actions",
                                                                                "the actions",
                                                                                Arrays.asList(resource))),
                                                  "spec",
                                                  "impl");
        String xml = roundTrip(application);
        // The Load value 2.5 is expected as element text, with its maximum 10 as an attribute.
        assertTrue(xml,
                   xml.contains("<value max=\"10\">2.5</value>"));
        // A total of 6 is expected on the totals element for a Count built from 3, 2 and 1.
        assertTrue(xml,
                   xml.contains("<totals total=\"6\">"));
        // The stamper group writes its name and description before its members, each under
        // time_stamper as StamperGroup names them.
        assertTrue(xml,
                   xml.contains("<time_stampers><name>stampers</name><description>the stampers</description><time_stamper>"));
        // Each bundle name becomes its own bundle element, in list order.
        assertTrue(roundTrip(new Bundles(uri,
                                         Arrays.asList("b1",
                                                       "b2"))).contains("<bundle>b1</bundle><bundle>b2</bundle>"));
        // A Slice is written with whenTaken first, as its propOrder sets, inside slice elements
        // wrapped by slices.
        assertTrue(roundTrip(new Flow(uri,
                                      "subject",
                                      Arrays.asList(new Slice(new Date(1000L),
                                                              5L,
                                                              1)))).contains("<slices><slice><whenTaken>"));
    }

    /**
     * Slices are given oldest first (1000 then 2000), but the JSON lists them newest first. Each
     * entry pairs the time in milliseconds with the bytes or the count, so the 2000 slice gives
     * [2000,7] and [2000,2].
     */
    @Test
    public void flowGivesItsSlicesNewestFirstAsJSON() {
        Flow flow = new Flow(URI.create("http://h/flow"),
                             "subject",
                             Arrays.asList(new Slice(new Date(1000L),
                                                     5L,
                                                     1),
                                           new Slice(new Date(2000L),
                                                     7L,
                                                     2)));
        String json = flow.toJSON();
        assertTrue(json,
                   json.contains("\"bytes\" : [\n[2000,7],\n[1000,5]\n],\n\"count\" : [\n[2000,2],\n[1000,1]\n]\n}"));
        // A flow with no slices and a null URI and subject still writes both arrays, empty.
        assertTrue(new Flow(null,
                            null,
                            Collections.<Slice> emptyList()).toJSON()
                                                           .contains("\"bytes\" : [\n],\n\"count\" : [\n]\n"));
    }
}
