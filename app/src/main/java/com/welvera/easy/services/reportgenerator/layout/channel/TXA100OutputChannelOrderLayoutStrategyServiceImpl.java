/*
 * Registered as a LayoutStrategyService, this component claims TXA100 reports ordered by
 * "outputchannelorder" and sorts their output channels with the report's own output channel layout
 * strategy.
 */
package com.welvera.easy.services.reportgenerator.layout.channel;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.osgi.fw.services.reportgenerator.LayoutStrategyService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(value={LayoutStrategyService.class})
public class TXA100OutputChannelOrderLayoutStrategyServiceImpl implements LayoutStrategyService<TXA100ReportData> {

	@Override
	public boolean doMatch(final String reportType, final String order) {
		return "TXA100".equals(reportType) && "outputchannelorder".equals(order);
	}

	@Override
	public void renderData(final TXA100ReportData reportData) {
		// Sorting changes the report data in place; the comparator comes from the strategy held by
		// that same object.
		reportData.sortOutputChannels(ChannelReportDOComparatorUtils
				.getChannelComparator(reportData.getOutputChannelLayoutStrategy()));
	}
}
