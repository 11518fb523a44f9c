package gov.rallaren.nest.lazarus.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents environment variables, with a convenient
 * serialization
 */
@XmlRootElement(name = "environment")
public class Environment {

    /**
     * This object represents an environment variable
     */
    @XmlType(propOrder = { "name",
                           "value" })
    public static class Variable {

        /**
         * The name of the environment variable.
         */
        private String name;

        /**
         * The value of the environment variable.
         */
        private String value;

        /**
         * Creates an instance of this class. To be used in reflection when
         * unmarshalling the environment variable from a XML stream.
         */
        protected Variable() {
        }

        /**
         * Creates an instance of this class.
         * 
         * @param _name
         *            The name of the environment variable
         * @param _value
         *            The value of the environment variable
         */
        public Variable(final String _name,
                        final String _value) {
            name = _name;
            value = _value;
        }

        /**
         * Returns the name of the environment variable.
         * 
         * @return The name of the environment variable.
         */
        @XmlElement
        public String getName() {
            return name;
        }

        /**
         * Returns the value of the environment variable.
         * 
         * @return The value of the environment variable
         */
        @XmlElement
        public String getValue() {
            return value;
        }

        /**
         * Sets the name of the environment variable.
         * 
         * @param _name
         *            The new name of the environment variable.
         */
        public void setName(final String _name) {
            name = _name;
        }

        /**
         * Sets the value of the environment variable.
         * 
         * @param _value
         *            The new value of the environment variable.
         */
        public void setValue(final String _value) {
            value = _value;
        }

    }

    /**
     * The environment variables to be serialized.
     */
    private Collection<Variable> variables = new ArrayList<>();

    /**
     * Creates an instance of this class. To be used in reflection when
     * unmarshalling the environment from a XML stream.
     */
    protected Environment() {
    }

    /**
     * Creates an instance of this class.
     * 
     * @param _variables
     *            The environment variables to be serialized.
     */
    public Environment(final Collection<Variable> _variables) {
        // Adopts the given collection itself rather than copying it, so later updates and removals
        // change the caller's collection.
        setVariables(_variables);
    }

    /**
     * Creates an instance of this class.
     * 
     * @param _variables
     *            The environment variables to be serialized.
     */
    public Environment(final Variable[] _variables) {
        // Copies the array into the default ArrayList, keeping its order. A null array throws
        // NullPointerException.
        for (Variable variable : _variables) {
            variables.add(variable);
        }
    }

    /**
     * Returns the environment variables to be serialized.
     * 
     * @return The environment variables to be serialized.
     */
    @XmlElement(name = "variable")
    public Collection<Variable> getVariables() {
        return variables;
    }

    /**
     * Removes the value of the environment variable of the specified name.
     * 
     * @param _name
     *            The name of the environment variable to remove
     */
    public void removeVariable(final String _name) {
        // Removes only the first variable with a matching name, and later duplicates stay. An
        // unknown name is ignored. A null name throws NullPointerException once the list is
        // non-empty.
        for (Iterator<Variable> iterator = variables.iterator(); iterator.hasNext();) {
            final Variable variable = iterator.next();
            if (_name.equals(variable.getName())) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * Sets the environment variables to be serialized.
     * 
     * @param _variables
     *            The environment variables to be serialized.
     */
    public void setVariables(final Collection<Variable> _variables) {
        // No copy is made and null is accepted. With a null collection, removeVariable and
        // updateVariable throw NullPointerException.
        variables = _variables;
    }

    /**
     * Sets a new value for the specified environment variable.
     * 
     * @param _name
     *            The name of the environment variable to update
     * @param _value
     *            The value of the environment variable to update
     */
    public void updateVariable(final String _name,
                               final String _value) {
        // Updates the first variable with this name in place, keeping its position. A new variable
        // is appended at the end only when none matches, which needs a collection that supports
        // add.
        for (Iterator<Variable> iterator = variables.iterator(); iterator.hasNext();) {
            final Variable variable = iterator.next();
            if (_name.equals(variable.getName())) {
                variable.setValue(_value);
                return;
            }
        }
        final Variable variable = new Variable(_name,
                                               _value);
        variables.add(variable);
    }
}
