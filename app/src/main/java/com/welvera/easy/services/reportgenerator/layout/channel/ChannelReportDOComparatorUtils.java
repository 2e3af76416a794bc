package com.welvera.easy.services.reportgenerator.layout.channel;

import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;

import java.util.Comparator;

/**
 * Comparators of the channels of the report, one per layout strategy. Each one sorts first on the
 * key the views group the channels by (location path, use or function, commercial reference), so
 * that the channels of a group follow each other. Missing values come first.
 */
public final class ChannelReportDOComparatorUtils {

	/**
	 * Private constructor.
	 */
	private ChannelReportDOComparatorUtils() {

	}

	/**
	 * By complete location path, then name, then channel id.
	 */
	public static final Comparator<ChannelReportDO> TOPOLOGY_CHANNEL_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(final ChannelReportDO o1, final ChannelReportDO o2) {
			int result = compareStrings(o1.getCompleteTranslatedLocationsPath(), o2.getCompleteTranslatedLocationsPath());
			if (result == 0) {
				result = compareNames(o1, o2);
			}
			return result;
		}
	};

	/**
	 * By use (or user function), then location path, then name, then channel id.
	 */
	private static final Comparator<ChannelReportDO> USAGE_CHANNEL_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(final ChannelReportDO o1, final ChannelReportDO o2) {
			int result = compareStrings(o1.getDisplayUseOrFunction(), o2.getDisplayUseOrFunction());
			if (result == 0) {
				result = TOPOLOGY_CHANNEL_COMPARATOR.compare(o1, o2);
			}
			return result;
		}
	};

	/**
	 * By commercial reference of the product, then default name of the product ("REF - 2"), then
	 * name, then channel id.
	 */
	private static final Comparator<ChannelReportDO> REFERENCE_CHANNEL_COMPARATOR = new Comparator<ChannelReportDO>() {
		@Override
		public int compare(final ChannelReportDO o1, final ChannelReportDO o2) {
			int result = compareStrings(o1.getProductCommercialReference(), o2.getProductCommercialReference());
			if (result == 0) {
				result = compareStrings(o1.getProductDefaultName(), o2.getProductDefaultName());
			}
			if (result == 0) {
				result = compareNames(o1, o2);
			}
			return result;
		}
	};

	/**
	 * @param strategy
	 *            the layout strategy of a view
	 * @return the comparator of that strategy, the topology one for null
	 */
	public static Comparator<ChannelReportDO> getChannelComparator(final ReportLayoutStrategy strategy) {
		if (strategy == null) {
			return TOPOLOGY_CHANNEL_COMPARATOR;
		}
		switch (strategy) {
		case USAGE:
			return USAGE_CHANNEL_COMPARATOR;
		case REFERENCE:
			return REFERENCE_CHANNEL_COMPARATOR;
		case TOPOLOGY:
		default:
			return TOPOLOGY_CHANNEL_COMPARATOR;
		}
	}

	private static int compareNames(final ChannelReportDO o1, final ChannelReportDO o2) {
		int result = compareStrings(o1.getName(), o2.getName());
		if (result == 0) {
			result = compareIds(o1.getChannel().getId(), o2.getChannel().getId());
		}
		return result;
	}

	private static int compareIds(final Long id1, final Long id2) {
		if (id1 == null || id2 == null) {
			return id1 == null ? (id2 == null ? 0 : -1) : 1;
		}
		return id1.compareTo(id2);
	}

	/**
	 * Case-insensitive, null first.
	 */
	private static int compareStrings(final String s1, final String s2) {
		if (s1 == null || s2 == null) {
			return s1 == null ? (s2 == null ? 0 : -1) : 1;
		}
		return String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
	}
}
