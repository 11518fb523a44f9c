package gov.rallaren.nest.lazarus;

/**
 * This object is used to supply the flow implied by a graph of activities,
 * gateways and sequence flows.
 *
 */
public interface Token {

}
