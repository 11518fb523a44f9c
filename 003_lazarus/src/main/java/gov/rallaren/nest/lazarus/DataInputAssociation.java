package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This class represents a BPMN 2.0 Data Input Association.
 * 
 */
@SuppressWarnings("unused")
public class DataInputAssociation {

    /**
     * The sources for data.
     */
    private final Map<String, DataSource> sources;

    /**
     * Constructor.
     * 
     * @param sources the sources for the data input association.
     */
    public DataInputAssociation(Map<String, DataSource> sources) {
        // Exactly one source is required. An empty map is rejected as well, even though the
        // message only names multiple sources.
        if (1 != sources.size()) {
            throw new UnsupportedOperationException("Multiple sources to a Data Input Association is not supported");
        }
        this.sources = sources;
    }

    /**
     * This method uses the information contained in this association to obtain the value of
     * the data object associated with the {@link Token}.
     * 
     * @param token the {@link Token} whose data is being requested.
     * 
     * @return the {@link Object} value of the data object associated with the {@link Token}.
     */
    public Object getValue(Token token) {
        // The constructor guarantees a single entry, so the first value is the only source.
        DataSource source = sources.values()
                                   .iterator()
                                   .next();
        return source.getValue(token);
    }

}
