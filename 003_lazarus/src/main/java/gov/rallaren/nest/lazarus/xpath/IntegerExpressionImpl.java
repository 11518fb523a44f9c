package gov.rallaren.nest.lazarus.xpath;

import gov.rallaren.nest.lazarus.IntegerExpression;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.Token;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * An {@link IntegerExpression} written in XPath whose variables are the values of the token's
 * process instance.
 *
 */
public class IntegerExpressionImpl
    extends XPathExpressionSupport
    implements IntegerExpression {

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
    public IntegerExpressionImpl(final String expression,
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
    public int evaluate(final Token token) {
        return ((Double) evaluate(token,
                                  XPathConstants.NUMBER)).intValue();
    }

}
