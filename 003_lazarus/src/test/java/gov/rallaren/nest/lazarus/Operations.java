package gov.rallaren.nest.lazarus;

/**
 * The Java operations that the service tasks of the test documents call.
 */
public class Operations {

    public Integer twice(Integer n) {
        return n * 2;
    }
}
