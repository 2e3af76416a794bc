package com.welvera.osgi.fw.services.reportgenerator;

/**
 * Lays out the data of a report (e.g. sorts it) for one layout strategy of one type of report.
 * 
 * @param <T>
 *            the data of the report.
 */
public interface LayoutStrategyService<T extends ReportData> {

	/**
	 * @param reportType
	 *            the type of the report.
	 * @param order
	 *            the layout strategy.
	 * @return true when this service lays out that strategy for that type of report.
	 */
	boolean doMatch(String reportType, String order);

	/**
	 * Lays the data out, in place.
	 * 
	 * @param reportData
	 *            the data of the report.
	 */
	void renderData(T reportData);
}
