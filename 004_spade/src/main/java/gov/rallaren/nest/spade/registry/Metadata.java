package gov.rallaren.nest.spade.registry;

/**
 * This defines the interface to an instance of a Metadata record.
 * 
 */
public interface Metadata {

}
