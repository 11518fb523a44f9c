package gov.rallaren.nest.tally;

/**
 * This class provides a monitor which is both a {@link VectorSum} and a
 * {@link VectorRate} of the same values.
 * 
 */
public interface VectorFlow extends VectorSum, VectorRate {
}
