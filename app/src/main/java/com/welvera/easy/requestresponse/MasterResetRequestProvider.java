/*
 * An OSGi service that executes the "factoryReset", "tpResetBySn" and "checkfactoryResetTP"
 * requests. It validates each request, then dispatches on its type. A factory reset picks a
 * MasterResetService by profile and by media read from the group name, then optionally polls the
 * product's individual address by serial number until it reads back a factory address. A request
 * whose previous state was WAIT does not touch the product; it posts a RESETRETRYFROMFRONT event
 * and finishes DONE. individualAddressService is injected through the bind and unbind methods and
 * is read by all three request types.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.services.address.IndividualAddressService;
import com.welvera.easy.services.address.MasterResetService;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.ReferenceStrategy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;

/**
 * Master Reset request provider to factory reset, reset by Serial number or check the factory reset of a product/coupler.
 */
@Component
@Service()
@Property(name = "supportedRequests", value = {"factoryReset", "tpResetBySn", "checkfactoryResetTP"})
@Reference(name = "masterResetServices", referenceInterface = MasterResetService.class, cardinality = ReferenceCardinality.MANDATORY_MULTIPLE, policy = ReferencePolicy.STATIC, strategy = ReferenceStrategy.LOOKUP)
public class MasterResetRequestProvider extends AbstractResetRestartRequestProvider {

    // Milliseconds slept before each individual address read while checking a reset.
    private static final long CHECK_PRODUCT_RESET_WAITING_TIME = 200;
    // Passed as numberOfRetry: the do-while loop tests i++ <= 5 for i from 0 to 6, so one check
    // makes up to 7 reads, about 1.4 s of sleeping in total.
    private static final int MAX_FACTORY_RESET_RETRY_NUMBER = 5;

    @Reference
    private IndividualAddressService individualAddressService;

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        return Collections.emptyList();
    }

    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // Validation runs before dispatch, against the component's supportedRequests property.
        MasterResetRequestValidator validator = new MasterResetRequestValidator(getSupportedRequests());
        validator.validate(request);

        // A type outside the switch returns this bare Response with no state set.
        Response response = new Response();

        switch (request.getType()) {
        case "factoryReset":
            response = factoryReset(request);
            break;
        case "tpResetBySn":
            response = factoryResetBySn(request);
            break;
        case "checkfactoryResetTP":
            response = checkFactoryReset(request);
            break;
        default:
            break;
        }

        return response;
    }

    // Reads the product's current address by serial number before resetting. A matching address
    // resets as requested. A factory address for the request's media skips the reset. Any other
    // address resets again at the address actually read. The nested factoryReset result is not
    // used: the state is DONE whenever the read returns an address.
    private Response factoryResetBySn(Request request) {
        Response response = new Response(request);

        Map<String, Object> properties = request.getProperties();

        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties().get("IndividualAddress"));

        // The media comes from the group name, for example a product group built from TP and an
        // id. It is null when the group has no media id.
        MediaType reqMediaType = extractMediaType(request);

        try {
            IndividualAddress ia = individualAddressService.read(serialNumber);
            if (ia != null) {
                if (ia.equals(address)) {
                    factoryReset(request);
                } else {
                    if ((MediaType.TP.equals(reqMediaType) && IndividualAddressConstants.TP_FACTORY_ADDRESS.equals(ia)) || (MediaType.RF.equals(reqMediaType) && IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(ia))) {
                        logger.debug("product of sn {} is already in factory configuration", serialNumber);
                    } else {
                        logger.debug("product of sn {} individual address has changed from {} to {}", new Object[]{serialNumber, address, ia});
                        // Copies the request and replaces only IndividualAddress, so serial
                        // number, profile and check flags are kept for the reset.
                        RequestBuilder builder = new RequestBuilder(request);
                        builder.withProperty("IndividualAddress", ia);
                        factoryReset(builder.build());
                    }
                }
                response.setState(MessageState.DONE);
            } else {
                response.setState(MessageState.ERROR);
                logger.error("null ia from product of sn {}", serialNumber);
            }
        } catch (AddressingException | RequestResponseException e) {
            response.setState(MessageState.ERROR);
            logger.error("error while reading address from product of serial number {}", serialNumber, e);
        }
        return response;
    }

    // Sleeps, reads the address by serial number, and compares it with factoryAddress, repeating
    // until they match or the retry budget is spent.
    private boolean isFactoryResetDone(final SerialNumber sn, final int numberOfRetry, final IndividualAddress factoryAddress) {
        IndividualAddress individualAddress = null;
        // Without a serial number the address cannot be read, so the check fails immediately.
        if (sn == null) {
            return false;
        }

        int i = 0;
        boolean isOk = false;
        do {
            try {
                // give the product some time to perform the factory reset before reading its address
                Thread.sleep(CHECK_PRODUCT_RESET_WAITING_TIME);
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged, and the loop continues to read.
                logger.info("Error when waiting for product to perfom factory reset " + sn.toString());
            }
            try {
                individualAddress = individualAddressService.read(sn);
            } catch (AddressingException e) {
                logger.warn("The {} product did not answer when reading its sn.{} tries remaining", sn.toString(), Integer.valueOf(numberOfRetry), e);
            }
            // A null factoryAddress never matches, so the loop then runs to its full count and
            // returns false.
            isOk = factoryAddress != null && factoryAddress.equals(individualAddress);

        } while (!isOk && (i++ <= numberOfRetry));

        return isOk;
    }

    // MediaType.valueOf throws IllegalArgumentException if the group holds a media name that is
    // not a MediaType constant.
    private MediaType extractMediaType(Request request) {
        String mediaAsString = EasyGroupFormatter.getIdOf(request.getGroup(), "media");

        if(mediaAsString != null)
        {
            return MediaType.valueOf(mediaAsString);
        }

        return null;
    }

    private Response factoryReset(final Request request) throws RequestResponseException {
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties().get("IndividualAddress"));

        Response response = new Response(request);

        // A replayed factoryReset, whose previous state was WAIT, only posts the event with the
        // request properties and reports DONE, without resetting again.
        if (MessageState.WAIT.equals(request.getPreviousState()) && "factoryReset".equals(request.getType())) {
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT", request.getProperties()));
            response.setState(MessageState.DONE);
        } else {
            if (address != null) {
                executeFactoryReset(address, request, response);
            } else {
                response.setState(MessageState.ERROR);
            }
            // The response's properties are cleared after a real reset, so only the state carries
            // the result.
            response.getProperties().clear();
        }

        return response;
    }

    private void executeFactoryReset(IndividualAddress address, final Request request, final Response response) {
        Map<String, Object> properties = request.getProperties();
        // These conversions undo the factory's encoding: the profile from its enum name and the
        // index from a decimal string. A non-numeric index makes Integer.valueOf throw
        // NumberFormatException.
        ProductProfile profile = ProductProfile.getEnum((String) properties.get("product.profile"));
        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));
        String configurationObjectIndexAsString = (String) properties.get("configurationObjectIndex");
        Integer configurationObjectIndex = configurationObjectIndexAsString != null ? Integer.valueOf(configurationObjectIndexAsString) : null;

        MediaType reqMediaType = extractMediaType(request);

        // Without a serial number the reset result cannot be verified, so success is assumed, and
        // a MasterResetException is logged and still reported DONE.
        boolean allAddressingModeProductsReset = serialNumber == null;

        Boolean checkResetRaw = (Boolean) properties.get("checkReset");
        // Both check flags default to true when the property is absent.
        boolean checkReset = checkResetRaw == null ? true : checkResetRaw;

        Boolean checkResetCouplerProperty = (Boolean) properties.get("checkResetCoupler");
        boolean checkResetCoupler = checkResetCouplerProperty == null ? true : checkResetCouplerProperty;

        try {

            // The reset service depends on both the profile and the media taken from the group.
            MasterResetService masterResetService = getMasterResetService(profile, reqMediaType);
            masterResetService.factoryReset(address, serialNumber, configurationObjectIndex);

            if (!allAddressingModeProductsReset && checkReset) {
                checkIfFactoryResetDone(serialNumber, response, checkResetCoupler);
            } else {
                response.setState(MessageState.DONE);
            }
        } catch (MasterResetException e) {
            // With a serial number and checking on, a failed reset is an ERROR. Otherwise it is
            // logged at info level and treated as DONE.
            if (!allAddressingModeProductsReset && checkReset) {
                response.setState(MessageState.ERROR);
                logger.error("Error while factory reset", e);
            } else {
                logger.info("No " + profile.name() + " product in addressing mode");
                response.setState(MessageState.DONE);
            }
        }
    }

    // Accepts the TP factory address first. Only if that check fails and coupler checking is on
    // does it run a second full polling round for the RF factory address, which means up to 14
    // reads.
    private void checkIfFactoryResetDone(SerialNumber serialNumber, final Response response, boolean checkResetCoupler) {
        boolean isFactoryResetDone = isFactoryResetDone(serialNumber, MAX_FACTORY_RESET_RETRY_NUMBER, IndividualAddressConstants.TP_FACTORY_ADDRESS);
        if(!isFactoryResetDone && checkResetCoupler)
        {
            isFactoryResetDone = isFactoryResetDone(serialNumber, MAX_FACTORY_RESET_RETRY_NUMBER, IndividualAddressConstants.RF_FACTORY_ADDRESS);
        }

        response.setState(!isFactoryResetDone ? MessageState.ERROR : MessageState.DONE);
    }

    // Like the factory reset, a replay from WAIT only posts the event. Otherwise it makes a single
    // delayed read with no polling; repeated attempts depend on the request's own retry setting.
    private Response checkFactoryReset(final Request request) {
        Response response = new Response(request);

        if (MessageState.WAIT.equals(request.getPreviousState()) && "checkfactoryResetTP".equals(request.getType())) {
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT", request.getProperties()));
            response.setState(MessageState.DONE);
        } else {
            Map<String, Object> properties = request.getProperties();
            SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));

            if (serialNumber != null) {
                try {
                    // wait a little before reading the address of the product
                    Thread.sleep(CHECK_PRODUCT_RESET_WAITING_TIME);
                } catch (InterruptedException e) {
                    logger.info("Error when waiting for product to perfom factory reset " + serialNumber.toString());
                }

                IndividualAddress individualAddress = null;
                try {
                    individualAddress = individualAddressService.read(serialNumber);
                } catch (AddressingException e) {
                    logger.warn("The {} product did not answer when reading its sn.", serialNumber.toString(), e);
                }

                // Compares the raw address value with FACTORY_ADRESS_TP, so only the TP factory
                // address counts. A failed read leaves the address null and gives ERROR.
                boolean isOk = individualAddress != null && IndividualAddressConstants.FACTORY_ADRESS_TP.equals(individualAddress.getAddress());
                if (isOk) {
                    response.setState(MessageState.DONE);
                } else {
                    response.setState(MessageState.ERROR);
                    logger.error("Check of factory reset unsuccessful");
                }
            } else {
                response.setState(MessageState.ERROR);
                logger.error("No SerialNumber to check factory reset");
            }
        }
        return response;
    }

    // Called by the component framework to inject the address service used for every read.
    protected void bindIndividualAddressService(IndividualAddressService individualAddressService) {
        this.individualAddressService = individualAddressService;
    }

    protected void unbindIndividualAddressService(IndividualAddressService service) {
        // Clears the field only when the service being unbound is the one currently held, so
        // unbinding a different instance leaves it in place.
        if (individualAddressService == service) {
            individualAddressService = null;
        }
    }
}
