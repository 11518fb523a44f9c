/*
 * Adapts a delegate that works on name-keyed maps to the activity's execute and resume calls. Each
 * call builds an input map from the first input set, evaluated against the token, and a fresh
 * output map keyed by the first output set's names. It then calls the delegate and copies non-null
 * outputs back onto the token. If the delegate throws DeferExecutionException, nothing is written
 * back.
 */
package gov.rallaren.nest.lazarus;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the Lazarus <CODE>ActivityDefinition</CODE> interface
 * by passing the inputs and outputs of an IO specification to a delegate.
 *
 */
public class IoSpecAdapter
    implements Activity.ActivityDefinition {

    /**
     * The delegate reads inputs by data input name and fills the outputs map in place; throwing
     * DeferExecutionException defers the activity.
     */
    public interface IoSpecActivityDefinition {

        void execute(Map<String, Object> inputs,
                     Map<String, Object> outputs,
                     Token token)
            throws DeferExecutionException;

        void proceedAfterDeferment(Map<String, Object> inputs,
                                   Map<String, Object> outputs,
                                   Token token,
                                   final Object message)
            throws DeferExecutionException;
    }

    /**
     * Shared by all adapters and returned whenever no input set exists.
     */
    private static final Map<String, Object> EMPTY_IO = new HashMap<String, Object>();

    /**
     * Only the element at index 0 is ever read; any further sets in the list are ignored.
     */
    private final List<InputSet> inputSets;

    private final IoSpecActivityDefinition ioSpecActivityDefinition;

    private final List<OutputSet> outputSets;

    public IoSpecAdapter(List<InputSet> inputSets,
                         List<OutputSet> outputSets,
                         IoSpecActivityDefinition ioSpecActivityDefinition) {
        this.ioSpecActivityDefinition = ioSpecActivityDefinition;
        this.inputSets = inputSets;
        this.outputSets = outputSets;
    }

    @Override
    public void execute(Token token) throws DeferExecutionException {

        // The map is held in a local before the call so the same instance the delegate filled can
        // be read back afterwards.
        final Map<String, Object> outputs = getActiveOutputs();
        ioSpecActivityDefinition.execute(getActiveInputs(token),
                                         outputs,
                                         token);
        // Reached only when the delegate returns normally; a thrown DeferExecutionException leaves
        // the token's outputs untouched.
        setActiveOutputs(token,
                         outputs);
    }

    private Map<String, Object> getActiveInputs(Token token) {
        if (null == inputSets || inputSets.isEmpty()) {
            return EMPTY_IO;
        }
        final Collection<DataInput> dataInputs = inputSets.get(0)
                                                          .getDataInputs();
        // With duplicate names the later input in iteration order wins; for two inputs named x,
        // the map keeps the second one's value.
        final Map<String, Object> results = new HashMap<String, Object>(dataInputs.size());
        for (DataInput dataInput : dataInputs) {
            results.put(dataInput.getName(),
                        dataInput.getValue(token));
        }
        return results;
    }

    private Map<String, Object> getActiveOutputs() {
        // The delegate may write into the map it receives, so each call gets its own.
        if (null == outputSets || outputSets.isEmpty()) {
            return new HashMap<String, Object>();
        }
        final Collection<DataOutput> dataOutputs = outputSets.get(0)
                                                             .getDataOutputs();
        final Map<String, Object> results = new HashMap<String, Object>(dataOutputs.size());
        for (DataOutput dataOutput : dataOutputs) {
            // Keys are pre-seeded with null so the delegate can see which output names are
            // expected.
            results.put(dataOutput.getName(),
                        null);
        }
        return results;
    }

    @Override
    public void proceedAfterDeferment(Token token,
                                      Object message)
        throws DeferExecutionException {
        final Map<String, Object> outputs = getActiveOutputs();
        // Same sequence as execute, with the correlated message passed through to the delegate.
        ioSpecActivityDefinition.proceedAfterDeferment(getActiveInputs(token),
                                                       outputs,
                                                       token,
                                                       message);
        setActiveOutputs(token,
                         outputs);
    }

    private void setActiveOutputs(Token token,
                                  Map<String, Object> outputs) {
        // Without an output set, anything the delegate put in the map has nowhere to go.
        if (null == outputSets || outputSets.isEmpty()) {
            return;
        }
        for (DataOutput dataOutput : outputSets.get(0)
                                               .getDataOutputs()) {
            final Object value = outputs.get(dataOutput.getName());
            // A null value, whether never set or set to null, skips setValue; keys the delegate
            // added beyond the declared names are never read.
            if (null != value) {
                dataOutput.setValue(token,
                                    value);
            }
        }
    }
}
