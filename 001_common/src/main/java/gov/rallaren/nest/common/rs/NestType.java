package gov.rallaren.nest.common.rs;

/**
 * This class contains the "type" strings that are used to invoke and NEST
 * server.
 *
 */
public
class NestType
{
    /**
     * The media type string used by to invoke the "digests" in to XML format.
     */
    public static final String DIGESTS_XML = "application/gov.rallaren.nest.common.rs.Digests+xml";

    /**
     * The media type string used by to invoke the "digests" in to JSON format.
     */
    public static final String DIGESTS_JSON = "application/gov.rallaren.nest.common.rs.Digests+json";
}
