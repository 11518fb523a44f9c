package gov.rallaren.nest.tally;

/**
 * This class provides a monitor which is both a {@link ScalarSum} and a
 * {@link ScalarRate} of the same values.
 * 
 */
public interface ScalarFlow extends ScalarSum, ScalarRate {
}
