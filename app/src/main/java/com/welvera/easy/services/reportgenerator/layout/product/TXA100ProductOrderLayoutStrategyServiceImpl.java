/*
 * Registered as a LayoutStrategyService, this component claims TXA100 reports ordered by
 * "productorder" and sorts their products with a comparator picked from the report's product
 * layout strategy.
 */
package com.welvera.easy.services.reportgenerator.layout.product;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.osgi.fw.services.reportgenerator.LayoutStrategyService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(value={LayoutStrategyService.class})
public class TXA100ProductOrderLayoutStrategyServiceImpl implements LayoutStrategyService<TXA100ReportData> {

	@Override
	public boolean doMatch(final String reportType, final String order) {
		// Only this exact pair of values matches; a null type or order yields false.
		return "TXA100".equals(reportType) && "productorder".equals(order);
	}

	@Override
	public void renderData(final TXA100ReportData reportData) {
		reportData.sortProducts(ProductReportDOComparatorUtils
				.getProductComparator(reportData.getProductLayoutStrategy()));
	}
}
