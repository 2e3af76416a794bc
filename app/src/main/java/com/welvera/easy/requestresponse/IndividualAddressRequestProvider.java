/*
 * Serves five request types about device individual addresses by dispatching on the request type
 * to private handlers. Each handler calls the injected IndividualAddressService and turns its
 * outcome into a Response state of DONE or ERROR. Addressing failures are logged and reported
 * through that state rather than thrown. The component runtime sets and clears the service
 * reference through the bind and unbind methods, and the handlers use it without a null check.
 * Availability checks are handed to IndividualAddressRunnable on a new thread and are not awaited.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.services.address.IndividualAddressService;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Property(name = "supportedRequests", value = { "writeIndividualAddress",
		"availableIndividualAddress", "writeAddressProgMode", "checkAndWriteAddress", "readAddressesProgMode" })
public class IndividualAddressRequestProvider extends AbstractProductRequestProvider {
	
	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private IndividualAddressService individualAddressService;

	@Override
	public Response treatRequest(Request request) throws RequestResponseException {
		// A type outside the five cases falls to default and returns this fresh Response, which is
		// not built from the request and gets no state here.
		Response response = new Response();
		switch (request.getType()) {
		case "writeIndividualAddress":
			response = writeIndividualAddress(request);
			break;
		case "availableIndividualAddress":
			response = isAddressAvailable(request);
			break;
		case "checkAndWriteAddress":
			response = checkAndWriteIndividualAddress(request);
			break;
		case "writeAddressProgMode":
			response = writeAddressProgMode(request);
			break;
		case "readAddressesProgMode":
			response = readAddressesProgMode(request);
			break;
		default:
			break;
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	private Response readAddressesProgMode(Request request) {
		// On success the addresses read in programming mode go under the IndividualAddresses key,
		// and the state is left as the Response constructor set it; on AddressingException only
		// the ERROR state is set.
		Response response = new Response(request);
		try {
			Collection<IndividualAddress> individualAddresses = individualAddressService.readAddressesProgMode();
			response.getProperties().put("IndividualAddresses", individualAddresses);
		} catch (AddressingException e) {
			logger.error("ProductRequestProvider : error occurs during the operation readIndividualAddresses", e);
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	private Response checkAndWriteIndividualAddress(Request request) {
		Response response = new Response(request);
		Map<String, Object> properties = request.getProperties();
		// Both inputs go through PropertiesProcessor and are converted to their target classes,
		// unlike writeAddressProgMode and writeIndividualAddress, which cast or parse directly; a
		// null result for either leads to the ERROR branch.
		IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, properties.get("IndividualAddress"));
		SerialNumber sn = new PropertiesProcessor().process(SerialNumber.class, properties.get("SerialNumber"));
	
		if (address != null && sn!=null) {
			// The write runs only after the service reports the address free; a taken address is
			// logged and reported as ERROR without writing to the product.
			if (individualAddressService.isAddressAvailable(address)) {
				try {
					individualAddressService.writeAddress(sn,address);
					response.setState(MessageState.DONE);
				} catch (AddressingException e) {
					logger.error("error while writing address {} on product of sn {}", address, sn, e);
					response.setState(MessageState.ERROR);
				}
			} else {
				logger.error("address {} is not available for product {}", address, sn);
				response.setState(MessageState.ERROR);
			}
		} else {
			logger.error("null address or serial number");
			response.setState(MessageState.ERROR);
		}

		return response;
	}

	private Response writeAddressProgMode(Request request) {

		Map<String, Object> properties = request.getProperties();
		// Here the property must already be an IndividualAddress object; any other type, such as a
		// String, fails this cast with a ClassCastException that is not caught in this method.
		IndividualAddress address = (IndividualAddress) properties.get("IndividualAddress");
		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();

		try {
			if (address == null) {
				response.setState(MessageState.ERROR);
			} else {

				individualAddressService.writeAddressProgMode(address);
				responseProperties.put("IndividualAddress", address);
				response.setState(MessageState.DONE);

				// make a cooldown time required when the device write the address
				Thread.sleep(400);
			}
		} catch (AddressingException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while writing address in Prog Mode", e);
		} catch (InterruptedException e) {
			// DONE was set before the sleep, so an interrupt leaves that state in place;
			// re-setting the interrupt flag lets code further up the thread still see the
			// interruption.
			logger.error("Error when waiting for writeAddressProdMode finish", e);
			Thread.currentThread().interrupt();
		}

		// The response properties are replaced on every path, so an ERROR response carries an
		// empty map and a successful one carries only the written address.
		response.setProperties(responseProperties);

		return response;
	}

	private Response writeIndividualAddress(Request request) throws RequestResponseException {

		Map<String, Object> properties = request.getProperties();
		// Unlike writeAddressProgMode, both values arrive as strings and are parsed here into
		// SerialNumber and IndividualAddress; the success response carries the parsed address
		// object.
		String snString = (String) properties.get("SerialNumber");
		String addressString = (String) properties.get("IndividualAddress");
		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();

		try {

			if (addressString == null || snString == null) {
				response.setState(MessageState.ERROR);
			} else {

				SerialNumber serialNumber = new SerialNumber(snString);
				IndividualAddress address = new IndividualAddress(addressString);
				individualAddressService.writeAddress(serialNumber, address);
				responseProperties.put("IndividualAddress", address);
				response.setState(MessageState.DONE);
			}
		} catch (AddressingException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while writing individual Address", e);
		}

		response.setProperties(responseProperties);

		return response;
	}

	private Response isAddressAvailable(Request request) throws RequestResponseException {

		Map<String, Object> properties = request.getProperties();
		IndividualAddress address = (IndividualAddress) properties.get("IndividualAddress");
		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();

		if (address == null) {
			response.setState(MessageState.ERROR);
		} else {
			// the availability check runs on its own thread; the response does not wait for it
			new Thread(new IndividualAddressRunnable(individualAddressService, address)).start();
			// DONE only means the check was started; its outcome is not placed in the response,
			// whose properties stay empty.
			response.setState(MessageState.DONE);
		}
		response.setProperties(responseProperties);
		return response;
	}

	protected List<OptimizationStep> getOptimizationSteps() {
		// An empty list, so no OptimizationStep is applied to these request types.
		return Collections.emptyList();
	}

	protected void bindIndividualAddressService(final IndividualAddressService individualAddressService) {
		this.individualAddressService = individualAddressService;
	}

	protected void unbindIndividualAddressService(final IndividualAddressService service) {
		// Clearing only when the same instance is passed keeps a replacement service that was
		// bound before the old one was unbound.
		if (individualAddressService == service) {
			individualAddressService = null;
		}
	}

}
