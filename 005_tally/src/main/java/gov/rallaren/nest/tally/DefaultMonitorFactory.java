/*
 * Creates a monitor for a requested interface by comparing the Class against the constants
 * inherited from MonitorFactory. Sum, rate and load scalars are constructed directly. The scalar
 * flow and every vector monitor come from helpers that receive the family and, for vectors, the
 * dimension. Any class not listed raises ClassNotFoundException naming it.
 */
package gov.rallaren.nest.tally;

/**
 * This class is the {@link MonitorFactory} registered with the service loader.
 * It creates the plain monitors of this package; the family is not used.
 * 
 */
public class DefaultMonitorFactory extends MonitorFactory {

    @Override
    public <T> T newScalarMonitor(Class<T> clazz,
                                  String family) throws ClassNotFoundException {
        // The comparison is by identity, so only the exact constant matches, and cast checks the
        // result against the requested type at run time.
        if (SCALAR_SUM == clazz) {
            return clazz.cast(new DefaultScalarSum());
        }
        if (SCALAR_RATE == clazz) {
            return clazz.cast(new DefaultScalarRate());
        }
        if (SCALAR_LOAD == clazz) {
            return clazz.cast(new DefaultScalarLoad());
        }
        if (SCALAR_FLOW == clazz) {
            return clazz.cast(createScalarFlow(family));
        }
        throw new ClassNotFoundException(String.valueOf(clazz));
    }

    @Override
    public <T> T newVectorMonitor(Class<T> clazz,
                                  int dimension,
                                  String family) throws ClassNotFoundException {
        if (VECTOR_SUM == clazz) {
            return clazz.cast(createVectorSum(dimension,
                                              family));
        }
        if (VECTOR_RATE == clazz) {
            return clazz.cast(createVectorRate(dimension,
                                               family));
        }
        if (VECTOR_FLOW == clazz) {
            return clazz.cast(createVectorFlow(dimension,
                                               family));
        }
        throw new ClassNotFoundException(String.valueOf(clazz));
    }
}
