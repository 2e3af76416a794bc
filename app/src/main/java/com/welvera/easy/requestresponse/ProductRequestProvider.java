/*
 * Dispatches product requests by their type string to handlers that either read DD2 data, a
 * version number, serial numbers or a label from a device address, or write a label or the
 * repeater setting. treatRequest is the entry point. Each handler builds a Response tied to the
 * request, takes the address and other inputs from the request properties, calls one injected
 * service, and sets DONE or ERROR depending on whether that service threw. The five service fields
 * are filled by Declarative Services through the bind methods at the end and cleared by the
 * matching unbind methods, so the handlers depend on those services being bound when a request
 * arrives. getOptimizationSteps adds one cleaning step limited to single serial number reads.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.DDReaderException;
import com.welvera.easy.address.exception.SerialNumberReaderException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.optimization.RequestCleaner;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.address.DD2ReaderService;
import com.welvera.easy.services.channel.LabelService;
import com.welvera.easy.services.product.ProductReadVersionNumberService;
import com.welvera.easy.services.product.ProductRfService;
import com.welvera.easy.services.relearning.ProductSNReaderService;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The supportedRequests values must match the case labels in treatRequest. A listed type without a
 * case gets back the blank Response, not tied to the request.
 */
@Component
@Service
@Property(name="supportedRequests", value={"readDD2", "readVersion", 
		"readProductSerialNumber", "requestProductWriteLabel", 
		"requestProductReadLabel", "requestProductWriteRepeater",
		"readProductSerialNumbers"})
public class ProductRequestProvider extends AbstractProductRequestProvider  {
	
	// Built from the runtime class, so a subclass instance logs under its own class name.
	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	// Each @Reference field below is set and cleared through the bind and unbind pair named after
	// it at the end of the class.
	@Reference
	private DD2ReaderService dd2ReaderService;
	@Reference
	private ProductSNReaderService productSerialNumberReaderService;
	@Reference
	ProductReadVersionNumberService versionNumberService;
	@Reference
	private LabelService labelService;
	@Reference
	private ProductRfService productRfService;
	
  
  // Each matched case hands the request to one private handler and returns that handler's Response
  // unchanged. Only readDD2 and readVersionNumber declare RequestResponseException.
  @Override
  public Response treatRequest(Request request) throws RequestResponseException { 
	Response response = new Response(); 
	// A null type throws NullPointerException from the string switch.
	switch (request.getType()) {
		case "readDD2":
			response = readDD2(request);
			break;
		case "readVersion":
			response = readVersionNumber(request);
			break;
		case "readProductSerialNumber":
			response = readProductSerialNumber(request);
			break;
		case "readProductSerialNumbers":
			response = readProductsSerialNumbers(request);
			break;
		case "requestProductWriteLabel":
			response = writeLabel(request);
			break;
		case "requestProductReadLabel":
			response = readLabel(request);
			break;
		case "requestProductWriteRepeater":
			response = writeRepeater(request);
			break;
		// Unknown types fall through and return the blank Response created above, with no state
		// set here.
		default:
			break;
	}
	
	return response;
  }
  

  @SuppressWarnings("unchecked")
  private Response readProductsSerialNumbers(Request request) {
	  Response response = new Response(request);
	  Map<String, Object> properties = request.getProperties();

	  // The bulk serial read, label and repeater handlers convert the address through
	  // PropertiesProcessor. The single reads instead cast it directly and need an
	  // IndividualAddress object.
	  IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, properties.get("IndividualAddress"));
	  try {
		  Collection<SerialNumber> serialNumbers = productSerialNumberReaderService.readProductSerialNumbers(address);
		  response.getProperties().put("SerialNumbers", serialNumbers);
		  // DONE is set only after the collection is stored. A SerialNumberReaderException skips
		  // both, and the caught branch marks ERROR with no "SerialNumbers" key.
		  response.setState(MessageState.DONE);
	  } catch (SerialNumberReaderException e) {
		  logger.error("ProductRequestProvider : error occurs during the operation read serial numbers", e);
		  response.setState(MessageState.ERROR);
	  }
	  return response;
  }
	  
  
  private Response writeLabel(Request request) {
	  Response response = new Response(request);
	  Map<String, Object> properties = request.getProperties();
	  IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, properties.get("IndividualAddress"));
	  // Value and type are cast to String, so a non-string entry throws ClassCastException, while
	  // a missing entry passes null on to the service.
	  String value = (String) request.getProperties().get("productLabelValue");
	  String type = (String) request.getProperties().get("productLabelType"); 
	  // Unboxing cast: a missing "productLabelObjectIndex" throws NullPointerException, and a
	  // non-Integer value throws ClassCastException.
	  int objectIndex = (int) request.getProperties().get("productLabelObjectIndex"); 

	  try {
		  labelService.writeProductLabel(address, value, type, objectIndex);
		  // No properties are set on success or failure, so the caller learns the outcome only
		  // from the state.
		  response.setState(MessageState.DONE);
	  } catch (ProductException e) {
		  logger.error("ProductRequestProvider : error occurs during the operation writeLabels", e);
		  response.setState(MessageState.ERROR);
	  }
	  return response;
  }
  
  private Response readLabel(Request request) {
	  Response response = new Response(request);
	  Map<String, Object> properties = request.getProperties();
	  IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, properties.get("IndividualAddress"));
	  // Takes the same inputs as writeLabel except the value. The object index follows the same
	  // unboxing rule, so a missing index throws before the service is called.
	  String type = (String) request.getProperties().get("productLabelType"); 
	  int objectIndex = (int) request.getProperties().get("productLabelObjectIndex"); 

	  // Built apart from the Response and set at the end, so the Response ends up holding only the
	  // keys put here, either "productLabelValue" or "productErrorException".
	  Map<String, Object> responseProperties = new HashMap<>();	
	try {
		String label = labelService.readProductLabel(address, type, objectIndex);
		responseProperties.put("productLabelValue", label);
		response.setState(MessageState.DONE);
	} catch (ProductException e) {
		  logger.error("ProductRequestProvider : error occurs during the operation writeLabels", e);
		  // On failure the exception itself is returned under "productErrorException". The map is
		  // set as the response properties in both outcomes.
		  responseProperties.put("productErrorException", e);
		  response.setState(MessageState.ERROR);
	}
	response.setProperties(responseProperties);
	
	return response;
  }

  /**
   * Read Serial number of a product 
   */
  private Response readProductSerialNumber(Request request) {
    Map<String, Object> properties = request.getProperties();
    IndividualAddress addr = (IndividualAddress)properties.get("IndividualAddress");
    Response response = new Response(request);
    // Stays empty unless the read succeeds, and it replaces the Response properties in every
    // outcome.
    Map<String, Object> responseProperties = new HashMap<String, Object>();
    
    // A null address gives ERROR without calling the reader, and the response then has no
    // "product.serialNumber".
    if(addr == null) {
      response.setState(MessageState.ERROR);
    } else {
    	SerialNumber sn = null;
    	try {
			// State and map are updated only after the read returns. If it throws, the catch sets
			// ERROR and "product.serialNumber" is never added.
			sn = productSerialNumberReaderService.readProductSerialNumber(addr);
	        response.setState(MessageState.DONE);
	        responseProperties.put("product.serialNumber", sn);
		} catch (SerialNumberReaderException e) {
	        response.setState(MessageState.ERROR);
			logger.error("Error while reading serial number", e);
		}
    }
    response.setProperties(responseProperties);
    return response;                  
  }

  // Follows the same flow as readProductSerialNumber, but the null check sits inside the try. On
  // success the byte array from the service is stored as is under "DD2". A DDReaderException
  // leaves the map empty and the state ERROR.
  private Response readDD2(Request request) throws RequestResponseException {
    Map<String, Object> properties = request.getProperties();
    IndividualAddress addr = (IndividualAddress)properties.get("IndividualAddress");
    
    Response response = new Response(request);
    Map<String, Object> responseProperties = new HashMap<String, Object>();

    byte[] readDD2 = null;
	try {
	    if(addr == null) {
	        response.setState(MessageState.ERROR);
	      } else {
		      readDD2 = dd2ReaderService.readDD2(addr);
		      response.setState(MessageState.DONE);
		      responseProperties.put("DD2", readDD2);
	      }
	} catch (DDReaderException e) {
        response.setState(MessageState.ERROR);
		logger.error("Error while reading DD2", e);
	}
    
    response.setProperties(responseProperties);
    return response;
  }
  
  private Response readVersionNumber(Request request) throws RequestResponseException {
	  Map<String, Object> properties = request.getProperties();
	  IndividualAddress addr = (IndividualAddress)properties.get("IndividualAddress");
	  // Cast to Integer without unboxing, so a missing entry passes null to the service instead of
	  // throwing here.
	  Integer configurationObjectIndex = (Integer)properties.get("configurationObjectIndex");
	  
	  Response response = new Response(request);
	  Map<String, Object> responseProperties = new HashMap<String, Object>();
	  // Media is taken from the request group, so the group must contain a media id. A name that
	  // is not a MediaType constant makes valueOf throw IllegalArgumentException.
	  MediaType mediaType = MediaType.valueOf(EasyGroupFormatter.getIdOf(request.getGroup(), "media"));
	  
	  // The code treats a null result as a failed read. No exception from this service is caught
	  // here, so anything it throws propagates out of treatRequest.
	  Integer versionNb = versionNumberService.readVersionNumber(addr, mediaType, configurationObjectIndex);
	  // Both outcomes end DONE; a failed read shows only as a missing "product.version" and a
	  // warning in the log.
	  if (versionNb == null) {
		  response.setState(MessageState.DONE);
		  logger.warn("Error when read version of product at {}", addr.toString());
	  } else {
		  response.setState(MessageState.DONE);
		  responseProperties.put("product.version", versionNb);
	  }
	  response.setProperties(responseProperties);
	  return response;
  }
   
  private Response writeRepeater(Request request) {
	  Response response = new Response(request);
	  Map<String, Object> properties = request.getProperties();
	  // Converted through PropertiesProcessor like the label handlers, not cast like the single
	  // reads.
	  IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, properties.get("IndividualAddress"));
	  // Same unboxing rule as the label index: a missing "productRepeater" throws
	  // NullPointerException.
	  boolean value = (boolean) request.getProperties().get("productRepeater");

	  try {
		  // Turns repeating on or off for the device at the address. As with writeLabel, no
		  // property map is set, so the Response keeps whatever properties it was constructed
		  // with.
		  productRfService.writeProductRepeater(address, value);
		  response.setState(MessageState.DONE);
	  } catch (ProductException e) {
		  logger.error("ProductRequestProvider : error occurs during the operation write Repeater", e);
		  response.setState(MessageState.ERROR);
	  }
	  return response;
  }
  
	protected List<OptimizationStep> getOptimizationSteps() {
		// A new list is built on each call, so changing the returned list does not affect later
		// calls.
		List<OptimizationStep> optimizationSteps = new ArrayList<OptimizationStep>();
		// Only "readProductSerialNumber" requests are given to the RequestCleaner step.
		optimizationSteps.add(new RequestCleaner(Arrays.asList("readProductSerialNumber")));
		return optimizationSteps;
	}
	/*
	 * DS injections
	 */
    protected void bindDd2ReaderService(DD2ReaderService dd2ReaderService) {
    	// Overwrites any earlier reference, so the most recently bound service is the one the
    	// handlers use.
    	this.dd2ReaderService = dd2ReaderService;
    }
    
    // Clears the field only if the departing instance is the bound one, so an unbind arriving
    // after a replacement bind leaves the new service in place.
    protected void unbindDd2ReaderService(DD2ReaderService service) {
    	if (this.dd2ReaderService == service) this.dd2ReaderService = null;
    }
    
    protected void bindProductSerialNumberReaderService(ProductSNReaderService productSerialNumberReaderService) {
    	// Shares one field with both serial number handlers, so unbinding it affects single and
    	// bulk reads alike.
    	this.productSerialNumberReaderService = productSerialNumberReaderService;
    }
    
    protected void unbindProductSerialNumberReaderService(ProductSNReaderService service) {
    	if (this.productSerialNumberReaderService == service) this.productSerialNumberReaderService = null;
    }
    
	protected void bindVersionNumberService(ProductReadVersionNumberService versionNumberService) {
		// The field is package-private, unlike the other four, so code in the same package can
		// also assign it directly without going through this method.
		this.versionNumberService = versionNumberService;
	}
	
	protected void unbindVersionNumberService(ProductReadVersionNumberService service) {
		if (this.versionNumberService == service) this.versionNumberService = null;
	}
	    
    protected void bindLabelService(LabelService labelService) {
    	this.labelService = labelService;
    }
    
    protected void unbindLabelService(LabelService service) {
    	if (this.labelService == service) this.labelService = null;
    }
    
    protected void bindProductRfService(ProductRfService productRfService) {
    	// Only writeRepeater uses this service.
    	this.productRfService = productRfService;
    }
    
    protected void unbindProductRfService(ProductRfService service) {
    	// Uses the same identity check as the other unbind methods, so a stale unbind cannot clear
    	// a newer binding.
    	if (this.productRfService == service) this.productRfService = null;
    }
}
