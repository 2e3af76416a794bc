/*
 * Request-response provider for serial number discovery. It validates a request of the supported
 * type, then pushes each L_Data_cEMI in its FRAMES property onto the data link through
 * KnxMediaService. The supported types come from the component property set in the annotations and
 * are read through the ComponentContext stored at activation, so activate must run before
 * getSupportedRequests or processRequest. The media service is supplied through bind and unbind.
 */
package com.welvera.easy.services.productdiscovery.requestresponse.impl;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.knxng.services.requestresponse.RequestProvider;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
@Property(name = "supportedRequests", value = SerialNumberRequestConstants.SERIAL_NUMBER_DISCOVERY)
public class SerialNumberRequestProvider implements RequestProvider {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private KnxMediaService knxMediaService;

    protected ComponentContext componentContext;

    @Activate
    public void activate(ComponentContext componentContext) {
        this.componentContext = componentContext;
    }

    @Override
    public List<String> getSupportedRequests() {
        String[] supportedRequests = PropertiesUtils.toStringArray(componentContext.getProperties()
                .get("supportedRequests"));
        return Arrays.asList(supportedRequests);
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        validateRequest(request);

        Response response = new Response(request);
        // The response starts as DONE and turns to ERROR on any failed send, but the loop keeps
        // going. With three frames where the second fails, all three are tried and the result is
        // ERROR.
        response.setState(MessageState.DONE);
        @SuppressWarnings("unchecked")
        Collection<cEMI> frames = (Collection<cEMI>) request.getProperties().get(SerialNumberRequestConstants.FRAMES);
        for (cEMI frame : frames) {
            try {
                // Frames that are not L_Data_cEMI are skipped without changing the state.
                if (frame instanceof L_Data_cEMI){
                    // A false return and a KnxMediaServiceException both count as a failed send.
                    if (!knxMediaService.rawDataRequestOnDataLink((L_Data_cEMI) frame)) {
                        logger.error("Could not send the frame {}, dataRequest returned false", frame);
                        response.setState(MessageState.ERROR);
                    }
                }
            } catch (KnxMediaServiceException e) {
                logger.error("Could not send the frame {} ", frame, e);
                response.setState(MessageState.ERROR);
            }
        }
        return response;
    }

    /**
     * Checks run in order: null request, unsupported type, then a missing FRAMES property. Each
     * failure throws ValidationException.
     */
    private void validateRequest(Request request) {
        if (request == null) {
            throw new ValidationException(RequestResponseExceptionCode.NO_REQUEST.toString(), "The request is null");
        }
        if (!getSupportedRequests().contains(request.getType())) {
            throw new ValidationException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED.toString(), "The request "
                    + request.getType() + " is not supported by this provider");
        }
        if (request.getProperties().get(SerialNumberRequestConstants.FRAMES) == null) {
            throw new ValidationException("frames", "There is no frame for the serial number request");
        }
    }

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        return requests;
    }

    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    protected void unbindKnxMediaService(KnxMediaService service) {
        // Clears the field only when the departing service is the bound one, so unbinding an older
        // instance after a newer bind keeps the newer one.
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }
}
