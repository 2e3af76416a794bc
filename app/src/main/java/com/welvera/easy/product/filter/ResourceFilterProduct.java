/*
 * Turns a map of filter keys and values into Guava predicates over Product and passes them to the
 * framework's AbstractResourceFilter to filter a product collection. filter is the entry point.
 * getPredicates walks the map and hands each recognized key to an add method. That method checks
 * the value's runtime type and either appends the matching predicate from this package or logs and
 * skips the entry. Unrecognized keys and wrongly typed values raise no error; they only drop that
 * criterion.
 */
package com.welvera.easy.product.filter;

import com.google.common.base.Predicate;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.osgi.fw.utils.filtering.AbstractResourceFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterProduct extends AbstractResourceFilter<Product> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * A null map returns the same collection instance untouched; an empty map still goes through
	 * super.filter, with an empty predicate list.
	 */
	public Collection<Product> filter(Collection<Product> products,
			Map<String, Object> filter) {

		if (filter == null) {
			return products;
		}

		List<Predicate<Product>> predicates = getPredicates(filter);

		return super.filter(products, predicates);
	}

	@SuppressWarnings("unchecked")
	private List<Predicate<Product>> getPredicates(Map<String, Object> filter) {

		List<Predicate<Product>> predicates = new ArrayList<Predicate<Product>>();

		for (Map.Entry<String, Object> entry : filter.entrySet()) {

			Object value = entry.getValue();

			// Keys are matched exactly and case-sensitively, and the relearning state key has no
			// "product." prefix. For example, {"product.media": m, "product.isRfMixte": "true"}
			// yields only the media predicate, because the string is not a Boolean.
			switch (entry.getKey()) {
				case "product.id":
					addProductIdPredicate(predicates, value);
					break;
				case "product.media":
					addProductMediaTypePredictae(predicates, value);
					break;
				case "product.profile":
					addProductProfilePredicate(predicates, value);
					break;
				case "product.location":
					addProductLocationPredicate(predicates, value);
					break;
				case "product.isRfMixte":
					addProductRfMixtePredicate(predicates, value);
					break;
				case "product.individualAddress":
					addProductIndividualAddressPredicate(predicates, value);
					break;
				case "product.serialNumber":
					addProductSerialNumberPredicate(predicates, value);
					break;
				case "product.isRfUnidir":
					addProductUnidirPredicate(predicates, value);
					break;
				case "relearningState":
					addProductRelearningStatePredicate(predicates, value);
					break;
				default:
					// Unknown keys are logged at info level and ignored, so a misspelled key
					// leaves its criterion out of the result.
					logger.info("Tried to filter using a {}, but this is not supported in ResourceFilterProduct",entry.getKey());
					break;
			}
		}

		return predicates;
	}

	/**
	 * Every add method follows the same shape: an instanceof check guards the cast, and a value of
	 * the wrong type, including null, is logged and adds no predicate.
	 */
	private void addProductRelearningStatePredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof RelearningState) {
			predicates.add(new ProductRelearningStatePredicate((RelearningState) value));
		} else {
			logger.info("the relearningState filter is not a RelearningState, this filter is ignored.");
		}
	}

	private void addProductUnidirPredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof Boolean) {
			predicates.add(new ProductRfUnidirPredicate((Boolean)value));
		} else {
			logger.info("the unidir filter is not a Boolean, this filter is ignored.");
		}
	}

	private void addProductIndividualAddressPredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof IndividualAddress) {
			predicates.add(new ProductIndividualAddressPredicate((IndividualAddress) value));
		} else {
			logger.info("the individualAddress filter is not a IndividualAddress, this filter is ignored.");
		}
	}

	private void addProductSerialNumberPredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof SerialNumber) {
			predicates.add(new ProductSerialNumberPredicate((SerialNumber) value));
		} else {
			logger.info("the serialNumber filter is not a SerialNumber, this filter is ignored.");
		}
	}

	private void addProductRfMixtePredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof Boolean) {
			predicates.add(new ProductRfMixtePredicate((Boolean) value));
		} else {
			logger.info("the rf mixte filter is not a Boolean, this filter is ignored.");
		}
	}

	@SuppressWarnings("unchecked")
	private void addProductLocationPredicate(List<Predicate<Product>> predicates, Object value) {
		// Only the container type is checked and the elements are cast unchecked; because contains
		// compares with equals, a list of non-String values matches no product location.
		if (value instanceof List<?>) {
			predicates.add(new ProductLocationPredicate((List<String>) value));
		} else {
			logger.info("the profile filter is not a ProductLocation, this filter is ignored.");
		}
	}

	private void addProductProfilePredicate(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof ProductProfile) {
			predicates.add(new ProductProfilePredicate((ProductProfile) value));
		} else {
			logger.info("the profile filter is not a ProductProfile, this filter is ignored.");
		}
	}

	private void addProductMediaTypePredictae(List<Predicate<Product>> predicates, Object value) {
		if (value instanceof MediaType) {
			predicates.add(new ProductMediaTypePredicate((MediaType) value));
		} else {
			logger.info("the media filter is not a MediaType, this filter is ignored.");
		}
	}

	@SuppressWarnings("unchecked")
	private void addProductIdPredicate(List<Predicate<Product>> predicates, Object value) {
		// The element type is not checked: a list holding Integer 5 does not match a product whose
		// id is the Long 5, because Long.equals rejects other numeric types.
		if (value instanceof List<?>) {
			predicates.add(new ProductIdPredicate((List<Long>) value));
		} else {
			logger.info("the id filter is not a long, this filter is ignored.");
		}
	}

}
