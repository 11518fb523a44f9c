package gov.rallaren.nest.common.rs;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is used to parse strings into <CODE>Date</CODE> objects that
 * are used in the query parameters.
 *
 */
public
class QueryDate
{

    /**
     * The <CODE>DateFormat</CODE> pattern string used to format and parse
     * dates.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The <CODE>DateFormat</CODE> used to format and parse dates. Each thread
     * gets its own, as with the formatters below, since a
     * <CODE>SimpleDateFormat</CODE> is not safe to share between threads.
     */
    private static final ThreadLocal<DateFormat> DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_FORMAT));

    /**
     * The <CODE>DateFormat</CODE> pattern string used to format and parse
     * dates with a time.
     */
    private static final String DATE_AND_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The <CODE>SimpleDateFormat</CODE> used to format and parse dates with a
     * time.
     */
    private static final ThreadLocal<DateFormat> DATE_AND_TIME_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat(DATE_AND_TIME_FORMAT));

    /**
     * The <CODE>DateFormat</CODE> pattern string used to format and parse
     * dates with a time and milliseconds.
     */
    private static final String LONG_DATE_AND_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * The <CODE>SimpleDateFormat</CODE> used to format and parse dates with a
     * time.
     */
    private static final ThreadLocal<DateFormat> LONG_DATE_AND_TIME_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat(LONG_DATE_AND_TIME_FORMAT));

    /**
     * The <CODE>DateFormat</CODE> pattern string used to format and parse
     * dates with a time and zone.
     */
    private static final String ZONED_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The <CODE>SimpleDateFormat</CODE> used to format and parse dates with a
     * time and zone.
     */
    public static final ThreadLocal<DateFormat> ZONED_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat(ZONED_FORMAT));

    /**
     * The <CODE>DateFormat</CODE> pattern string used to format and parse
     * dates with a time, millisecond, and zone.
     */
    private static final String LONG_ZONED_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * The <CODE>SimpleDateFormat</CODE> used to format and parse dates with a
     * time then millisecond and zone.
     */
    public static final ThreadLocal<DateFormat> LONG_ZONED_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat(LONG_ZONED_FORMAT));

    /**
     * Parse a <CODE>String</CODE> into a <CODE>Date</CODE> object.
     * 
     * @param dateTime
     *            the <CODE>Date</CODE> expressed as a <CODE>String</CODE> to
     *            parse.
     * 
     * @return the <CODE>Date</CODE> object that the <CODE>String</CODE>
     *         represents.
     * @throws ParseException
     *             if the <CODE>String</CODE> can not be parsed into a
     *             <CODE>Date</CODE>.
     */
    public static
    Date parseQueryDate(final String dateTime) throws ParseException
    {

	// A null input gives null rather than an exception, so an absent query parameter passes
	// straight through.
	if (null == dateTime) {
	    return null;
	}
	// The format is chosen by whether a '.' is present and by length. With no dot, 10 characters
	// means a plain date, 19 means a date and time, and anything else is tried as zoned. With a
	// dot, 23 characters means milliseconds without a zone, and anything else is tried as zoned
	// with milliseconds.
	if (-1 == dateTime.indexOf('.')) {
	    if (DATE_FORMAT.length() == dateTime.length()) {
		return DATE_FORMATTER.get().parse(dateTime);
	    }
	    // The pattern holds two quote characters around T that do not appear in the input, so the
	    // input is 21 - 2 = 19 characters, as in yyyy-MM-ddTHH:mm:ss.
	    if (DATE_AND_TIME_FORMAT.length() - 2 == dateTime.length()) {
		return DATE_AND_TIME_FORMATTER.get().parse(dateTime);
	    }
	    // Inputs with no zone and an unexpected length end here and fail with ParseException. The
	    // unzoned formats read values in the JVM default time zone.
	    return ZONED_FORMATTER.get().parse(dateTime);
	}
	// The same quote adjustment applies here: 25 - 2 = 23 characters for a value with three
	// millisecond digits.
	if (LONG_DATE_AND_TIME_FORMAT.length() - 2 == dateTime.length()) {
	    return LONG_DATE_AND_TIME_FORMATTER.get().parse(dateTime);
	}
	return LONG_ZONED_FORMATTER.get().parse(dateTime);
    }
}
