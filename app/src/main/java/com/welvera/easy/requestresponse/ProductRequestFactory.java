package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.product.Product;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.List;

/**
 * This factory helps to create {@link Request} that can be easily send to the bus
 */
public class ProductRequestFactory {

	private ProductRequestFactory() {
		// This is a factory class
	}
	
	/**
	 * Builds a DD2 read for one product that is never persisted. The provider casts
	 * "IndividualAddress" straight back to IndividualAddress, so the object itself must be stored
	 * here, not its string form.
	 */
	public static Request createReadDD2Request (Product product) {
		//Create a request
		 RequestBuilder requestBuilder = new RequestBuilder();	
		//Initialize properties group, overrideMode, persist, errorMode, state, Nb retry
		requestBuilder.withGroup(getGroup(product));
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withPersist(false);
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		// A retry count only accompanies ErrorMode.RETRY. The requests in this class that use
		// IGNORE never set one.
		requestBuilder.withRetry(3);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withType("readDD2");
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withSkipConfigurationMode(true);
		return requestBuilder.build();
	}
	
	/**
	 * The group carries the product's media, which the provider parses back with
	 * MediaType.valueOf. The address is stored as an object because the provider reads it with a
	 * direct cast.
	 */
	public static synchronized Request createReadVersionRequest(Product product, IndividualAddress individualAddress, Integer configurationobjectIndex, boolean retry) {
		RequestBuilder requestBuilder = new RequestBuilder();
		requestBuilder.withGroup(getGroup(product));
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withPersist(false);
		// With retry false the request uses IGNORE and no retry count is set at all.
		if (retry) {
			requestBuilder.withErrorMode(ErrorMode.RETRY);
			requestBuilder.withRetry(3);
		} else {
			requestBuilder.withErrorMode(ErrorMode.IGNORE);
		}
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withType("readVersion");
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		// The index may be null; it is stored as given and the provider passes it on unchanged to
		// the version service.
		requestBuilder.withProperty("configurationObjectIndex", configurationobjectIndex);
		requestBuilder.withSkipDownloadableItem(true);
		return requestBuilder.build();
	}

	/**
	 * Address and serial number are stored as strings here, unlike the read requests, which store
	 * the IndividualAddress object. ProductRequestProvider does not handle this type.
	 */
	public static Request createWriteIndividualAddressRequest(Product product, SerialNumber serialNumber, IndividualAddress individualAddress, boolean persistRequest) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withState(MessageState.IDLE);
		// DirectMode 
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		// Define Type 
		requestBuilder.withType("writeIndividualAddress");
		// Add individual address and serial number to properties
		requestBuilder.withProperty("IndividualAddress", individualAddress.toString());
		requestBuilder.withProperty("SerialNumber", serialNumber.toString());
		requestBuilder.withGroup(getGroup(product));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode : the request will be try 3 consecutive times before error if product didn't response
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		// Persistence and downloadable-item handling always change together: a persisted request
		// also has its downloadable item fetched, a non-persisted one skips it.
		if (persistRequest) {
			// Define that the request is persistent so it will be save into a database in case of failure
			requestBuilder.withPersist(true);	
			// The downloadable item of the request will be downloaded in the request repository automatically
			requestBuilder.withSkipDownloadableItem(false);
		} else {
			// Define that the request is non persistent so it will not be save into a database in case of failure
			requestBuilder.withPersist(false);	
			// The downloadable item of the request will not be downloaded in the request repository automatically
			requestBuilder.withSkipDownloadableItem(true);
		}
		return requestBuilder.build();
	}
	
	/**
	 * Same type as the overload above, but with no group and no priority group set, and never
	 * persisted.
	 */
	public static Request createWriteIndividualAddressRequest(SerialNumber serialNumber, IndividualAddress individualAddress) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withState(MessageState.IDLE);
		// DirectMode 
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		// Define Type 
		requestBuilder.withType("writeIndividualAddress");
		// Add individual address and serial number to properties
		requestBuilder.withProperty("IndividualAddress", individualAddress.toString());
		requestBuilder.withProperty("SerialNumber", serialNumber.toString());
		// Define error mode : the request will be try 3 consecutive times before error if product didn't response
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		// Define that the request is non persistent so it will not be save into a database in case of failure
		requestBuilder.withPersist(false);	
		// The downloadable item of the request will not be download in the request repository automatically
		requestBuilder.withSkipDownloadableItem(true);
		return requestBuilder.build();
	}
	
	public static Request createAddressAvailableRequest(Product product, IndividualAddress individualAddress) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withState(MessageState.IDLE);
		// DirectMode 
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		// Define Type 
		requestBuilder.withType("availableIndividualAddress");
		// Add individual address to properties
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		requestBuilder.withGroup(getGroup(product));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		// Define that the request is non persistent so it will not be save into a database in case of failure
		requestBuilder.withPersist(false);
		// The downloadable item of the request will not be downloaded in the request repository automatically
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		return requestBuilder.build();
	}

	/**
	 * Addressed to a whole media group rather than one product, since the group name is built from
	 * the media alone.
	 */
	public static Request createReadAddressesProgModeRequest(MediaType media) {
		// this request be never saved in request repository or request reponse 
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withPersist(false);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withType("readAddressesProgMode");
		// create the request on the group of the specific media
		requestBuilder.withGroup(getGroup(media));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		requestBuilder.withSkipDownloadableItem(true);
		return requestBuilder.build();
	}

	/**
	 * Shares type "readProductSerialNumber" with createReadSerialNumberRequest, so both reach the
	 * same provider method. This one is scoped to a media group and retried; the other has no
	 * group, runs in batch mode and ignores errors.
	 */
	public static Request createRelearningSerialNumberRequest(MediaType media, IndividualAddress individualAddress) {
		// this request must never be saved in request repository 
		RequestBuilder requestBuilder = new RequestBuilder();
		// Add properties
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		requestBuilder.withPersist(false);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withType("readProductSerialNumber");
		// create the request on the group of the specific media
		requestBuilder.withGroup(getGroup(media));
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withSkipConfigurationMode(true);
		return requestBuilder.build();
	}

	public static Request createReadSerialNumberRequest(IndividualAddress individualAddress) { 
		// this request must never be saved in request repository and is not persistent, so never be saved into the database
		RequestBuilder requestBuilder = new RequestBuilder();
		// Priority -1 is the lowest value set anywhere in this class; the label requests use 2.
		requestBuilder.withPriority(-1);
		// Add properties
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		requestBuilder.withPersist(false);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		requestBuilder.withType("readProductSerialNumber");
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.IGNORE);
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withSkipConfigurationMode(true);
		return requestBuilder.build();
	}
	
	/**
	 * Always targets the TP media group whatever the address. The provider returns the result
	 * under "SerialNumbers".
	 */
	public static Request createReadSerialNumbersTPRequest(IndividualAddress individualAddress) { 
		// this request must never be saved in request repository and is not persistent, so never be saved into the database
		RequestBuilder requestBuilder = new RequestBuilder();
		// Add properties
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		requestBuilder.withPersist(false);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withGroup(getGroup(MediaType.TP));
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		requestBuilder.withType("readProductSerialNumbers");
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.IGNORE);
		requestBuilder.withSkipDownloadableItem(true);
		return requestBuilder.build();
	}
	
	/**
	 * Group from media then product id, e.g. ids {"TP", "42"} for a TP product with id 42. The
	 * provider later extracts the "media" part from this name.
	 */
	private static String getGroup (Product product) {
		MediaType mediaType = product.getMedia();
		String[] ids = new String[] {mediaType.toString(), String.valueOf(product.getId())};
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}
	
	/**
	 * Media-only group, e.g. {"RF"}, shared by every request built for that media.
	 */
	private static String getGroup (MediaType mediaType) {
		String[] ids = new String[] {mediaType.toString()};
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}

	public static Request createRfDiscoveryRequest() {
		RequestBuilder requestBuilder = createRfRequest("discoverRfProducts");
		return requestBuilder.build();
	}

	public static Request createReadRfDiscoveryResultRequest() {
		RequestBuilder requestBuilder = createRfRequest("readRfResults");
		return requestBuilder.build();
	}

	public static Request createPutRfProductsInProgModeRequest() {
		RequestBuilder requestBuilder = createRfRequest("setRfProductsInProgMode");
		return requestBuilder.build();
	}
	
	/**
	 * Shared setup for the three RF requests: never persisted, errors ignored, no retry, always on
	 * the RF media group. Only the type string differs.
	 */
	private static RequestBuilder createRfRequest(String type) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withPersist(false);
		requestBuilder.withSkipDownloadableItem(true);
		requestBuilder.withErrorMode(ErrorMode.IGNORE);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withGroup(getGroup(MediaType.RF));
		requestBuilder.withPriorityGroup(1);
		requestBuilder.withType(type);
		requestBuilder.withState(MessageState.IDLE);
		return requestBuilder;
	}
	
	public static Request createWriteLabelRequest(Product product, String label, String type, int objectIndex) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		// The product id is stored under "cachedid" besides the address; none of the
		// ProductRequestProvider handlers reads it.
		requestBuilder.withProperty("cachedid", product.getId());	
		requestBuilder.withState(MessageState.IDLE);
		// BatchMode 
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		// Define Type 
		requestBuilder.withType("requestProductWriteLabel");
		// Add properties
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productLabelValue", label);
		requestBuilder.withProperty("productLabelType", type);
		// objectIndex is autoboxed to Integer. The provider unboxes it with an (int) cast, so the
		// value must stay an integer.
		requestBuilder.withProperty("productLabelObjectIndex", objectIndex);
		requestBuilder.withGroup(getGroup(product));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		// The label write is retried and persisted, while the matching read ignores errors and is
		// not persisted.
		requestBuilder.withRetry(3);
		// Define that the request is persistent so it will be save into a database in case of failure
		requestBuilder.withPersist(true);	
		// The downloadable item of the request is not skipped
		requestBuilder.withSkipDownloadableItem(false);
		// set priority
		requestBuilder.withPriority(2);
		return requestBuilder.build();
	}
	
	public static Request createReadLabelRequest(Product product, String type, int objectIndex) {
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withState(MessageState.IDLE);
		// BatchMode 
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		// Define Type 
		requestBuilder.withType("requestProductReadLabel");
		// Add properties
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productLabelType", type);
		requestBuilder.withProperty("productLabelObjectIndex", objectIndex);
		requestBuilder.withGroup(getGroup(product));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.IGNORE);
		// Define that the request is non persistent so it will not be save into a database in case of failure
		requestBuilder.withPersist(false);	
		// The downloadable item of the request will not be download 
		requestBuilder.withSkipDownloadableItem(true);
		// set priority
		requestBuilder.withPriority(2);
		requestBuilder.withSkipConfigurationMode(true);
		return requestBuilder.build();
	}
	
	/**
	 * Write the repeater value of a product 
	 * @param repeater TRUE or FALSE
	 */
	public static Request createSetRepeaterRequest(Product product, boolean repeater) {
		// Persisted like the label write. "productRepeater" is stored as a boxed Boolean and
		// unboxed by the provider with a (boolean) cast.
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withState(MessageState.IDLE);
		// BatchMode 
		requestBuilder.withOverrideMode(OverrideMode.BATCH);
		// Define Type 
		requestBuilder.withType("requestProductWriteRepeater");
		// Add properties
		requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
		requestBuilder.withProperty("productRepeater", repeater);
		requestBuilder.withGroup(getGroup(product));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		// Define that the request is persistent so it will be save into a database in case of failure
		requestBuilder.withPersist(true);	
		// The downloadable item of the request is not skipped
		requestBuilder.withSkipDownloadableItem(false);
		return requestBuilder.build();
	}
	
	/**
	 * This request write an individual address on a product with inner request
	 */
	public static Request createWriteAddressProgModeRequestInnerRequest (IndividualAddress individualAddress, MediaType media, List<Request> innerRequests) {
		// innerRequests is passed to the builder unchanged. Type "writeAddressProgMode" is not
		// among the types ProductRequestProvider supports.
		RequestBuilder requestBuilder = new RequestBuilder();	
		requestBuilder.withPersist(false);
		requestBuilder.withState(MessageState.IDLE);
		requestBuilder.withOverrideMode(OverrideMode.DIRECT);
		requestBuilder.withType("writeAddressProgMode");
		// Add properties
		requestBuilder.withProperty("IndividualAddress", individualAddress);
		// create the request on the group of the specific media
		requestBuilder.withGroup(getGroup(media));
		// set priorityGroup
		requestBuilder.withPriorityGroup(1);
		// Define error mode 
		requestBuilder.withErrorMode(ErrorMode.RETRY);
		requestBuilder.withRetry(3);
		// The downloadable item of the request will not be download 
		requestBuilder.withSkipDownloadableItem(true);
		// Define inner requests
		requestBuilder.withInnerRequests(innerRequests);
		return requestBuilder.build();
	}
}
