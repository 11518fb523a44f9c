package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.DataInput;
import gov.rallaren.nest.lazarus.DataSource;
import gov.rallaren.nest.lazarus.InputDataItem;
import gov.rallaren.nest.lazarus.MultipleInstance;
import gov.rallaren.nest.lazarus.ScopedDataObjects;
import gov.rallaren.nest.lazarus.Token;

import java.util.List;
import java.util.Map;

/**
 * This abstract class provides some of the functionality needed to implement
 * the {@link MultipleInstance} interface.
 */
public class AbstractMultipleInstance
    implements
    MultipleInstance {

    /**
     * The data item keeps a reference to this object, which is why it is built here rather than
     * passed in.
     */
    final protected InputDataItem inputDataItem;

    /**
     * Set only by a bindToCollection call; getLoopValue and size read it, so one of those calls
     * must come first.
     */
    private DataSource loopDataInput;

    final protected String loopDataRef;

    /**
     * The supplied map is stored as given, so its contents are shared with the caller. It gives
     * each token its position in the loop collection.
     */
    final Map<Token, Integer> tokenIndices;

    /**
     * Creates an instance of this class.
     * 
     * @param loopDataRef
     *            an identifier that matches one of the values in the running
     *            {@link ProcessDefinition} instance.
     * @param inputDataItemId
     *            the identifier to be given to this object.
     * @param inputDataItemName
     *            the identifier to be given to this object.
     * @param tokenIndices
     *            the map of {@link Token}s to their indices to be used with
     *            this object.
     */
    public AbstractMultipleInstance(String loopDataRef,
                                    String inputDataItemId,
                                    String inputDataItemName,
                                    Map<Token, Integer> tokenIndices) {
        // This object is handed over before loopDataRef and tokenIndices are assigned, so the data
        // item must not read them during its own construction.
        inputDataItem = new InputDataItem(inputDataItemId,
                                          inputDataItemName,
                                          this);
        this.loopDataRef = loopDataRef;
        this.tokenIndices = tokenIndices;
    }

    /**
     * {@inheritDoc}.
     * 
     * Tokens that are already known keep their existing index.
     * 
     * @param order
     *            the supplied order.
     */
    @Override
    public void addTokenOrder(List<? extends Token> order) {
        // Only tokens not already present use up an index, counting from 0. For example, order [a,
        // b, c] with b already known gives a=0 and c=1, and b keeps its old index.
        int index = -1;
        for (Token token : order) {
            if (!tokenIndices.containsKey(token)) {
                tokenIndices.put(token,
                                 ++index);
            }
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @throws IllegalArgumentException
     *             when the "loopDataRef" value is not matched by a
     *             {@link DataInput} element in the supplied list.
     */
    @Override
    public void bindToCollection(Map<String, DataInput> dataInputs) {
        loopDataInput = dataInputs.get(loopDataRef);
        if (null == loopDataInput) {
            throw new IllegalArgumentException("There is no LoopDataInput definition");
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @throws IllegalArgumentException
     *             when the "loopDataRef" value is not matched by a
     *             {@link DataInput} element in the supplied list.
     */
    @Override
    public void bindToCollection(ScopedDataObjects scopedDataObjects) {
        loopDataInput = scopedDataObjects.get(loopDataRef);
        if (null == loopDataInput) {
            throw new IllegalArgumentException("There is no LoopDataInput definition");
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public InputDataItem getInputDataItem() {
        return inputDataItem;
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     * 
     * @throws IllegalArgumentException
     *             when the supplied token has not been previously registered
     *             in an order, or has been de-registered.
     */
    @Override
    public Object getLoopValue(Token token) {
        // A null index means the token was never in an order or has since been removed.
        Integer index = tokenIndices.get(token);
        if (null == index) {
            throw new IllegalArgumentException("The supplied token is not recognized");
        }
        // The bound value must be a List. The token's index selects its element, so the list must
        // have more entries than the highest index in use.
        List<?> loopList = (List<?>) loopDataInput.getValue(token);
        return loopList.get(index.intValue());
    }

    /**
     * {@inheritDoc}.
     * 
     * Note that in the event that the there are no orders registered, the token
     * value will be silently ignored. No exception is thrown.
     * 
     * @param order
     *            the supplied order of type {@link Token}.
     */
    @Override
    public void removeTokenOrder(List<? extends Token> order) {
        // Tokens that are not present are skipped quietly, because Map.remove ignores missing
        // keys.
        for (Token token : order) {
            tokenIndices.remove(token);
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @param token
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public int size(Token token) {
        List<?> loopInput = (List<?>) loopDataInput.getValue(token);
        // A null collection counts as empty, so it yields zero instances.
        if (null == loopInput) {
            return 0;
        }
        return loopInput.size();
    }

}
