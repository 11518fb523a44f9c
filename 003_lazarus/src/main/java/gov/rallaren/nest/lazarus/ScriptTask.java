package gov.rallaren.nest.lazarus;

import gov.rallaren.nest.lazarus.java.ScriptTaskImpl;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ServiceLoader;

/**
 * This class represents an abstract <code>ScriptTask</code> whose
 * implementation is inserted dynamically on instantiation using reflection
 * within the {@link ScriptTask#getScriptTask(String, String[])} method.
 * 
 * In this way the Javadoc can be customized to support the particular
 * definition of the actual Script Task.
 * 
 */
public abstract class ScriptTask
                                implements
                                IoSpecAdapter.IoSpecActivityDefinition {

    /**
     * Returns the default concrete implementation of this class for the
     * supplied format and rules.
     * 
     * @param format
     *            The format of the script to be executed.
     * @param source
     *            The text of the script.
     * @return The default concrete implementation of this class for the
     *         supplied format and rules.
     * @throws IllegalArgumentException
     *             if no <code>ScriptTask</code> implementation exists for the
     *             supplied format.
     */
    public static ScriptTask getScriptTask(final String format,
                                           final String[] source) {
        // Each ServiceLoader provider is used only for its class. That class is instantiated again
        // through a (String, String[]) constructor with the given format and source.
        for (final ScriptTask scriptTask : scriptTaskLoader) {
            final Class<?> clazz = scriptTask.getClass();
            try {
                final Constructor<?> constructor = clazz.getConstructor(String.class,
                                                                        String[].class);
                return (ScriptTask) constructor.newInstance(format,
                                                            source);
            } catch (final IllegalArgumentException e) {
                continue;
            } catch (final InvocationTargetException e) {
                // A constructor that rejects the format arrives wrapped, and the next provider is
                // tried as for an unwrapped rejection.
                if (!(e.getCause() instanceof IllegalArgumentException)) {
                    return null;
                }
            } catch (final Exception e) {
                // Any other failure, including a provider that lacks that constructor, ends the
                // search with null instead of trying the next provider.
                return null;
            }
        }
        // This is reached only when no provider produced an instance, including when none are
        // registered, and falls back to the built-in ScriptTaskImpl.
        try {
            return new ScriptTaskImpl(format,
                                      source);
        } catch (final IllegalArgumentException e) {
            // An IllegalArgumentException from ScriptTaskImpl is rethrown with the format in the
            // message, and other failures return null.
            throw new IllegalArgumentException("\"" + format + "\" is no currently supported as a script format");
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns a <code>ScriptTask</code> with an explicitly supplied
     * implementation of Service Task.
     * 
     * @param operation
     *            The function to run.
     * 
     * @param implementation
     *            The class that results when the function is bound to a real
     *            task.
     * @return A <code>ScriptTask</code> with an explicitly supplied
     *         implementation of service task.
     */
    public static ScriptTask getScriptTask(final Operation operation,
                                           final String implementation) {
        try {
            // The implementation is a class name resolved with this class's loader. It needs a
            // public constructor taking Operation and must be a ScriptTask, otherwise null is
            // returned.
            final Class<?> clazz = ScriptTask.class.getClassLoader()
                                                   .loadClass(implementation);
            final Constructor<?> constructor = clazz.getConstructor(Operation.class);
            return (ScriptTask) constructor.newInstance(operation);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The cached set of <code>ScriptTask</code> implementations available.
     */
    private static final ServiceLoader<ScriptTask> scriptTaskLoader = ServiceLoader.load(ScriptTask.class,
                                                                                        ScriptTask.class.getClassLoader());
}
