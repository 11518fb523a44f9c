package gov.rallaren.nest.common.watching;

import javax.xml.bind.JAXBException;

/**
 * This class represents exceptions that occur while a <code>Digest</code> is
 * written or read, wrapping the JAXB or I/O cause.
 */
public class DigestException extends Exception {

	/**
	 * The version identifier are requires for all {@link Serializable} classes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception for the given cause.
	 * 
	 * @param cause
	 *            the JAXB exception, which may itself wrap an I/O one.
	 */
	public DigestException(final JAXBException cause) {
		super(cause);
	}
}
