package gov.rallaren.nest.lazarus;

/**
 * This <CODE>IntegerExpression</CODE> interface defines the evaluation of a string in some
 * language that results in an int value.
 *
 */
public interface IntegerExpression {

    /**
     * @return int the expression's evaluated value
     */
    int evaluate(Token token);
}
