package com.welvera.osgi.fw.utils.date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converts dates to and from their text form in the REST API, ISO 8601 with the offset (for
 * example "2015-03-02T14:05:00.000+01:00").
 */
public class DateTimeMapper {

	private static final DateTimeFormatter PRINTER = ISODateTimeFormat.dateTime();

	private static final DateTimeFormatter PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

	/**
	 * @return the ISO 8601 text of the date, or null for a null date
	 */
	public static String asString(DateTime dateTime) {
		return dateTime == null ? null : PRINTER.print(dateTime);
	}

	/**
	 * @return the date of an ISO 8601 text, or null for a null or blank text
	 * @throws IllegalArgumentException
	 *             when the text is not an ISO 8601 date
	 */
	public static DateTime asDateTime(String dateTime) {
		if (dateTime == null || dateTime.trim().isEmpty()) {
			return null;
		}
		return PARSER.parseDateTime(dateTime.trim());
	}
}
