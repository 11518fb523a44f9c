/*
 * Round-trips Item arrays and NonJAXBObject values through JAXB text, checking that each value
 * comes back equal and of its own class.
 */
package gov.rallaren.nest.common.xml.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.junit.Test;

public class ItemTest {

	@XmlRootElement
	public static class Items {

		@XmlElement(name = "item")
		Item[] items;
	}

	/**
	 * The context comes from the object's class alone, so any nested classes must be reachable
	 * from its annotations.
	 */
	private static <T> T roundTrip(final T object) throws Exception {
		final JAXBContext context = JAXBContext.newInstance(object.getClass());
		final StringWriter writer = new StringWriter();
		context.createMarshaller().marshal(object, writer);
		@SuppressWarnings("unchecked")
		final T result = (T) context.createUnmarshaller().unmarshal(new StringReader(writer.toString()));
		return result;
	}

	@Test
	public void itemsAndNonJAXBObjectsCarryTheirValues() throws Exception {
		final Date date = new Date(1234567L);
		final Items items = new Items();
		// A text with markup, an Integer, a Date and null cover the cases of ValueAsString: plain
		// text, a millisecond count, and no class at all.
		items.items = new Item[] { new Item("s", "a <text>"), new Item("i", 42), new Item("d", date),
				new Item("n", null) };
		final Item[] read = roundTrip(items).items;
		assertEquals("s", read[0].getName());
		assertEquals("a <text>", read[0].getValue());
		assertEquals(42, read[1].getValue());
		assertEquals(date, read[2].getValue());
		assertNull(read[3].getValue());
		assertEquals(date, roundTrip(new NonJAXBObject(date)).getValue());
		assertEquals(Integer.valueOf(7), roundTrip(new NonJAXBObject(7)).getValue());
	}

	@Test
	public void aValueOfAnyOtherClassIsCarriedAsItsXml() throws Exception {
		final Items inner = new Items();
		inner.items = new Item[] { new Item("x", 1L) };
		// Items is outside ValueAdapter's non-JAXB set, so it is written as its own XML, and the
		// Long inside it survives a second level.
		final Items read = (Items) roundTrip(new NonJAXBObject(inner)).getValue();
		assertEquals(1L, read.items[0].getValue());
	}
}
