package com.welvera.osgi.fw.services.datetime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The date and time of the box with its time zone, as carried by the date configuration events.
 */
public class DateConfiguration {

	private final DateTime dateTime;

	private final DateTimeZone timeZone;

	/**
	 * @param dateTime
	 *            the date and time.
	 * @param timeZone
	 *            the time zone.
	 */
	public DateConfiguration(final DateTime dateTime, final DateTimeZone timeZone) {
		this.dateTime = dateTime;
		this.timeZone = timeZone;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public DateTimeZone getTimeZone() {
		return timeZone;
	}
}
