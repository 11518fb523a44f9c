package gov.rallaren.nest.lazarus.java;

import gov.rallaren.nest.lazarus.Operation;
import gov.rallaren.nest.lazarus.OperationException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class defines an operation that can be invoked by a service task.
 * 
 */
public class OperationImpl implements Operation {

    /**
     * The method to invoke when deferment occurred.
     */
    private final Method deferredMethod;

    /**
     * The unique identifier of the operation.
     */
    private final String identity;

    /**
     * The object to be used during invocation
     */
    private final Object instance;

    /**
     * The method to invoke.
     */
    private final Method method;

    /**
     * Is the method of the operation return void?
     */
    private final boolean withoutResult;

    /**
     * Creates an instance of this class.
     * 
     * @param _identity
     *            The identity of this operation.
     * @param _implementationRef
     *            The class and method to invoke.
     * @param _inputClass
     *            The type of the input structure.
     * @param _outputClass
     *            The type of the output structure.
     * @param _instanceFactory
     *            The factory to get instances for the operations.
     * @throws ClassNotFoundException
     *             May be thrown by <code>ClassLoader.loadClass</code>
     * @throws SecurityException
     *             May be thrown by <code>Class.getMethod(String,Class)</code>
     * @throws NoSuchMethodException
     *             May be thrown by <code>Class.getMethod(String,Class)</code>
     * @throws InstantiationException
     *             May be thrown by <code>Class.newInstance</code>
     * @throws IllegalAccessException
     *             May be thrown by <code>Class.newInstance</code>
     */
    public OperationImpl(final String _identity,
                         final String _implementationRef,
                         final Class<?> _inputClass,
                         final Class<?> _outputClass,
                         final InstanceFactory _instanceFactory)
                                                                throws ClassNotFoundException,
                                                                SecurityException,
                                                                NoSuchMethodException,
                                                                InstantiationException,
                                                                IllegalAccessException {
        // Splits at the last '#', so "a.b.C#run" gives class "a.b.C" and method "run". A reference
        // without '#' makes lastIndexOf return -1, and substring throws
        // StringIndexOutOfBoundsException.
        this(_identity,
             _implementationRef.substring(0,
                                          _implementationRef.lastIndexOf("#")),
             _implementationRef.substring(_implementationRef.lastIndexOf("#") + 1),
             _inputClass,
             _outputClass,
             _instanceFactory);
    }

    /**
     * Creates an instance of this class.
     * 
     * @param _identity
     *            The identity of this operation.
     * @param _className
     *            The class of this operation.
     * @param _methodName
     *            The method of this operation.
     * @param _inputClass
     *            The type of the input structure.
     * @param _outputClass
     *            The type of the output structure.
     * @param _instanceFactory
     *            The factory to get instances for the operations.
     * 
     * @throws ClassNotFoundException
     *             May be thrown by <code>ClassLoader.loadClass</code>
     * @throws SecurityException
     *             May be thrown by <code>Class.getMethod(String,Class)</code>
     * @throws NoSuchMethodException
     *             May be thrown by <code>Class.getMethod(String,Class)</code>
     * @throws InstantiationException
     *             May be thrown by <code>Class.newInstance</code>
     * @throws IllegalAccessException
     *             May be thrown by <code>Class.newInstance</code>
     */
    public OperationImpl(final String _identity,
                         final String _className,
                         final String _methodName,
                         final Class<?> _inputClass,
                         final Class<?> _outputClass,
                         final InstanceFactory _instanceFactory)
                                                                throws ClassNotFoundException,
                                                                SecurityException,
                                                                NoSuchMethodException,
                                                                InstantiationException,
                                                                IllegalAccessException {
        identity = _identity;
        // Loads through this class's own class loader, so the target class must be visible to it.
        final Class<?> clazz = getClass().getClassLoader().loadClass(_className);
        if (null == _instanceFactory) {
            // Without a factory, the class needs an accessible no-argument constructor.
            instance = clazz.newInstance();
        }
        else {
            final Object instanceToUse = _instanceFactory.getInstance(clazz);
            // A factory that gives no instance leaves it to be made as without a factory.
            if (null == instanceToUse) {
                instance = clazz.newInstance();
            }
            else {
                instance = instanceToUse;
            }
        }
        // A null input class means the operation takes no argument, and the deferred variant then
        // takes only the message.
        if (null == _inputClass) {
            method = clazz.getMethod(_methodName,
                                     (Class<?>[]) null);
            Method methodToUse;
            try {
                // getMethod finds only public methods and matches parameter types exactly, so the
                // message parameter must be declared as Object.
                methodToUse = clazz.getMethod(_methodName,
                                              Object.class);
            }
            catch (NoSuchMethodException e) {
                // A missing deferred variant is not an error here; deferredMethod stays null. The
                // message-taking execute methods rely on it being present.
                methodToUse = null;
            }
            deferredMethod = methodToUse;
        }
        else {
            // The input class must equal the declared parameter type exactly; a method taking a
            // supertype of it is not found.
            method = clazz.getMethod(_methodName,
                                     _inputClass);
            Method methodToUse;
            try {
                methodToUse = clazz.getMethod(_methodName,
                                              _inputClass,
                                              Object.class);
            }
            catch (NoSuchMethodException e) {
                methodToUse = null;
            }
            deferredMethod = methodToUse;
        }
        // withoutResult depends only on whether an output class is given, not on the method's
        // return type.
        if (null == _outputClass) {
            withoutResult = true;
        }
        else {
            withoutResult = false;
            final Class<?> result = method.getReturnType();
            // The return type must be assignable to the output class. For example, a method
            // returning ArrayList passes for an output class of List, but not the other way round.
            if (!_outputClass.isAssignableFrom(result)) {
                throw new NoSuchMethodException("Can not assigned return class, " + result.getName()
                                                + " to "
                                                + _outputClass.getName());
            }
        }
    }

    @Override
    public void executeWithMessageWithoutResult(final Object _input,
                                                final Object _message) {
        // A null input selects the message-only deferred method, and any other input passes both.
        // Exceptions thrown by the target reach callers as an InvocationTargetException inside
        // OperationException.
        try {
            if (null == _input) {
                deferredMethod.invoke(instance,
                                      _message);
            }
            else {
                deferredMethod.invoke(instance,
                                      _input,
                                      _message);
            }
        }
        catch (IllegalArgumentException e) {
            throw new OperationException(e);
        }
        catch (IllegalAccessException e) {
            throw new OperationException(e);
        }
        catch (InvocationTargetException e) {
            throw new OperationException(e);
        }
    }

    @Override
    public Object executeWithMessageWithResult(final Object _input,
                                               final Object _message) {
        // The input and message are passed the same way as in executeWithMessageWithoutResult, and
        // the target's return value is handed back unchanged.
        try {
            if (null == _input) {
                return deferredMethod.invoke(instance,
                                             _message);
            }
            return deferredMethod.invoke(instance,
                                         _input,
                                         _message);
        }
        catch (IllegalArgumentException e) {
            throw new OperationException(e);
        }
        catch (IllegalAccessException e) {
            throw new OperationException(e);
        }
        catch (InvocationTargetException e) {
            throw new OperationException(e);
        }
    }

    @Override
    public void executeWithoutResult(final Object _input) {
        try {
            // A null argument array makes Method.invoke pass no arguments. An operation built with
            // an input class therefore cannot take a null input: invoke rejects the argument count
            // with IllegalArgumentException, wrapped below.
            if (null == _input) {
                method.invoke(instance,
                              (Object[]) null);
            }
            else {
                method.invoke(instance,
                              _input);
            }
        }
        catch (IllegalArgumentException e) {
            throw new OperationException(e);
        }
        catch (IllegalAccessException e) {
            throw new OperationException(e);
        }
        catch (InvocationTargetException e) {
            throw new OperationException(e);
        }
    }

    @Override
    public Object executeWithResult(final Object _input) {
        // The input is passed the same way as in executeWithoutResult, and the target's return
        // value is handed back unchanged.
        try {
            if (null == _input) {
                return method.invoke(instance,
                                     (Object[]) null);
            }
            return method.invoke(instance,
                                 _input);
        }
        catch (IllegalArgumentException e) {
            throw new OperationException(e);
        }
        catch (IllegalAccessException e) {
            throw new OperationException(e);
        }
        catch (InvocationTargetException e) {
            throw new OperationException(e);
        }
    }

    @Override
    public String getId() {
        return identity;
    }

    @Override
    public boolean isVoid() {
        return withoutResult;
    }

}
