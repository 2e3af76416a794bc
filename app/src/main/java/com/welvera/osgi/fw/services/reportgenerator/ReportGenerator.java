package com.welvera.osgi.fw.services.reportgenerator;

/**
 * Writes a report from its data.
 * 
 * @param <T>
 *            the data of the report.
 */
public interface ReportGenerator<T extends ReportData> {

	/**
	 * @param reportData
	 *            the data of the report.
	 * @return the report, in the format of this generator.
	 */
	byte[] generateReport(T reportData);

	/**
	 * @return the format of the reports this generator writes, e.g. "PDF".
	 */
	String getFormat();

	/**
	 * @return the type of the reports this generator writes.
	 */
	String getType();
}
