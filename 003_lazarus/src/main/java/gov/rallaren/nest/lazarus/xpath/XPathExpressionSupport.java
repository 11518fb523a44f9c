package gov.rallaren.nest.lazarus.xpath;

import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.Token;

import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathVariableResolver;

/**
 * Compiles an XPath expression once and evaluates it for a {@link Token}, with the values of the
 * token's process instance as the XPath variables.
 *
 */
abstract class XPathExpressionSupport
    implements XPathVariableResolver {

    /**
     * The text of the expression, kept for the messages of failures.
     */
    private final String expression;

    /**
     * The compiled expression. It is not thread safe, so evaluations are serialised.
     */
    private final XPathExpression compiled;

    /**
     * Gives the process instance of each {@link Token}.
     */
    private final Registrar registrar;

    /**
     * The values of the process instance being evaluated, keyed by name.
     */
    private Map<String, Object> values;

    /**
     * Whether the evaluation under way named a value that its process instance does not have.
     */
    private boolean unset;

    XPathExpressionSupport(final String expression,
                           final XPathFactory factory,
                           final NamespaceContext context,
                           final XPathFunctionResolver functionResolver,
                           final Registrar registrar) {
        this.expression = expression;
        this.registrar = registrar;
        final XPath xpath = factory.newXPath();
        xpath.setNamespaceContext(context);
        if (null != functionResolver) {
            xpath.setXPathFunctionResolver(functionResolver);
        }
        xpath.setXPathVariableResolver(this);
        try {
            compiled = xpath.compile(expression);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath expression \"" + expression + "\"",
                                               e);
        }
    }

    /**
     * Evaluates the expression with the values of the token's process instance.
     * 
     * @param token
     *            the {@link Token} whose values are the variables.
     * @param returnType
     *            the XPath type of the result.
     * 
     * @return the result of the evaluation.
     */
    Object evaluate(final Token token,
                    final QName returnType) {
        final Map<String, Object> instanceValues = registrar.getProcessInstance(token)
                                                            .getValues();
        synchronized (this) {
            values = instanceValues;
            unset = false;
            try {
                return compiled.evaluate((Object) null,
                                         returnType);
            } catch (XPathExpressionException e) {
                // A condition on a value that the process instance does not have does not hold.
                if (unset && XPathConstants.BOOLEAN == returnType) {
                    return Boolean.FALSE;
                }
                throw new IllegalStateException("Can not evaluate XPath expression \"" + expression + "\"",
                                                e);
            } finally {
                values = null;
            }
        }
    }

    @Override
    public Object resolveVariable(QName variableName) {
        final Object value = values.get(variableName.getLocalPart());
        unset |= null == value;
        return value;
    }

}
