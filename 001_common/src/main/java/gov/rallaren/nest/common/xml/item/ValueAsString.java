package gov.rallaren.nest.common.xml.item;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * This class holds any value as its class name and a text: the text of one of
 * the non-JAXB classes of <code>ValueAdapter</code>, or else the XML of the
 * object itself.
 */
@XmlRootElement(name = "value_as_string")
public class ValueAsString {

	/**
	 * The name of the class of the value, null for a null value.
	 */
	@XmlAttribute(name = "class")
	private String type;

	@XmlValue
	private String text;

	/**
	 * Creates ValueAsString using no arguments, for JAXB.
	 */
	protected ValueAsString() {
		super();
	}

	/**
	 * Creates ValueAsString for the input object.
	 * 
	 * @param object
	 *            the object to hold.
	 */
	public ValueAsString(final Object object) {
		super();
		if (null == object) {
			return;
		}
		final Class<?> clazz = object.getClass();
		type = clazz.getName();
		if (object instanceof Date) {
			text = Long.toString(((Date) object).getTime());
		} else if (ValueAdapter.getNonJAXBClasses().contains(clazz)) {
			text = object.toString();
		} else {
			text = toXml(clazz, object);
		}
	}

	/**
	 * Gets an object of the original class equal to the one held.
	 * 
	 * @return the object, or null when null was held.
	 */
	public Object getObject() {
		if (null == type) {
			return null;
		}
		try {
			final Class<?> clazz = Class.forName(type, true, Thread.currentThread().getContextClassLoader());
			if (Date.class.equals(clazz)) {
				return new Date(Long.parseLong(text));
			} else if (Character.class.equals(clazz)) {
				return text.charAt(0);
			} else if (ValueAdapter.getNonJAXBClasses().contains(clazz)) {
				return clazz.getConstructor(String.class).newInstance(text);
			}
			return JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(new StreamSource(new StringReader(text)), clazz)
					.getValue();
		} catch (final Exception e) {
			throw new IllegalStateException("value of " + type + " can not be read", e);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static String toXml(final Class<?> clazz,
								final Object object) {
		try {
			final Marshaller marshaller = JAXBContext.newInstance(clazz).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			final StringWriter writer = new StringWriter();
			marshaller.marshal(new JAXBElement(new QName("value"), clazz, object), writer);
			return writer.toString();
		} catch (final JAXBException e) {
			throw new IllegalArgumentException("value of " + clazz + " can not be written", e);
		}
	}
}
