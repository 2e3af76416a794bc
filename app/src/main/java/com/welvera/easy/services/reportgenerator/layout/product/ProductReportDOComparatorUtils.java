package com.welvera.easy.services.reportgenerator.layout.product;

import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.UseReportDO;

import java.util.Comparator;

/**
 * Comparators of the products of the report, one per layout strategy. Each one sorts first on the
 * key of the strategy (commercial reference, location path, uses), so that the products of a group
 * follow each other. Missing values come first.
 */
public final class ProductReportDOComparatorUtils {

	/**
	 * Private constructor.
	 */
	private ProductReportDOComparatorUtils() {

	}

	/**
	 * By commercial reference, then default name ("REF - 2"), then name, then product id.
	 */
	private static final Comparator<ProductReportDO> REFERENCE_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {
		@Override
		public int compare(final ProductReportDO o1, final ProductReportDO o2) {
			int result = compareStrings(o1.getCommercialReference(), o2.getCommercialReference());
			if (result == 0) {
				result = compareStrings(o1.getShortReadOnlyName(), o2.getShortReadOnlyName());
			}
			if (result == 0) {
				result = compareNames(o1, o2);
			}
			return result;
		}
	};

	/**
	 * By complete location path, then name, then product id.
	 */
	private static final Comparator<ProductReportDO> TOPOLOGY_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {
		@Override
		public int compare(final ProductReportDO o1, final ProductReportDO o2) {
			int result = compareStrings(o1.getCompleteTranslatedLocationsPath(), o2.getCompleteTranslatedLocationsPath());
			if (result == 0) {
				result = compareNames(o1, o2);
			}
			return result;
		}
	};

	/**
	 * By the displayable uses of the product, then location path, then name, then product id.
	 */
	private static final Comparator<ProductReportDO> USAGE_PRODUCT_COMPARATOR = new Comparator<ProductReportDO>() {
		@Override
		public int compare(final ProductReportDO o1, final ProductReportDO o2) {
			int result = compareStrings(getUses(o1), getUses(o2));
			if (result == 0) {
				result = TOPOLOGY_PRODUCT_COMPARATOR.compare(o1, o2);
			}
			return result;
		}
	};

	/**
	 * @param strategy
	 *            the layout strategy of the product view
	 * @return the comparator of that strategy, the reference one for null
	 */
	public static Comparator<ProductReportDO> getProductComparator(final ReportLayoutStrategy strategy) {
		if (strategy == null) {
			return REFERENCE_PRODUCT_COMPARATOR;
		}
		switch (strategy) {
		case TOPOLOGY:
			return TOPOLOGY_PRODUCT_COMPARATOR;
		case USAGE:
			return USAGE_PRODUCT_COMPARATOR;
		case REFERENCE:
		default:
			return REFERENCE_PRODUCT_COMPARATOR;
		}
	}

	/**
	 * @return the displayable uses of the product, joined in their order, or null without any
	 */
	private static String getUses(final ProductReportDO product) {
		StringBuilder uses = null;
		for (final UseReportDO use : product.getTranslatedUse()) {
			if (use.isDiplayableUse() && use.getTranslatedUse() != null) {
				uses = uses == null ? new StringBuilder() : uses.append('\n');
				uses.append(use.getTranslatedUse());
			}
		}
		return uses == null ? null : uses.toString();
	}

	private static int compareNames(final ProductReportDO o1, final ProductReportDO o2) {
		final int result = compareStrings(o1.getName(), o2.getName());
		return result != 0 ? result : Long.compare(o1.getProduct().getId(), o2.getProduct().getId());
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
