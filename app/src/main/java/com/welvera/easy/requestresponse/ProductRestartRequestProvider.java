/*
 * Handles productRestart requests as a component service. processRequest checks the request with
 * ProductRestartRequestValidator, and only when no validation error was recorded does
 * productRestart run. productRestart reads the product properties, picks a MasterResetService by
 * profile and media, and restarts the device at the given individual address. A restart that
 * succeeds also refreshes localization when that mode is on. The bound LocalizationManager is
 * shared state set and cleared by the bind and unbind methods.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.requestresponse.optimize.ProductRestartRequestKeyFactory;
import com.welvera.easy.services.address.MasterResetService;
import com.welvera.easy.services.localization.LocalizationManager;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.ReferenceStrategy;
import org.apache.felix.scr.annotations.Service;

/**
 * Registered for request type productRestart; the masterResetServices reference uses the lookup
 * strategy, so reset services are fetched when needed rather than injected into a field, and at
 * least one must be available.
 */
@Component
@Service
@Property(name = "supportedRequests", value = "productRestart")
@Reference(name = "masterResetServices",
           referenceInterface = MasterResetService.class,
           cardinality = ReferenceCardinality.MANDATORY_MULTIPLE,
           policy = ReferencePolicy.STATIC,
           strategy = ReferenceStrategy.LOOKUP)
public class ProductRestartRequestProvider extends AbstractResetRestartRequestProvider {

    /**
     * Set and cleared through bindLocalizationManager and unbindLocalizationManager;
     * productRestart reads it after each restart that does not throw.
     */
    @Reference
    LocalizationManager localizationManager;

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // A new validator on each call, built from this provider's supported request types.
        AbstractRequestValidator validator = new ProductRestartRequestValidator(getSupportedRequests());
        Response response = null;
        try {
            validator.validate(request);
        } catch (ValidationException e) {
            logger.error("An error occurred while validating a request. ", e);
            response = new Response(request);
            response.setState(MessageState.ERROR);
        }

        // Restarts only for type productRestart with no recorded validation error; any other type
        // that passes validation leaves response null, and that null is returned.
        if (request.getType().equals("productRestart") && (response == null || !response.getState().equals(MessageState.ERROR))) {
            response = productRestart(request);
        }
        return response;
    }

    private Response productRestart(Request request) throws RequestResponseException {
        Map<String, Object> properties = request.getProperties();
        // Profile and media are parsed by enum constant name; of the properties read here, only
        // the profile and the individual address are checked by the validator beforehand.
        ProductProfile profile = ProductProfile.valueOf((String) properties.get("product.profile"));
        IndividualAddress address = new IndividualAddress((String) properties.get("IndividualAddress"));
        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get(
                "product.serialNumber"));
        MediaType mediaType = MediaType.valueOf((String) properties.get("product.media"));
        String configurationObjectIndexAsString = (String) properties.get(
                "configurationObjectIndex");
        // Optional index: "5" becomes 5, while a missing key yields null, which is passed to
        // restart unchanged.
        Integer configurationObjectIndex = configurationObjectIndexAsString != null
            ? Integer.valueOf(configurationObjectIndexAsString)
            : null;
        Response response = new Response(request);
        try {
            MasterResetService masterResetService = getMasterResetService(profile, mediaType);
            masterResetService.restart(address, configurationObjectIndex, serialNumber);
            if (localizationManager.isLocalizationModeActivated()) {
                localizationManager.refreshLocalizationModeAndItems();
            }
            response.setState(MessageState.DONE);
        } catch (MasterResetException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while product restart", e);
        }
        return response;
    }

    /**
     * Returns a fresh list on each call holding one DuplicateOptimizer, built from the supported
     * request types and a ProductRestartRequestKeyFactory.
     */
    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        List<OptimizationStep> optimizationSteps = new ArrayList<>();
        optimizationSteps.add(new DuplicateOptimizer(getSupportedRequests(), new ProductRestartRequestKeyFactory()));
        return optimizationSteps;
    }

    protected void bindLocalizationManager(LocalizationManager localizationManager) {
        this.localizationManager = localizationManager;
    }

    /**
     * Clears the field only when the departing instance is the one held, so unbinding an old
     * instance after a new one was bound keeps the newer one.
     */
    protected void unbindLocalizationManager(LocalizationManager localizationManager) {
        if (this.localizationManager == localizationManager) {
            this.localizationManager = null;
        }
    }
}
