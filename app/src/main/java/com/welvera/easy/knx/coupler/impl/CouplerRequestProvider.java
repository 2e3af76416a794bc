/*
 * Serves coupler requests from the request/response framework: processRequest picks a handler by
 * request type and returns its Response with state DONE or ERROR. Discovery starts the
 * discoverer's listening and then the coupler service's discovery. Relearn reads a configuration
 * from the coupler given by address and serial number, and write asks the coupler service to put
 * the coupler configuration on the bus. The two translation types share one handler that adds or
 * removes a translation between an rfGroupAddress and a tpGroupAddress. The handled types come
 * from the supportedRequests component property, read through the context saved at activation.
 */
package com.welvera.easy.knx.coupler.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.optimization.RequestCleaner;
import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Property(name = "supportedRequests", value = {
		"discoverCoupler",
		"relearnConfigurationCoupler",
		"writeCoupler",
		"removeTranslation",
		"writeTranslation"})
public class CouplerRequestProvider extends AbstractRequestProvider implements
		RequestProvider {

	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Reference
	private KnxCouplerService couplerService;

	@Reference
	private CouplerDiscoverer couplerDiscoverer;
	// Set in activate; getSupportedRequests reads it, so it is null until activation.
	private ComponentContext componentContext;
	
	@Activate
	protected void activate(final ComponentContext ctxt){
		componentContext = ctxt;
	}

	public ComponentContext getComponentContext() {
		return componentContext;
	}
	
	@Override
	public Response processRequest(Request request) throws RequestResponseException {
    // Returned as is for a type no case matches, so such a request gets a Response not built from
    // the request.
    Response response = new Response();
    
	
    switch(request.getType()){
	    case "discoverCoupler":
	      response = discoverCoupler(request);
	      break;
	    case "relearnConfigurationCoupler":
	    	response = relearnConfigurationCoupler(request);
	    	break;
	    case "writeCoupler":
	    	response = writeConfigurationCoupler(request);
	    	break;
	    case "removeTranslation":
	    // Both translation types fall through to one handler, which switches on the type again.
	    case "writeTranslation":
	    	response = writeTranslationInCoupler(request);
	    	break;
    }
    return response;
  }

	private Response writeTranslationInCoupler(Request request) {
		Response response = new Response(request);
		// Checked before any address is parsed, so with no coupler the request fails without
		// reading its properties.
		if(!couplerService.isCouplerAvailable()){
			logger.error("No coupler Available to remove or add translation");
			response.setState(MessageState.ERROR);
			return response;
		}

		ExtendedGroupAddress rfGroupAddress = null;
		GroupAddress tpGroupAddress = null;
		
		// Each address is built only when its property is present; a missing one stays null and
		// the request ends in ERROR below.
		if(request.getProperties().get("rfGroupAddress") != null){
			rfGroupAddress = new ExtendedGroupAddress((String)request.getProperties().get("rfGroupAddress"));
		}
		if(request.getProperties().get("tpGroupAddress") != null){
			tpGroupAddress = new GroupAddress((String)request.getProperties().get("tpGroupAddress"));
		}
		
		try {
			// Both addresses are needed for either operation; for example a writeTranslation with
			// only rfGroupAddress set logs the null-address error and returns ERROR.
			if(rfGroupAddress != null && tpGroupAddress != null){
				switch(request.getType()){
					case "removeTranslation":
 						couplerService.removeTranslation(rfGroupAddress, tpGroupAddress);
						break;
					case "writeTranslation":
						couplerService.writeTranslationInCoupler(rfGroupAddress, tpGroupAddress);
						break;
					default:
		    			logger.warn("writeTranslationInCoupler: A request with an unknown type has been received: {}",request.getType());
		    			break;
				}
				// Reached after any inner branch, the unknown-type warning included.
				response.setState(MessageState.DONE);
			}else{
			    logger.error("One of the address to add or remove on translation is null");
			    response.setState(MessageState.ERROR);
			}
		} catch (KnxCouplerException e) {
		    logger.error("Error while remove or add translation in coupler", e);
		    response.setState(MessageState.ERROR);
		}
		return response;
	}

	private Response discoverCoupler(Request request) {
		Response response = new Response(request);
		// Listening starts before the coupler service starts discovery, and the response is DONE
		// at once without waiting for results.
		couplerDiscoverer.startListening();
		couplerService.startCouplerDiscovery();
		response.setState(MessageState.DONE);
		return response;
	}

	private Response relearnConfigurationCoupler(Request request) {
		Response response = new Response(request);
		// PropertiesProcessor turns the raw couplerAddress and couplerSerialNumber values into
		// typed objects for the relearn call.
		IndividualAddress ia = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties().get("couplerAddress"));
		SerialNumber sn = new PropertiesProcessor().process(SerialNumber.class, request.getProperties().get("couplerSerialNumber"));
		try {
			CouplerConfiguration relearnConfiguration = couplerService.relearnConfiguration(ia,sn);
			response.setState(MessageState.DONE);
			// On success the relearned configuration goes back to the caller under the
			// couplerConfiguration property; on failure no property is added.
			response.getProperties().put("couplerConfiguration", relearnConfiguration);
		} catch (KnxCouplerException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while getting coupler Configuration", e);
		}
		return response;
	}
	private Response writeConfigurationCoupler(Request request) {
		Response response = new Response(request);
		try {
			// Reads nothing from the request; only the outcome is reported through the state.
			couplerService.writeCouplerConfigurationToBus();
			response.setState(MessageState.DONE);
		} catch (KnxCouplerException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while getting coupler Configuration", e);
		}
		return response;
	}
	
	  @Override
	  public List<String> getSupportedRequests() {
	    // The names come from the supportedRequests property in the component annotation, so a new
	    // case in processRequest needs a matching entry there.
	    String[] supportedRequests = PropertiesUtils.toStringArray(componentContext.getProperties().get("supportedRequests"));
	    return Arrays.asList(supportedRequests);
	  }
	  
	  @Override
	  protected List<OptimizationStep> getOptimizationSteps() {
	    List<OptimizationStep> optimizationSteps = new ArrayList<OptimizationStep>();
	    
	    // The only optimization step, a RequestCleaner given the discoverCoupler type alone.
	    optimizationSteps.add(new RequestCleaner(Arrays.asList("discoverCoupler")));
	    return optimizationSteps;
	  }
	  
	  protected void bindCouplerService(KnxCouplerService couplerService) {
		this.couplerService = couplerService;
	  }
	
	  protected void unbindCouplerService(KnxCouplerService service) {
		// Unbind clears the field only for the currently bound service, so a late unbind of a
		// replaced service keeps the newer one.
		if (couplerService == service) {
		  couplerService = null;
		}
	  }
		
	  protected void bindCouplerDiscoverer(CouplerDiscoverer couplerDiscoverer) {
		this.couplerDiscoverer = couplerDiscoverer;
	  }
	
	  protected void unbindCouplerDiscoverer(CouplerDiscoverer discoverer) {
		if (couplerDiscoverer == discoverer) {
		  couplerDiscoverer = null;
		}
	  }
}
