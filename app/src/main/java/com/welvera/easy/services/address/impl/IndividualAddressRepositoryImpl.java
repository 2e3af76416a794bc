/*
 * Allocates and frees individual addresses from three range-bound sets keyed by
 * IndividualAddressRange (TP, RF and temporary RF), all created in the constructor. Callers come
 * in through a product, a media type or a range, and each path narrows to the range-based
 * overload. After activate registers this object as an OSGi event handler, a product reset event
 * frees that product's address. Initialization rebuilds only the TP and RF sets, from addresses
 * sorted by media.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.IndividualAddressRange;
import com.welvera.easy.address.IndividualAddressRepository;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.product.Product;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gère les adresses individuelles des produits. Execute les fonctionnalités de la couche d'adressage, donc écoute les
 * changements au niveau de l'installation pour gérer les adresses individuelles.
 */
@Component
@Service(IndividualAddressRepository.class)
public class IndividualAddressRepositoryImpl extends AbstractAsyncEventHandler implements IndividualAddressRepository {

	private static final Range<Integer> TP_ADDRESS_RANGE = new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_TP,
			IndividualAddressConstants.UPPER_BOUND_TP);

	private static final Range<Integer> MEDIA_ADDRESS_RANGE = new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_RF,
			IndividualAddressConstants.UPPER_BOUND_RF);

	private static final Range<Integer> RF_TEMP_ADDRESS_RANGE = new Range<Integer>(IndividualAddressConstants.LOWER_BOUND_TEMP_RF,
			IndividualAddressConstants.UPPER_BOUND_TEMP_RF);
	
	/**
	 * The ConcurrentHashMap guards the map itself; the sets inside are changed only from
	 * synchronized methods, under this object's lock.
	 */
	private Map<IndividualAddressRange, ContinuousTreeSetWithRange> individualAddresses = new ConcurrentHashMap<IndividualAddressRange, ContinuousTreeSetWithRange>();
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Holds the handler registration made in activate so deactivate can withdraw it; null while
	 * not registered.
	 */
	private ServiceRegistration registerService = null;
	
	/**
	 * Returns the live map, not a copy.
	 */
	protected Map<IndividualAddressRange, ContinuousTreeSetWithRange> getIndividualAddresses() {
		return individualAddresses;
	}

	public IndividualAddressRepositoryImpl() {
		// From construction on, the map has entries for these three keys, so lookups for them
		// never return null.
		individualAddresses.put(IndividualAddressRange.TP, new ContinuousTreeSetWithRange(TP_ADDRESS_RANGE));
		individualAddresses.put(IndividualAddressRange.RF, new ContinuousTreeSetWithRange(MEDIA_ADDRESS_RANGE));
		individualAddresses.put(IndividualAddressRange.RF_TEMP, new ContinuousTreeSetWithRange(RF_TEMP_ADDRESS_RANGE));
	}

	/**
	 * The sets are emptied but stay in the map, so generation and removal keep finding them.
	 */
	@Override
	public synchronized void clear() {
		// Like generateAddress, this is synchronized.
		individualAddresses.get(IndividualAddressRange.RF).clear();
		individualAddresses.get(IndividualAddressRange.RF_TEMP).clear();
		individualAddresses.get(IndividualAddressRange.TP).clear();
	}

	@Activate
	protected void activate(ComponentContext ctxt) {
		Dictionary<String, Object> regProps = new Hashtable<String, Object>();
		// Passed under event.topics, so only events on these three topics reach this handler.
		String[] topics = new String[] { "com/welvera/knxng/services/product/ProductEvent/ADDED",
				"com/welvera/knxng/services/product/ProductEvent/UPDATED",
				"com/welvera/knxng/services/product/ProductEvent/RESET" };
		regProps.put("event.topics", topics);
		// Registered through the bundle context rather than declared on the component; deactivate
		// undoes this.
		registerService = ctxt.getBundleContext().registerService(EventHandler.class.getName(), this, regProps);
	}

	@Deactivate
	protected void deactivate() {
		if (registerService != null) {
			registerService.unregister();
			// Reset to null so a second deactivate does not unregister again.
			registerService = null;
		}
	}

	@Override
	public synchronized IndividualAddress generateAddress(Product product) throws AddressingException {
		if (product == null) {
			throw new AddressingException("Cannot get a new address from a null product.", AddressingExceptionCode.UNKNOWN_ERROR);
		}
		// Routes through the media type; if that media maps to no range, the null-range error
		// below is thrown.
		return generateAddress(product.getMedia());
	}

	public synchronized IndividualAddress generateAddress(MediaType type) throws AddressingException {
		return generateAddress(IndividualAddressRange.getRangeFromMediaType(type));
	}

	public synchronized IndividualAddress generateAddress(IndividualAddressRange range) throws AddressingException {
		if (range == null) {
			throw new AddressingException("Cannot get a new address from a null Range.", AddressingExceptionCode.UNKNOWN_ERROR);
		}
		ContinuousTreeSetWithRange addresses = individualAddresses.get(range);
		// A null result is reported as NO_FREE_ADDRESS.
		Integer newValue = addresses.generateNewItem();
		if (newValue == null) {
			throw new AddressingException("Could not find an unused address.", AddressingExceptionCode.NO_FREE_ADDRESS);
		}
		return new IndividualAddress(newValue);
	}

	@Override
	public void initializeWithProducts(Collection<Product> products) {
		if (products == null) {
			return;
		}
		List<IndividualAddress> individualAddressList = new ArrayList<IndividualAddress>();
		for (Product product : products) {
			// Products without an individual address yet are skipped, since getMedia is called on
			// every element below.
			if (product.getIndividualAddress() != null) {
				individualAddressList.add(product.getIndividualAddress());
			}
		}
		initializeWithAddresses(individualAddressList);
	}

	public synchronized void initializeWithAddresses(Collection<IndividualAddress> newAddresses) {
		if (newAddresses == null) {
			return;
		}
		// Addresses are split by media; the RF_TEMP set is never rebuilt here.
		List<Integer> newRFItems = new ArrayList<Integer>();
		List<Integer> newTPItems = new ArrayList<Integer>();
		for (IndividualAddress individualAddress : newAddresses) {

			MediaType mediaType = individualAddress.getMedia();

			if (mediaType == null) {
				logger.error("Could not determine the MediaType of the address {}", individualAddress);
				// The address is logged and skipped, and the loop continues with the rest.
				continue;
			}
			// An address whose media is neither RF nor TP lands in neither list and is dropped
			// without a log entry.
			if (mediaType.equals(MediaType.RF)) {
				newRFItems.add(individualAddress.getAddress());
			}
			if (mediaType.equals(MediaType.TP)) {
				newTPItems.add(individualAddress.getAddress());
			}
		}
		// Runs even when both lists are empty, so an empty collection still reaches both initItems
		// calls with true.
		individualAddresses.get(IndividualAddressRange.TP).initItems(newTPItems, true);
		individualAddresses.get(IndividualAddressRange.RF).initItems(newRFItems, true);
	}

	public void remove(Product product) {
		if (product == null) {
			logger.error("Cannot remove a null product.");
			return;
		}
		// A product without an individual address passes null, which remove(IndividualAddress)
		// logs.
		remove(product.getIndividualAddress());
	}
	
	@Override
	public void remove(IndividualAddress address) {
		if (address == null) {
			logger.error("Cannot remove a null address.");
			return;
		}
		removeAddress(address.getMedia(), address);
	}

	private void removeAddress(MediaType mediaType, IndividualAddress address) {
		// A media type that maps to no range yields a null range, which the next overload logs and
		// ignores.
		removeAddress(IndividualAddressRange.getRangeFromMediaType(mediaType), address);
	}

	public synchronized void removeAddress(IndividualAddressRange range, IndividualAddress address) {
		if (range == null || address == null) {
			logger.error("removeAddress : Parameters mediaType and address can not be null");
			return;
		}
		individualAddresses.get(range).remove(address.getAddress());
	}

	public void doHandleEvent(Event event) {
		switch (event.getTopic()) {
		case "com/welvera/knxng/services/product/ProductEvent/ADDED":
		case "com/welvera/knxng/services/product/ProductEvent/UPDATED":
			// Rien à faire pour ces événements
			break;
		case "com/welvera/knxng/services/product/ProductEvent/RESET":
			// The reset event carries the address as an Integer property, and a missing property
			// is ignored; the IndividualAddress built from the bare number supplies the media used
			// to find the range.
			Integer address = (Integer) event.getProperty("product.address");
			if (address != null) {
				remove(new IndividualAddress(address));
			}
			break;
		default:
			logger.warn("An event was received on topic {}, but I don't know what I should do with it.", event.getTopic());
		}
	}

	public boolean isIndividualAddressEmpty() {
		// True only when all three sets are empty.
		return getIndividualAddresses().get(IndividualAddressRange.RF).isEmpty() && getIndividualAddresses().get(IndividualAddressRange.TP).isEmpty()
				&& getIndividualAddresses().get(IndividualAddressRange.RF_TEMP).isEmpty();
	}
}
