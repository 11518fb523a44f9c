package gov.rallaren.nest.common.xml.item;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * This class converts a <code>Value</code> to and from the
 * <code>ValueAsString</code> that JAXB writes in its place.
 */
public class ValueAdapter extends XmlAdapter<ValueAsString, Value> {

	/**
	 * The classes that JAXB can not marshal as a root element, so are carried
	 * as their text.
	 */
	private static final Set<Class<?>> NON_JAXB_CLASSES = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.asList(String.class,
			Integer.class, Long.class, Short.class, Byte.class, Double.class, Float.class, Boolean.class, Character.class,
			BigInteger.class, BigDecimal.class, Date.class)));

	/**
	 * Gets the classes that JAXB can not marshal as a root element.
	 * 
	 * @return the classes that JAXB can not marshal as a root element.
	 */
	public static Set<Class<?>> getNonJAXBClasses() {
		return NON_JAXB_CLASSES;
	}

	@Override
	public ValueAsString marshal(final Value value) {
		return (null == value) ? null : new ValueAsString(value.getObject());
	}

	@Override
	public Value unmarshal(final ValueAsString value) {
		return (null == value) ? null : new Value(value.getObject());
	}
}
