package gov.rallaren.nest.lazarus.xpath;

import gov.rallaren.nest.lazarus.ConditionExpression;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.Token;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * A {@link ConditionExpression} written in XPath, such as {@code $count > 3}, whose variables are
 * the values of the token's process instance.
 *
 */
public class ConditionExpressionImpl
    extends XPathExpressionSupport
    implements ConditionExpression {

    /**
     * Compiles the expression.
     * 
     * @param expression
     *            the XPath expression.
     * @param factory
     *            the {@link XPathFactory} that compiles it.
     * @param context
     *            the {@link NamespaceContext} of its prefixes.
     * @param functionResolver
     *            the resolver of its functions, can be {@code null}.
     * @param registrar
     *            the {@link Registrar} giving the process instance of a token.
     */
    public ConditionExpressionImpl(final String expression,
                                   final XPathFactory factory,
                                   final NamespaceContext context,
                                   final XPathFunctionResolver functionResolver,
                                   final Registrar registrar) {
        super(expression,
              factory,
              context,
              functionResolver,
              registrar);
    }

    @Override
    public boolean evaluate(final Token token) {
        return (Boolean) evaluate(token,
                                  XPathConstants.BOOLEAN);
    }

}
