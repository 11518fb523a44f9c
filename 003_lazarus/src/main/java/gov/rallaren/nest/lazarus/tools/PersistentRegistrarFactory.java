package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.xml.RegistrarFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This is a factory for creating and holding onto {@link Registrar}s.
 * 
 */
public class PersistentRegistrarFactory
                                       implements
                                         RegistrarFactory {

    /**
     * Passed unchanged to every registrar this factory creates.
     */
    private final boolean preserve;

    private final File directory;

    /**
     * Every registrar created is kept so that getRegistrars() can return all of them. The list is
     * not synchronized.
     */
    private List<PersistentRegistrar> registrars = new ArrayList<>();

    /**
     * Create an initialized {@link PersistentRegistrarFactory}.
     * 
     * @param preserve
     *            See {@link #preserve}.
     * @param directory
     *            See {@link #directory}.
     */
    public PersistentRegistrarFactory(final boolean preserve,
                                      final File directory) {
        this.directory = directory;
        this.preserve = preserve;
    }

    @Override
    public Registrar createRegistrar(String identity) throws ClassNotFoundException {
        // Each registrar is stored in a subdirectory named by its identity. Asking twice for the
        // same identity creates two registrars over the same directory.
        final PersistentRegistrar result = new PersistentRegistrar(preserve,
                                                                   identity,
                                                                   new File(directory,
                                                                            identity));
        registrars.add(result);
        return result;
    }

    /**
     * This method retrieves all of the {@link Registrar}s which this factory has created.
     * 
     * @return The {@link Collection} containing all of the {@link Registrar}s which have been created.
     */
    public Collection<PersistentRegistrar> getRegistrars() {
        // A read-only view backed by the list, so registrars created later also appear in it.
        return Collections.unmodifiableCollection(registrars);
    }

}
