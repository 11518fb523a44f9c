package gov.rallaren.nest.tally;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This abstract class both acts as a factory for creating tally monitors and
 * provides static constants for identifying which type of monitor to return
 * when calling {@link #newScalarMonitor(Class)} or
 * {@link #newVectorMonitor(Class, int)}
 * 
 */
public abstract class MonitorFactory {

    /**
     * Identifier for returning a scalar flow from
     * {@link #newScalarMonitor(Class)}
     */
    public static final Class<ScalarFlow> SCALAR_FLOW = ScalarFlow.class;

    /**
     * Identifier for returning a scalar load from
     * {@link #newScalarMonitor(Class)}
     */
    public static final Class<ScalarLoad> SCALAR_LOAD = ScalarLoad.class;

    /**
     * Identifier for returning a scalar rate from
     * {@link #newScalarMonitor(Class)}
     */
    public static final Class<ScalarRate> SCALAR_RATE = ScalarRate.class;

    /**
     * Identifier for returning a scalar sum from {@link #newScalarMonitor(Class)}
     */
    public static final Class<ScalarSum> SCALAR_SUM = ScalarSum.class;

    /**
     * Identifier for returning a vector flow from
     * {@link #newVectorMonitor(Class, int)}
     */
    public static final Class<VectorFlow> VECTOR_FLOW = VectorFlow.class;

    /**
     * Identifier for returning a vector rate from
     * {@link #newVectorMonitor(Class, int)}
     */
    public static final Class<VectorRate> VECTOR_RATE = VectorRate.class;

    /**
     * Identifier for returning a vector sum from {@link #newVectorMonitor(Class, int)}
     */
    public static final Class<VectorSum> VECTOR_SUM = VectorSum.class;

    /**
     * The method of discovering the factory
     */
    final private static ServiceLoader<MonitorFactory> factoryLoader = ServiceLoader.load(MonitorFactory.class,
                                                                                         MonitorFactory.class.getClassLoader());

    /**
     * Returns an instance of the class implementing
     * {@link gov.rallaren.nest.tally.ScalarFlow}
     * 
     * @param family
     *            the family of creation used by this
     * @return the instance of the class implementing
     *         {@link gov.rallaren.nest.tally.ScalarFlow}
     * @throws ClassNotFoundException
     *             if the underlying monitors can not be created
     * @see #newScalarMonitor(Class, String)
     */
    protected final ScalarFlow createScalarFlow(String family) throws ClassNotFoundException {

        // The sum is built before the rate; if the rate request below throws, this sum is simply
        // dropped.
        final ScalarSum sum = newScalarMonitor(SCALAR_SUM,
                                               family);
        // Both parts are requested with the same family, so the flow's components belong together.
        final ScalarRate rate = newScalarMonitor(SCALAR_RATE,
                                                 family);
        // The flow wraps the two monitors just created rather than creating its own.
        return new DefaultScalarFlow(sum,
                                     rate);
    }

    /**
     * Returns an instance of the class implementing
     * {@link gov.rallaren.nest.tally.VectorFlow}
     * 
     * @param dimension
     *            the dimension of the vector
     * @param family
     *            the family of creation used by this
     * @return the instance of the class implementing
     *         {@link gov.rallaren.nest.tally.VectorFlow}
     * @throws ClassNotFoundException
     *             if the underlying monitors can not be created
     * @see #newVectorMonitor(Class, int, String)
     */
    protected final VectorFlow createVectorFlow(int dimension,
                                                String family) throws ClassNotFoundException {

        // Both vector parts receive the same dimension and family, so their arrays line up element
        // for element.
        final VectorSum sum = newVectorMonitor(VECTOR_SUM,
                                               dimension,
                                               family);
        // If this request throws, the vector sum created above is discarded.
        final VectorRate rate = newVectorMonitor(VECTOR_RATE,
                                                 dimension,
                                                 family);
        // The flow wraps the two vector monitors just created.
        return new DefaultVectorFlow(sum,
                                     rate);
    }

    /**
     * Returns an instance of the class implementing
     * {@link gov.rallaren.nest.tally.VectorRate}
     * 
     * @param dimension
     *            the dimension of the vector
     * @param family
     *            the family of creation used by this
     * @return the instance of the class implementing
     *         {@link gov.rallaren.nest.tally.VectorRate}
     * @throws ClassNotFoundException
     *             if the underlying monitors can not be created
     * @see #newScalarMonitor(Class)
     */
    protected final VectorRate createVectorRate(int dimension,
                                                String family) throws ClassNotFoundException {

        // family is not used here
        final ScalarRate[] scalars = new ScalarRate[dimension];
        // A negative dimension fails at the array allocation above, so this loop only runs with
        // dimension of zero or more and the != test always ends. A zero dimension yields an empty
        // array and no scalar monitors.
        for (int i = 0; dimension != i; i++) {
            // Each element comes from the one-argument overload, so it is requested with a null
            // family whatever family was passed in.
            scalars[i] = newScalarMonitor(SCALAR_RATE);
        }
        return new DefaultVectorRate(scalars);
    }

    /**
     * Returns an instance of the class implementing
     * {@link gov.rallaren.nest.tally.VectorSum}
     * 
     * @param dimension
     *            the dimension of the vector
     * @param family
     *            the family of creation used by this
     * @return the instance of the class implementing
     *         {@link gov.rallaren.nest.tally.VectorSum}
     * @throws ClassNotFoundException
     *             if the underlying monitors can not be created
     * @see #newScalarMonitor(Class)
     */
    protected final VectorSum createVectorSum(int dimension,
                                              String family) throws ClassNotFoundException {

        // family is not used here
        final ScalarSum[] scalars = new ScalarSum[dimension];
        // As in createVectorRate, a negative dimension has already failed at the allocation, and
        // zero gives an empty vector.
        for (int i = 0; dimension != i; i++) {
            // Elements are requested with a null family through the one-argument overload.
            scalars[i] = newScalarMonitor(SCALAR_SUM);
        }
        return new DefaultVectorSum(scalars);
    }

    /**
     * Creates an instance of a class which implements the {@link Class}
     * argument. The value of the argument is to be either {@link #SCALAR_SUM},
     * {@link #SCALAR_RATE}, {@link #SCALAR_FLOW}, or {@link #SCALAR_LOAD}.
     * 
     * @param <T>
     *            the class of the instance
     * @param clazz
     *            the identification of the instance to be returned
     * @return the instance of a class which implements the {@link Class}
     *         argument
     * @throws ClassNotFoundException
     *             if the argument is not understood
     * @see #newScalarMonitor(Class, String)
     */
    @SuppressWarnings("unused")
    public <T> T newScalarMonitor(Class<T> clazz) throws ClassNotFoundException {
        // A null family stands for no family here, so every implementation of the two-argument
        // form must accept null.
        return newScalarMonitor(clazz,
                                null);
    }

    /**
     * Creates an instance of a class which implements the {@link Class}
     * argument. The value of the argument is to be either {@link #SCALAR_SUM},
     * {@link #SCALAR_RATE}, {@link #SCALAR_FLOW}, or {@link #SCALAR_LOAD}.
     * 
     * @param <T>
     *            the class of the instance
     * @param clazz
     *            the identification of the instance to be returned
     * @param family
     *            the family the created object should belong to
     * @return the instance of a class which implements the {@link Class}
     *         argument
     * @throws ClassNotFoundException
     *             if the arguments are not understood
     */
    public abstract <T> T newScalarMonitor(Class<T> clazz,
                                           String family) throws ClassNotFoundException;

    /**
     * Creates an instance of a class which implements the {@link Class}
     * argument. The value of the argument is to be either {@link #VECTOR_SUM},
     * {@link #VECTOR_RATE}, {@link #VECTOR_FLOW}.
     * 
     * @param <T>
     *            the class of the instance
     * @param clazz
     *            the identification of the instance to be returned
     * @param dimension
     *            the dimension of the vector
     * @return the instance of a class which implements the {@link Class}
     *         argument
     * @throws ClassNotFoundException
     *             if the arguments are not understood
     * @see #newVectorMonitor(Class, int, String)
     */
    @SuppressWarnings("unused")
    public <T> T newVectorMonitor(Class<T> clazz,
                                  int dimension) throws ClassNotFoundException {
        // A null family stands for no family here, so every implementation of the three-argument
        // form must accept null.
        return newVectorMonitor(clazz,
                                dimension,
                                null);
    }

    /**
     * Creates an instance of a class which implements the {@link Class}
     * argument. The value of the argument is to be either {@link #VECTOR_SUM},
     * {@link #VECTOR_RATE}, {@link #VECTOR_FLOW}.
     * 
     * @param <T>
     *            the class of the instance
     * @param clazz
     *            the identification of the instance to be returned
     * @param dimension
     *            the dimension of the vector
     * @param family
     *            the family the created object should belong to
     * @return the instance of a class which implements the {@link Class}
     *         argument
     * @throws ClassNotFoundException
     *             if the arguments are not understood
     */
    public abstract <T> T newVectorMonitor(Class<T> clazz,
                                           int dimension,
                                           String family) throws ClassNotFoundException;

    /**
     * Returns the first {@link MonitorFactory} discovered by the service
     * loader.
     * 
     * @return the first {@link MonitorFactory} discovered, or <code>null</code>
     *         if none is available
     */
    public static MonitorFactory getMonitorFactory() {
        // The loader is static and shared, and ServiceLoader caches the providers it has
        // instantiated, so later calls return the same factory instance rather than a new one.
        // ServiceLoader is not safe for concurrent use, so simultaneous first calls share that
        // unsynchronized state.
        final Iterator<MonitorFactory> iterator = factoryLoader.iterator();
        // Only the first provider is used; any others found on the class path are ignored.
        if (iterator.hasNext()) {
            // Instantiating the provider happens here and may throw ServiceConfigurationError if
            // it cannot be loaded or constructed.
            return iterator.next();
        }
        // With no registered provider, callers get null and must check for it before creating
        // monitors.
        return null;
    }
}
