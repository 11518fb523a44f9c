package gov.rallaren.nest.lazarus.xml;

import gov.rallaren.nest.lazarus.Registrar;

/**
 * This interface lists the method used by {@link ParseXml} to obtain the {@link Registrar} of
 * each process it parses.
 * 
 */
public interface RegistrarFactory {

    /**
     * Creates the {@link Registrar} for a process.
     * 
     * @param identity the label of the process being parsed.
     * 
     * @return the {@link Registrar} for the process.
     * 
     * @throws ClassNotFoundException if a recovered value can not be restored.
     */
    public Registrar createRegistrar(String identity) throws ClassNotFoundException;

}
