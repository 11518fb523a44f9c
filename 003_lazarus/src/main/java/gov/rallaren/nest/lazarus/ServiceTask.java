package gov.rallaren.nest.lazarus;

import gov.rallaren.nest.lazarus.java.ServiceTaskImpl;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This class represents an abstract <code>ServiceTask</code> whose
 * implementation is inserted dynamically on instantiation using reflection
 * within the {@link ServiceTask#getServiceTask(Operation)} method.
 * 
 * In this way the Javadoc can be customized to support the particular
 * definition of the actual Service Task.
 * 
 */
public abstract class ServiceTask
                                 implements
                                 IoSpecAdapter.IoSpecActivityDefinition {

    /**
     * Returns an instance of a <code>ServiceTask</code> with the supplied
     * {@link Operation} bound to it.
     * 
     * @param operation
     *            The operation to invoke.
     * 
     * @return A {@link ServiceTask} implementation.
     */
    public static ServiceTask getServiceTask(final Operation operation) {
        final Iterator<ServiceTask> iterator = serviceTaskLoader.iterator();
        // Only the first provider is considered. If building it fails, null is returned without
        // trying other providers or ServiceTaskImpl.
        if (iterator.hasNext()) {
            final ServiceTask serviceTask = iterator.next();
            final Class<?> clazz = serviceTask.getClass();
            try {
                final Constructor<?> constructor = clazz.getConstructor(Operation.class);
                return (ServiceTask) constructor.newInstance(operation);
            } catch (final Exception e) {
                return null;
            }
        }
        // ServiceTaskImpl is used only when no provider is registered at all.
        try {
            return new ServiceTaskImpl(operation);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns a <code>ServiceTask</code> with an explicitly supplied
     * implementation of Service Task.
     * 
     * @param operation
     *            The function to run.
     * 
     * @param implementation
     *            The class that results when the function is bound to a real
     *            task.
     * @return A <code>ServiceTask</code> with an explicitly supplied
     *         implementation of service task.
     */
    public static ServiceTask getServiceTask(final Operation operation,
                                             final String implementation) {
        try {
            // The implementation is a class name resolved with this class's loader. It needs a
            // public constructor taking Operation and must be a ServiceTask, otherwise null is
            // returned.
            final Class<?> clazz = ServiceTask.class.getClassLoader()
                                                    .loadClass(implementation);
            final Constructor<?> constructor = clazz.getConstructor(Operation.class);
            return (ServiceTask) constructor.newInstance(operation);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The cached set of <code>ServiceTask</code> implementations available.
     */
    private static final ServiceLoader<ServiceTask> serviceTaskLoader = ServiceLoader.load(ServiceTask.class,
                                                                                           ServiceTask.class.getClassLoader());
}
