package com.welvera.osgi.fw.services.reportgenerator;

import java.util.Map;

/**
 * Builds the data of a report.
 * 
 * @param <T>
 *            the data of the report.
 */
public interface ReportDataBuilder<T extends ReportData> {

	/**
	 * @param reportDescription
	 *            what the report is made of (language, layout strategies...).
	 * @return the data of the report.
	 */
	T getData(Map<String, String> reportDescription);
}
