package gov.rallaren.nest.lazarus;

import java.util.Collection;

/**
 * This <CODE>Interface</CODE> class is the container for the set of BPMN operations that
 * may be executed as part the <CODE>tasks</CODE> implementation.
 *
 */
public class Interface {

    private final Collection<Operation> operations;

    /**
     * @param operations Collection&lt;Operation&gt;
     */
    public Interface(Collection<Operation> operations) {
        // The collection is kept as given, and getOperations returns that same collection.
        this.operations = operations;
    }

    /**
     * @return Collection&lt;Operation&gt;
     */
    public Collection<Operation> getOperations() {
        return operations;
    }
}
