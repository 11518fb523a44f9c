package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.xml.RegistrarFactory;

/**
 * This is an implementation of a RegistrarFactory that produces TransientRegistrars.
 *
 */
public class TransientRegistrarFactory
    implements RegistrarFactory {

    @Override
    public Registrar createRegistrar(String identity) {
        // identity is not used. Every registrar gets the same preserve flag, and no two registrars
        // share data.
        return new TransientRegistrar(preserve);
    }

    private final boolean preserve;

    /**
     * Constructs an instance.
     * 
     * @param preserve
     *            the preserve setting passed to each created TransientRegistrar
     */
    public TransientRegistrarFactory(boolean preserve) {
        this.preserve = preserve;
    }
}
