/*
 * Sends product-level requests to the KNX bus through the RequestManager. These cover individual
 * address writes, reads of serial numbers, labels, versions and DD2 data, label and repeater
 * updates, restarts, and localization group address setup. Most operations build a Request with a
 * static factory and then either process it synchronously or only enqueue it. Synchronous calls
 * check the returned Event's topic against the FINISHED topic and read results from its
 * "responseProperties" map. The OSGi framework injects the four references through the bind/unbind
 * methods, and activate must run before writeTpAddress because the address check needs the stored
 * BundleContext. writeTpAddress, writeAddress(Product), readSerialNumber and readDD2 are
 * synchronized on the instance, so these calls never overlap with each other.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.LocalizationChannel;
import com.welvera.easy.channel.RestartType;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.easy.requestresponse.ProductRequestFactory;
import com.welvera.easy.requestresponse.RfRequestFactory;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.product.ProductKnxService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;
import com.welvera.osgi.fw.utils.exception.EntityException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Product OSGi service
 */
@Component
@Service(ProductKnxService.class)
public class ProductKnxServiceImpl implements ProductKnxService {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Carries every request this class sends; the bind and unbind methods below may replace it or
	 * set it to null.
	 */
	@Reference
	private RequestManager requestManager;
	@Reference
	private ChannelKnxService channelKnxService;
	/**
	 * Used only by the localization flow, both to load the channel and to persist its datapoint
	 * group addresses.
	 */
	@Reference
	private ChannelDAO channelDAO;
	@Reference
	private ChannelManager channelManager;
	
	/**
	 * Set once in activate and read only by isAddressAvailable to register a blocking event
	 * handler; it stays null until the component is activated.
	 */
	private BundleContext bc;
	
	@Activate
	void activate(ComponentContext ctxt ){
		bc = ctxt.getBundleContext();
	}

	/**
	 * Checks that the address is free before writing. isAddressAvailable returns false on a
	 * timeout or any other error, so those cases also raise ADDRESS_ALREADY_USED. Failures of the
	 * write itself are only logged, so a normal return does not prove the address was written.
	 */
	@Override
	public synchronized void writeTpAddress( Product product, IndividualAddress individualAddress, boolean persistRequest ) throws AddressingException {
		logger.debug("start write TP address");

		if( ! isAddressAvailable( product, individualAddress ) ){
			throw new AddressingException("Address already used", AddressingExceptionCode.ADDRESS_ALREADY_USED );
		}
		
		writeIndividualAddressOnBus( product, individualAddress, persistRequest );
	}

	/**
	 * Sends the write and waits for the reply. The product's in-memory address changes only when
	 * the reply topic is FINISHED; a null event, any other topic or a RequestResponseException
	 * leaves the product unchanged and is only logged.
	 */
	private void writeIndividualAddressOnBus( Product product, IndividualAddress individualAddress, boolean persistRequest ) {
		Request requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest( product, product.getSerialNumber(), individualAddress, persistRequest );
		
		try {
			Event eventResponse = requestManager.processRequestSynchronously( requestWrite );
			// The null check comes first because processRequestSynchronously may return no event.
			if (eventResponse != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(eventResponse.getTopic())) {
				//store the written address on the product
				product.setIndividualAddress( individualAddress );
			}
			else{
				logger.error("Error while writing individualAddress.");
			}
		} catch (RequestResponseException e) {
			logger.error("Error while writing individualAddress.", e);
		}
	}

	/**
	 * Returns true only when an AVAILABLE address event for this address arrives and its
	 * "AddressAvailable" property is true; every failure path leaves the default false.
	 */
	private boolean isAddressAvailable( Product product, IndividualAddress individualAddress )
	{
		boolean addressAvailable = false;
		Request requestAvailable = ProductRequestFactory.createAddressAvailableRequest( product, individualAddress );
	
		try {
			//wait for the address available event
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("IndividualAddress", individualAddress);
			// The handler is created before the request is added, so a reply that comes back
			// quickly is still captured.
			BlockingEventHandler blocker = BlockingEventHandlerFactory.getBlockingEventHandler(bc, properties, new String[]{ "com/welvera/knxng/services/product/AddressEvent/AVAILABLE" });
			logger.debug("waiting for read individual address", individualAddress);
			
			//request address availability
			addRequest(requestAvailable);			
			// Blocks with 5 as the wait limit; if no matching event arrives,
			// EventNotReceivedException skips the remaining steps and the method returns false.
			blocker.waitForBarrier(5);
		
			logger.debug("wait over for read individual address");
			// Only the first captured event is read; any later matching events are ignored.
			Event expectedEvent = blocker.getEvents().get(0);
			// The property is cast to Boolean and unboxed into the primitive result.
			addressAvailable = (Boolean) expectedEvent.getProperty("AddressAvailable");
				
			logger.debug("end write address ", individualAddress);
		} catch( EntityException | EventNotReceivedException e ) {
			logger.error("Error while reading individualAddress.", e);
		}
	
		return addressAvailable;
	}
	
	@Override
	public synchronized void writeAddress( Product product ) throws AddressingException{
		logger.debug("start write address");

		Request requestWrite = null;

		switch (product.getMedia()) {
		case TP:
			requestWrite = ProductRequestFactory.createWriteIndividualAddressRequest( product, product.getSerialNumber(), product.getIndividualAddress(), true );
			break;
		case RF:
			requestWrite = RfRequestFactory.createWritePincodeDomainIndividualAddress( product.getIndividualAddress(), product);
			break;
		default:
			logger.error( "unknown media " + product.getMedia() + " for product " + product.getId()) ;
			break;
		}
		
		// requestWrite is still null here only when the media matched no case.
		if( requestWrite != null ){
			//write individual address
			try {
				requestManager.processRequestSynchronously(requestWrite);
			} catch (RequestResponseException e) {
				throw new AddressingException( e, AddressingExceptionCode.UNKNOWN_ERROR );
			} 
		}
	}
	
	@Override
	public void writeAddress( List<Product> products ) throws AddressingException{
		Collection<Request> requests = getWriteAddressRequests( products );
		
		//write individual addresses
		try {
			requestManager.processRequestSynchronously( requests );
		} catch (RequestResponseException e) {
			throw new AddressingException( e, AddressingExceptionCode.UNKNOWN_ERROR );
		}
	}
	
	/**
	 * A null list gives an empty collection. Products with unknown media are logged and skipped,
	 * so for example a list of TP, RF and one other media type yields two requests.
	 */
	private Collection<Request> getWriteAddressRequests( List<Product> products ){
		Collection<Request> writeAddressRequests = new ArrayList<Request>();

		if( products != null ){
			for( Product product : products ){
				switch(product.getMedia()) {
				case TP:
					writeAddressRequests.add( ProductRequestFactory.createWriteIndividualAddressRequest( product, product.getSerialNumber(), product.getIndividualAddress(), true) );
					break;
				case RF:
					writeAddressRequests.add( RfRequestFactory.createWritePincodeDomainIndividualAddress( product.getIndividualAddress(), product));
					break;
				default:
					logger.error( "unknown media " + product.getMedia() + " for product " + product.getId() );
				}
			}
		}
		return writeAddressRequests;
	}
	
	/**
	 * Unlike the other reads here, this method does not check the reply topic before taking the
	 * "SerialNumbers" entry from the response map. A RequestResponseException is passed on to the
	 * caller.
	 */
	@Override
	public Collection<SerialNumber> readSerialNumbersByAddress(IndividualAddress address ) throws RequestResponseException{
		//create request
		Request readSnByIndividualAddressesRequest = ProductRequestFactory.createReadSerialNumbersTPRequest( address );
		
		//process
		Event event = requestManager.processRequestSynchronously(readSnByIndividualAddressesRequest);
		Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
		return (Collection<SerialNumber>) responseProperties.get("SerialNumbers");
	}
	
	@Override
	public Set<IndividualAddress> readIndividualAddressesOfProductsInAddressingMode() throws RequestResponseException
	{
		//create request
		Request readIndividualAddressesRequest = ProductRequestFactory.createReadAddressesProgModeRequest(MediaType.TP);
		
		//process
		Event event = requestManager.processRequestSynchronously(readIndividualAddressesRequest);
		// When no response event comes back, or the request ended in error (an event without
		// response properties), an empty set is returned instead of null.
		if(event != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals(event.getTopic()))
		{
			// The cast assumes the reply stores a Set under "IndividualAddresses".
			Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
			return (Set<IndividualAddress>) responseProperties.get("IndividualAddresses");
		}		
		return new HashSet<IndividualAddress>();
	}
	
	@Override
	public String readLabel( Product product, String type, int objectIndex ) {
		String label = null;
		
		//create request
		Request requestRead = ProductRequestFactory.createReadLabelRequest( product, type, objectIndex );
	
		try {
			//process
			Event eventResponse = requestManager.processRequestSynchronously( requestRead );
			
			if( eventResponse != null && "com/welvera/knxng/services/requestEvent/Request/FINISHED".equals( eventResponse.getTopic() ) ) {
				Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
				label = (String) responseProperties.get( "productLabelValue" );
			}
			else{
				// The exception stays null when no event came back; it is read from
				// "productErrorException" only when an error event exists.
				Exception e = null;
				if( eventResponse != null){
					Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
					e = (Exception) responseProperties.get( "productErrorException" );
				}
				logger.error( "Error while reading Label " + type + " on Product " + product.getId(), e );
			}
		} catch (RequestResponseException e) {
			logger.error( "error in reading Label request to request manager", e );
		}

		return label;
	}
	
	@Override
	public synchronized SerialNumber readSerialNumber( Product product ) throws ProductException
	{
		// The request is built from the product's media and current individual address, so the
		// product must already have an address assigned.
		Request requestSN = ProductRequestFactory.createRelearningSerialNumberRequest( product.getMedia(), product.getIndividualAddress() );
		SerialNumber readSerialNumber = null;
	
		try {
			Event eventResponse = requestManager.processRequestSynchronously( requestSN );
			
			if( eventResponse == null || !"com/welvera/knxng/services/requestEvent/Request/FINISHED".equals( eventResponse.getTopic() ) ) {
				Exception e = null;
				if( eventResponse != null){
					Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
					e = (Exception) responseProperties.get( "productErrorException" );
				}
				logger.error( "Error while reading SerialNumber on Product " + product.getId(), e );
				throw new ProductException( e, ProductExceptionCode.REQUEST_ERROR );
			}
			Map<String, Object> responseProperties = (Map<String, Object>) eventResponse.getProperty("responseProperties");
			readSerialNumber = (SerialNumber) responseProperties.get( "product.serialNumber" );
			return readSerialNumber;
		} catch (RequestResponseException e) {
			logger.error( "error in reading SerialNumber request to request manager", e );
			throw new ProductException( e, ProductExceptionCode.REQUEST_ERROR );
		}
	}
	
	@Override
	public void updateProductLabelOnBus(Product product, String type, String label, int objectId )
	{
		try {
		//create request
		Request createLabelWriteRequest = ProductRequestFactory.createWriteLabelRequest( product, label, type, objectId );
		requestManager.addRequest(createLabelWriteRequest);

		}catch( RequestResponseException e ){
			logger.error( "error while adding request to request manager", e );
		}
	}
	
	@Override
	public void updateProductRepeaterOnBus(Product product, boolean repeater)
	{
		Request createSetRepeaterRequest = ProductRequestFactory.createSetRepeaterRequest( product, repeater );
		try {
			requestManager.addRequest( createSetRepeaterRequest );
		} catch ( RequestResponseException e ) {
			logger.error( "error while adding request to request manager", e );
		}
	}
	
	@Override
	public synchronized DD2 readDD2( Product product ) throws DDReaderException
	{
		logger.debug("start readDD2");
		
		Request request = ProductRequestFactory.createReadDD2Request( product );

		try {
			Event eventResponse = requestManager.processRequestSynchronously(request);
			return getDD2( eventResponse );
		} catch (RequestResponseException e) {
			throw new DDReaderException("Impossible to add request", ProductExceptionCode.REQUEST_ERROR, e);
		}
	}
	
	@Override
	public void writeLocalizationGroupAddresses(SecProduct product) throws ProductException
	{
		//get channel from DAO
		LocalizationChannel localizationChannel = channelDAO.getLocalizationChannel(product);

		//complete channel with individual group addresses
		completeLocalizationChannelWithGroupAddresses(localizationChannel);

		//write and confirm datapoint group address
		channelKnxService.writeLocalizationGroupAddresses( localizationChannel );

		//persist
		persist(localizationChannel);
	}
	
	@Override
	public void readVersion( Product product ) throws ProductException
	{
		readVersion( product, true );
	}
	
	@Override
	public void readVersion( Product product, boolean retry ) throws ProductException
	{
		Request request = ProductRequestFactory.createReadVersionRequest( product, product.getIndividualAddress(), product.getConfigurationObjectIndex(), retry );

		try {
			Event eventResponse = requestManager.processRequestSynchronously(request);
			product.setVersion( getVersion( eventResponse ) );
			logger.debug("Version found : {}",product.getVersion());
		} catch (RequestResponseException e) {
			throw new ProductException("Impossible to get version of the product", e, ProductExceptionCode.REQUEST_ERROR);
		}
	}
	
	@Override
	public void restartProduct(Channel channel, RestartType restartType) throws ChannelException
	{
		Request productRestartRequest = MasterResetRequestFactory.createProductRestartRequest(channel, restartType, false);
		try {
			requestManager.addRequest( productRestartRequest );
		} catch (RequestResponseException e) {
			throw new ChannelException("The update of the parameter of the channel " + channel.getId()
					+ " necessitates a restart request, and this request could not be handled by the request manager.",
					e, ChannelExceptionCode.REQUEST_ERROR);
		}
	}
	
	@Override
	public void restartProduct(Product product, RestartType restartType) throws ProductException
	{
		Request restartRequest = MasterResetRequestFactory.createProductRestartRequest(product, restartType, true);
		try {
			requestManager.processRequestSynchronously(restartRequest);
		} catch (RequestResponseException e) {
			logger.error("Could not restart the product {}", product.getId(), e);
			throw new ProductException("Could not restart a product.", e, ProductExceptionCode.REQUEST_ERROR);
		}
	}
	
	/**
	 * Returns the DD2 contained in the event in case there is one, null if not
	 * 
	 * @param event
	 *            event
	 * 
	 * @return DD2, null if not found
	 */
	private DD2 getDD2(Event event) {
		DD2 dd2Event = null;
		if (event != null) {
			Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
			if (responseProperties != null) {
				// The raw bytes are wrapped as they come; nothing here checks their length.
				byte[] dd2Bytes = (byte[]) responseProperties.get("DD2");
				if (dd2Bytes != null) {
					dd2Event = new DD2(dd2Bytes);
					logger.debug("DD2 found : {}", dd2Event);
				}
			}
		}
		return dd2Event;
	}
	
	/**
	 * Returns the version contained in the event in case there is one, null if not
	 * 
	 * @param event
	 *            event
	 * 
	 * @return version, null if not found
	 */
	private Integer getVersion(Event event) {
		// The version comes from the "product.version" key and is cast to Integer.
		Map<String, Object> responseProperties = (Map<String, Object>) event.getProperty("responseProperties");
		Integer versionNumber = null;
		if (responseProperties != null) {
			versionNumber = (Integer) responseProperties.get("product.version");
		}
		return versionNumber;
	}
	
	/**
	 * fill localization datapoints of the channel with the corresponding group addresses
	 * @param localizationChannel
	 * @throws ProductException	if localizationChannel is null
	 */
	private void completeLocalizationChannelWithGroupAddresses(LocalizationChannel localizationChannel) throws ProductException
	{
		// Raising PARAMETER_ERROR here stops writeLocalizationGroupAddresses before any bus write
		// or persistence.
		if(localizationChannel == null){
			throw new ProductException("localization channel is null", ProductExceptionCode.PARAMETER_ERROR);
		}
		
		DataPoint channelActivationDatapoint = localizationChannel.getChannelActivationDatapoint();
		if( channelActivationDatapoint != null ){
			// Each datapoint gets a fixed shared group address first, then one derived from the
			// product's individual address, so it always holds both.
			channelActivationDatapoint.add( new GroupAddress( 49407 ) );
			channelActivationDatapoint.add( calculateChannelActivationIndividualGroupAddress(localizationChannel) );

		}
		DataPoint localizationModeDatapoint = localizationChannel.getLocalizationModeDatapoint();
		
		if( localizationModeDatapoint != null ){
			localizationModeDatapoint.add( new GroupAddress( 49152 ) );
			localizationModeDatapoint.add( calculateLocalizationModeIndividualGroupAddress(localizationChannel) );
		}
	}
	
	/**
	 * Calculate the channel activation individual group address
	 * @param localizationChannel
	 */
	private GroupAddress calculateChannelActivationIndividualGroupAddress(LocalizationChannel localizationChannel)
	{
		// The result is 49153 plus the product address's offset above LOWER_BOUND_TP; a product at
		// LOWER_BOUND_TP + 5 gets 49158.
		int gap = 49153 - IndividualAddressConstants.LOWER_BOUND_TP;
		return new GroupAddress(localizationChannel.getProductIndividualAddress().getAddress() + gap);
	}
	
	/**
	 * Calculate the localization mode individual group address
	 * @param localizationChannel
	 */
	private GroupAddress calculateLocalizationModeIndividualGroupAddress(LocalizationChannel localizationChannel)
	{
		// Same offset rule with base 49409: a product at LOWER_BOUND_TP + 5 gets 49414.
		int gap = 49409 - IndividualAddressConstants.LOWER_BOUND_TP;
		return new GroupAddress(localizationChannel.getProductIndividualAddress().getAddress() + gap);
	}
	
	/**
	 * Persist the datapoint group addresses
	 * @param localizationChannel
	 * @throws ProductException
	 */
	private void persist(LocalizationChannel localizationChannel) throws ProductException
	{
		try {
			// Saves the activation datapoint first, then the localization mode datapoint. A
			// ChannelException from either call is rethrown as PARAMETER_ERROR, so the second
			// update may not run.
			channelDAO.updateDatapointGroupAddresses(localizationChannel, localizationChannel.getChannelActivationDatapoint());
			channelDAO.updateDatapointGroupAddresses(localizationChannel, localizationChannel.getLocalizationModeDatapoint());
		} catch (ChannelException e) {
			throw new ProductException("Impossible to persist group addresses of datapoint.", e, ProductExceptionCode.PARAMETER_ERROR);
		}
	}
	
	/**
	 * Turns a RequestResponseException into an EntityException so that isAddressAvailable can
	 * handle enqueue failures and missing events in one catch block.
	 */
	private void addRequest(Request request) throws EntityException
	{
		try {
			requestManager.addRequest(request);
		} catch (RequestResponseException e) {
			logger.error("Impossible to add channel request", e);
			throw new EntityException("Impossible to add channel request", e, ChannelExceptionCode.REQUEST_ERROR);
		}
	}

	/**
	 * Each bind simply replaces the field with the new instance.
	 */
	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
	/**
	 * Clears the field only when the instance being unbound is the one held, so a replacement
	 * bound before the old one is unbound is kept.
	 */
	protected void unbindRequestManager(RequestManager manager) {
		if (this.requestManager == manager) {
			this.requestManager = null;
		}
	}
	
	protected void bindChannelKnxService(ChannelKnxService channelKnxService ) {
		this.channelKnxService = channelKnxService;
	}
	
	protected void unbindChannelKnxService(ChannelKnxService service ) {
		if (this.channelKnxService == service) {
			this.channelKnxService = null;
		}
	}
	
	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}
	
	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}
	
	protected void bindChannelManager(ChannelManager channelManager) {
		this.channelManager = channelManager;
	}
	
	protected void unbindChannelManager(ChannelManager manager) {
		if (this.channelManager == manager) {
			this.channelManager = null;
		}
	}
}
