package com.welvera.osgi.fw.services.reportgenerator;

/**
 * The data of a report, built by a {@link ReportDataBuilder}, laid out by the
 * {@link LayoutStrategyService}s and written by a {@link ReportGenerator}.
 */
public interface ReportData {
}
