package gov.rallaren.nest.lazarus.java;

/**
 * This interface defines the methods an implementation must provide to allow
 * more control on how a Java class is instantiated.
 * 
 */
public interface InstanceFactory {

    /**
     * Returns the instance of the specified class
     * 
     * @param _class
     *            The class whose instance is requested
     * 
     * @return The instance of the specified class
     */
    public Object getInstance(Class<?> _class);
}
