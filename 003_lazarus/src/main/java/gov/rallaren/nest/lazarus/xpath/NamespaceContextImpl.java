package gov.rallaren.nest.lazarus.xpath;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * This {@link NamespaceContext} wraps the one supplied by the application, which may be
 * {@code null}, and answers for the prefixes that it does not bind.
 *
 */
public class NamespaceContextImpl
    implements NamespaceContext {

    /**
     * The application's context, can be {@code null}.
     */
    private final NamespaceContext context;

    /**
     * Constructs an instance.
     * 
     * @param context
     *            the application's {@link NamespaceContext}, can be {@code null}.
     */
    public NamespaceContextImpl(final NamespaceContext context) {
        this.context = context;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        if (null == prefix) {
            throw new IllegalArgumentException("Prefix can not be null");
        }
        if (null != context) {
            final String result = context.getNamespaceURI(prefix);
            if (null != result) {
                return result;
            }
        }
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        if (null == context) {
            return null;
        }
        return context.getPrefix(namespaceURI);
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        if (null == context) {
            return Collections.emptyIterator();
        }
        return context.getPrefixes(namespaceURI);
    }

}
