/*
 * Creates the persistent multiple-instance objects, giving each one its own subdirectory, named by
 * the identity, under one root directory. The root is created when the factory is built. Each
 * PersistentMultipleInstance then recovers its token indices from that subdirectory and writes its
 * index files there.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.MultipleInstance;
import gov.rallaren.nest.lazarus.xml.MultipleInstanceFactory;

import java.io.File;

/**
 * The persistent implementation of the {@link MultipleInstanceFactory} interface.
 * 
 */
public class PersistentMultipleInstanceFactory
                                      implements MultipleInstanceFactory {

    private final File directory;

    /**
     * Creates a fully populates factory.
     * 
     * @param directory
     *            See {@link #directory}.
     */
    public PersistentMultipleInstanceFactory(final File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    @Override
    public MultipleInstance createMultipleInstance(final String identity,
                                                   final String loopDataRef,
                                                   final String inputDataItemId,
                                                   final String inputDataItemName) {
        // Two calls with the same identity use the same subdirectory, so the later instance
        // recovers whatever index files the earlier one has written.
        return new PersistentMultipleInstance(loopDataRef,
                                              inputDataItemId,
                                              inputDataItemName,
                                              new File(directory,
                                                       identity));
    }

}
