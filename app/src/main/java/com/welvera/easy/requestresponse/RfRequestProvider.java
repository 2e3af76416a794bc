/*
 * Dispatches radio-frequency (Rf) commissioning requests, chosen by their type string, to Rf
 * discovery, addressing, master-reset, product and workflow services, and turns each outcome into
 * a Response whose state is DONE or ERROR. processRequest is the single entry point: it runs the
 * base provider's pre-request hook, then a switch hands the request to one private handler per
 * type. Each handler reads its inputs from the request's property map, calls one or more services
 * and copies any results into the response properties. Handlers catch the service exceptions they
 * declare and log them, so most service failures reach callers only as an ERROR state. The service
 * fields are set and cleared through the bind and unbind methods at the end, and handlers share
 * only these references and one PropertiesProcessor.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.RelearningState;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.optimization.OptimizationStep;
import com.welvera.easy.optimization.RequestCleaner;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.SecProduct;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.address.MasterResetService;
import com.welvera.easy.services.address.RfAddressWriter;
import com.welvera.easy.services.address.RfAddressingService;
import com.welvera.easy.services.address.RfDiscoveryService;
import com.welvera.easy.services.product.ProductRfService;
import com.welvera.easy.services.rf.RfWorkflowService;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.Response;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

/**
 * The request provider for Rf
 * 
 */
@Component
@Service
@Property(name = "supportedRequests", value = { "discoverRfProducts", "readRfResults", "setRfProductsInProgMode",
        "writeRfIndividualAddress", "readRfDomainAddress", "setCouplerAddressingOff", "setCouplerAddressingOn",
        "setProductModeTX100", "readRfCodePin", "wrapUpRfReset", "resetUnknownRfProducts", "readIABySN",
        "getProductToReset", "individualAddressRfAvailable", "setPinCode", "rfCheckReset", "rfPincodeDaIa",
        "relearnRfProducts", "readRfRelearnResults", "rfReadSerialNumber", "rfResetWorkflow", "rfRelearnRepeater",
        "rfLoadCouplerTranslations", "rfResetForProductDownload", "rfConvertToReady" })
public class RfRequestProvider extends AbstractRequestProvider {

    // Log subject shared by the three workflow handlers checkReset, writePincodeAndAddresses and
    // rfResetWorkflow when their workflow returns false.
    private static final String CHECKING_RESET = " checking reset";
    // The subject fragments around it each start with a space and are appended to this prefix,
    // which has none, so ERROR_MSG + SUBJECT_WRITE_ADDRESS logs "Error while processing the
    // request to write Address".
    private static final String ERROR_MSG = "Error while processing the request to";
    private static final String SUBJECT_RESET_RF = " reset the Rf products.";
    private static final String SUBJECT_SET_PRODUCT_TX100 = " set product Mode to TX100";
    private static final String SUBJECT_CONFIGURE_COUPLER_ADDRESSING = " configure coupler";
    private static final String SUBJECT_WRITE_ADDRESS = " write Address";
    private static final String SUBJECT_READ_PRODUCTS = " Read RfProducts";
    private static final String SUBJECT_SET_PINCODE = " Set Pincode";
    private static final String SUBJECT_SETUP_COUPLER_DISCOVERY = " setup the coupler for a Rf Discovery.";
    private static final String SUBJECT_READ_PIN_CODE = " read a pin code from a RF product.";
    private static final String SUBJECT_READ_IA_SN = " read the RF IA by their SN.";
    private static final String SUBJECT_READ_SERIAL = " Read serialNumber";

    private static final String SUBJECT_LOAD_TRANSLATIONS = " Load Translations";

    // Upper bound on reads of the product's address in rfCheckProductReset; with 2 reads and a 300
    // ms sleep before each, the check gives up after about 600 ms of waiting.
    private static final int MAX_RF_CHECK_PRODUCT_RESET = 2;
    // Milliseconds slept by Thread.sleep before each address read in rfCheckProductReset.
    private static final long RF_CHECK_PRODUCT_RESET_WAITING_TIME = 300L;

    // Service references are injected by the component runtime through the bind and unbind pair of
    // the matching name further down.
    @Reference
    private RfDiscoveryService rfDiscoveryService;

    @Reference
    private RfAddressingService rfAddressingService;

    @Reference
    private KnxCouplerService couplerService;

    // Only a MasterResetService registered with Media=RF is bound, and exactly one must be present
    // for the component to be active.
    @Reference(target = "(Media=RF)", cardinality = ReferenceCardinality.MANDATORY_UNARY)
    MasterResetService rfMasterResetService;

    @Reference
    private ProductRfService productRfService;

    @Reference
    CouplerFiltersControllerService couplFiltersControllerService;

    // Converts raw property values into typed objects such as IndividualAddress, SerialNumber or
    // DoaResponse; handlers treat a null result as missing input and answer ERROR.
    PropertiesProcessor propertiesProcessor = new PropertiesProcessor();

    @Reference
    RfWorkflowService rfWorkflowService;

    // Carries the @Activate annotation so the component runtime calls it on activation; all the
    // work is done by the base provider.
    @Override
    @Activate
    protected void activate(ComponentContext ctxt) {
        super.activate(ctxt);
    }

    // Routes a request by its type string to the matching handler. Two pairs share a handler:
    // discoverRfProducts and relearnRfProducts both start a discovery, and rfResetWorkflow and
    // rfResetForProductDownload both go to rfResetWorkflow, which tells them apart by type.
    @Override
    public Response processRequest(Request request) throws RequestResponseException {
        // The base provider's hook runs before dispatch for every type, including unknown ones.
        super.preRequestCallBack(request);
        // An unknown type falls through the default branch and gets back this bare response, not
        // built from the request and with no state set.
        Response response = new Response();

        switch (request.getType()) {
            case "discoverRfProducts":
            case "relearnRfProducts":
                response = launchRfDiscovery(request);
                break;
            case "readRfResults":
                response = readRFProductsAndConfigurePinCode(request);
                break;
            case "setRfProductsInProgMode":
                response = setRfProductsInProgMode(request);
                break;
            case "writeRfIndividualAddress":
                response = writeIndividualAddressRf(request);
                break;
            // The readRfDomainAddress type writes the domain address and then verifies it, through
            // the same path as the individual address.
            case "readRfDomainAddress":
                response = writeDomainAddressRf(request);
                break;
            case "setCouplerAddressingOn":
                response = setCouplerAddressingOn(request);
                break;
            case "setCouplerAddressingOff":
                response = setCouplerAddressingOff(request);
                break;
            case "setProductModeTX100":
                response = setProductModeTX100(request);
                break;
            case "readRfCodePin":
                response = readRfPinCode(request);
                break;
            // getProductToReset returns a DoaResponse, the value later read from the DoAResponse
            // property by resetUnknownRfProducts and readIABySN.
            case "getProductToReset":
                response = readDoARecord(request);
                break;
            case "resetUnknownRfProducts":
                response = resetUnknownRfProducts(request);
                break;
            // readIABySN is served by the reset polling in rfCheckProductReset, not by a plain
            // read.
            case "readIABySN":
                response = rfCheckProductReset(request);
                break;
            case "wrapUpRfReset":
                response = wrapUpRfReset(request);
                break;
            case "individualAddressRfAvailable":
                response = individualAddressRfAvailable(request);
                break;
            case "readRfRelearnResults":
                // readRfRelearnResults reads the products without the pin-code step that
                // readRfResults performs.
                response = readRFProducts(request);
                break;
            case "setPinCode":
                response = setPinCode(request);
                break;
            case "rfReadSerialNumber":
                response = readSerialNumber(request);
                break;
            case "rfCheckReset":
                response = checkReset(request);
                break;
            case "rfPincodeDaIa":
                response = writePincodeAndAddresses(request);
                break;
            case "rfResetWorkflow":
            case "rfResetForProductDownload":
                response = rfResetWorkflow(request);
                break;
            case "rfRelearnRepeater":
                response = rfReadRepeater(request);
                break;
            case "rfLoadCouplerTranslations":
                response = loadTranslations(request);
                break;
            case "rfConvertToReady":
                response = convertToReady(request);
                break;
            default:
                break;
        }
        return response;
    }

    // Converts the product at the given address to ready mode through the product service; a
    // ProductException yields ERROR. The converted address is passed on without a null check.
    private Response convertToReady(Request request) {
        Response response = new Response(request);
        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        try {
            productRfService.convertToReady(individualAddress);
            response.setState(MessageState.DONE);
        } catch (ProductException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while processing the request to" + "set product to ready mode", e);
        }
        return response;
    }

    // Starts an Rf discovery with the pincode bytes from the request; an absent property gives a
    // null pincode, which goes to the service as is.
    private Response launchRfDiscovery(Request request) {

        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();
        // The value is cast, not converted, so it must already be a byte array; any other type
        // throws ClassCastException, which is not caught here.
        byte[] pincode = (byte[]) properties.get("pincode");
        try {
            rfDiscoveryService.startRfDiscovery(pincode);
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SETUP_COUPLER_DISCOVERY, e);
        }
        return response;
    }

    // Reads the discovered products from the coupler, then configures each with the discovery pin
    // code, dropping those that still fail after the retry in configurePinCode. The list is put in
    // the response properties before it is filled, so the response carries the same list object:
    // empty on a read failure, otherwise holding the products that were configured.
    private Response readRFProductsAndConfigurePinCode(Request request) {
        Response response = new Response(request);

        Map<String, Object> responseProperties = new HashMap<>();
        List<Product> products = new ArrayList<>();
        responseProperties.put("product.products", products);
        response.getProperties().putAll(responseProperties);

        try {
            // If the read throws, addAll never runs, so the list in the response stays empty.
            products.addAll(rfDiscoveryService.readProductsFromCoupler(false, true));
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_PRODUCTS, e);
            return response;
        }

        List<Product> productsToDelete = new ArrayList<>();
        for (Product product : products) {
            try {
                configurePinCode(product);
            } catch (RfException e) {
                logger.error(ERROR_MSG + SUBJECT_SET_PINCODE, e);
                productsToDelete.add(product);
                logger.warn("A product could not be configured with the pin code and will be ignored = {}.", product, e);
            }
        }

        // Removal happens after the loop so the list is not changed while it is being iterated.
        products.removeAll(productsToDelete);

        // Reduces to "every read product failed pin configuration". Example: 3 read and 3 failing
        // gives ERROR; 3 read and 1 failing gives DONE with 2 products; 0 read gives DONE with an
        // empty list.
        if (products.isEmpty() && (!products.isEmpty() || !productsToDelete.isEmpty())) {
            response.setState(MessageState.ERROR);
        } else {
            response.setState(MessageState.DONE);
        }

        return response;
    }

    // Tries the discovery pin-code configuration at most twice: the first failure is logged and
    // retried once, and a second failure propagates to the caller, which then drops the product.
    private void configurePinCode(Product product) throws RfException {
        try {
            rfDiscoveryService.configureProductWithPinCodeForDiscovery(product, product.getIndividualAddress());
        } catch (RfException e) {
            logger.error("Try again", e);
            rfDiscoveryService.configureProductWithPinCodeForDiscovery(product, product.getIndividualAddress());
        }
    }

    // Puts the Rf products into programming mode through the discovery service; a failure is
    // logged under the discovery-setup subject and answers ERROR.
    private Response setRfProductsInProgMode(Request request) {
        Response response = new Response(request);

        try {
            rfDiscoveryService.setRfProductsInProgMode();
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SETUP_COUPLER_DISCOVERY, e);
        }
        return response;
    }

    // Each of the two writers wraps the addressing service, so writeAddressRf runs one
    // write-then-check sequence for either address kind.
    private Response writeIndividualAddressRf(Request request) {
        return writeAddressRf(request, new RfIAAddressWriter(rfAddressingService));
    }

    private Response writeDomainAddressRf(Request request) {
        return writeAddressRf(request, new RfDoaAddressWriter(rfAddressingService));
    }

    // Writes an address to the product named by its serial number, then reads it back through
    // checkAddress; only a confirmed write returns DONE with the IndividualAddress echoed in the
    // response. A missing serial or address gives ERROR without any device access.
    private Response writeAddressRf(Request request, RfAddressWriter rfAddressWriter) {

        Map<String, Object> properties = request.getProperties();

        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                properties.get("SerialNumber"));

        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                properties.get("IndividualAddress"));
        Response response = new Response(request);

        Map<String, Object> responseProperties = new HashMap<>();
        logger.debug("RfRequestProvider.writeAddressRf with parameters {} {} ", serialNumber, individualAddress);

        try {
            if ((individualAddress == null) || (serialNumber == null)) {
                response.setState(MessageState.ERROR);
            } else {
                // The check must follow the write: a write that throws skips it, and a write that
                // completes but fails the check is still reported as ERROR.
                rfAddressWriter.writeAddress(serialNumber, individualAddress);
                if (!rfAddressWriter.checkAddress(serialNumber, individualAddress)) {
                    response.setState(MessageState.ERROR);
                    logger.error("The check of adressing  on " + individualAddress + " & " + serialNumber
                            + " was unsuccessful");
                } else {
                    responseProperties.put("IndividualAddress", individualAddress);
                    response.setState(MessageState.DONE);
                }
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_WRITE_ADDRESS, e);
        }

        response.getProperties().putAll(responseProperties);
        return response;
    }

    // Puts the coupler into addressing for the product with the given serial number;
    // setCouplerAddressingOff calls the matching configureCouplerEnd and needs no input.
    private Response setCouplerAddressingOn(Request request) {

        Map<String, Object> properties = request.getProperties();

        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                properties.get("SerialNumber"));

        Response response = new Response(request);

        Map<String, Object> responseProperties = new HashMap<>();

        logger.debug("RfRequestProvider.setCouplerAddressingOn with parameters {} ", serialNumber);

        try {
            if (serialNumber == null) {
                response.setState(MessageState.ERROR);
            } else {
                rfAddressingService.configureCouplerStart(serialNumber);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_CONFIGURE_COUPLER_ADDRESSING, e);
        }

        response.getProperties().putAll(responseProperties);
        return response;
    }

    private Response setCouplerAddressingOff(Request request) {
        Response response = new Response(request);

        Map<String, Object> responseProperties = new HashMap<>();

        logger.debug("RfRequestProvider.setCouplerAddressingOff with no parameter");

        try {
            rfAddressingService.configureCouplerEnd();
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_CONFIGURE_COUPLER_ADDRESSING, e);

        }

        response.getProperties().putAll(responseProperties);
        return response;
    }

    // Sets the product's Rf configuration type through the addressing service and echoes the
    // address back on success; a missing address gives ERROR.
    private Response setProductModeTX100(Request request) {

        Map<String, Object> properties = request.getProperties();

        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                properties.get("IndividualAddress"));

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        try {
            if (individualAddress == null) {
                response.setState(MessageState.ERROR);
            } else {
                rfAddressingService.setRfProductConfigType(individualAddress);

                responseProperties.put("IndividualAddress", individualAddress);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SET_PRODUCT_TX100, e);

        }

        response.getProperties().putAll(responseProperties);
        return response;
    }

    // Reads product information with the coupler pin code temporarily set to the two-byte value
    // {0, 0}; the configuration object fetched first supplies the install pin code that the
    // finally block writes back on every path. A failed write-back turns even a successful read
    // into ERROR.
    private Response readRfPinCode(Request request) {

        Response response = new Response(request);
        CouplerConfiguration conf = couplerService.getConfiguration();

        try {
            couplerService.configureCouplerPinCode(new byte[] { 0, 0 });

            Map<String, Object> results = rfMasterResetService.readProductInformation();

            // Every entry returned by the master-reset service is copied into the response
            // properties as is.
            response.getProperties().putAll(results);

            response.setState(MessageState.DONE);
        } catch (RfException e) {
            // More than one pin code seen is not treated as an error: the response gets
            // MoreThanOneCodePinDetected = true and no state is set here, unless the restore below
            // fails.
            if (RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR.equals(e.getExceptionCode())) {
                response.getProperties().put("MoreThanOneCodePinDetected", true);
            } else {
                response.setState(MessageState.ERROR);
                logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
            }
        } catch (KnxCouplerException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
        } finally {
            try {
                couplerService.configureCouplerPinCode(conf.getInstallPinCode());
            } catch (KnxCouplerException e) {
                logger.error(ERROR_MSG + SUBJECT_READ_PIN_CODE, e);
                response.setState(MessageState.ERROR);
            }
        }

        return response;
    }

    // Fetches the DoA record for a product from its pin code, address and serial number and
    // returns it as DoAResponse. These three values are cast, not converted, so they must already
    // be typed objects; a wrong type throws ClassCastException, which this catch does not cover.
    private Response readDoARecord(Request request) {
        Map<String, Object> properties = request.getProperties();

        Response response = new Response(request);

        try {
            byte[] pinCode = (byte[]) properties.get("PinCode");

            IndividualAddress addr = (IndividualAddress) properties.get("product.address");

            SerialNumber serial = (SerialNumber) properties.get("product.serialNumber");

            // Any of the three missing gives ERROR with no device access.
            if ((addr == null) || (serial == null) || (pinCode == null)) {
                response.setState(MessageState.ERROR);
            } else {

                DoaResponse doaResponse = rfMasterResetService.getDoARecord(pinCode, addr, serial);

                Map<String, Object> responseProperties = new HashMap<>();
                responseProperties.put("DoAResponse", doaResponse);
                response.getProperties().putAll(responseProperties);

                response.setState(MessageState.DONE);
            }
        } catch (MasterResetException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_RESET_RF, e);
        }

        return response;
    }

    // Sends a reset-to-factory request built from the request's DoAResponse property; a null
    // result from the conversion gives ERROR without a request being sent.
    private Response resetUnknownRfProducts(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();

        DoaResponse doaResponse = propertiesProcessor.process(DoaResponse.class,
                properties.get("DoAResponse"));

        try {

            if (doaResponse == null) {
                response.setState(MessageState.ERROR);
            } else {
                rfMasterResetService.sendResetToFactoryRequest(doaResponse);
                response.setState(MessageState.DONE);
            }
        } catch (MasterResetException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_RESET_RF, e);
        }

        return response;

    }

    // Polls whether the product named by the DoA record's serial number now reports the Rf factory
    // address. Trace with MAX_RF_CHECK_PRODUCT_RESET = 2: i=0, sleep 300 ms, read; if not factory,
    // ++i gives 1 < 2 so it loops; sleep, read; ++i gives 2, so the loop ends. At most two reads
    // are made, and DONE comes only if one saw the factory address.
    private Response rfCheckProductReset(Request request) {

        Map<String, Object> properties = request.getProperties();

        DoaResponse doaResponse = propertiesProcessor.process(DoaResponse.class,
                properties.get("DoAResponse"));
        Response response = new Response(request);

        try {

            if (doaResponse != null) {
                int i = 0;
                boolean isRfFactoryAddress = false;

                do {
                    // Wait before each read of the product's address

                    Thread.sleep(RF_CHECK_PRODUCT_RESET_WAITING_TIME);
                    // equals is called on the constant, so a null result from checkProductReset
                    // counts as not reset instead of throwing.
                    isRfFactoryAddress = IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(
                            rfMasterResetService.checkProductReset(doaResponse.getSerialNumber()));

                } while (!isRfFactoryAddress && (++i < MAX_RF_CHECK_PRODUCT_RESET));

                if (isRfFactoryAddress) {
                    response.setState(MessageState.DONE);
                } else {
                    response.setState(MessageState.ERROR);

                }

            } else {
                response.setState(MessageState.ERROR);
            }
        } catch (MasterResetException | InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers further up can
            // still see the interruption; the poll then ends with ERROR.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_IA_SN, e);
        }

        return response;
    }

    // Closes the unknown-product reset through the master-reset service; it takes no input from
    // the request.
    private Response wrapUpRfReset(Request request) {

        Response response = new Response(request);

        try {
            rfMasterResetService.wrapUpRfResetUnknownProducts();
            response.setState(MessageState.DONE);
        } catch (MasterResetException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_IA_SN, e);
        }

        return response;
    }

    // Tests whether an individual address is free by trying to read a serial number from it: a
    // product answering means the address is taken and gives ERROR, while a failed read or a null
    // serial counts as free and returns DONE with the address echoed.
    private Response individualAddressRfAvailable(Request request) {

        Map<String, Object> properties = request.getProperties();

        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                properties.get("IndividualAddress"));

        Response response = new Response(request);
        Map<String, Object> responseProperties = new HashMap<>();

        if (individualAddress == null) {
            response.setState(MessageState.ERROR);
        } else {
            SerialNumber sn = null;

            try {
                sn = rfAddressingService.readSerialNumber(individualAddress);
            } catch (RfException e) {
                // A failed read is taken to mean no product is there, so it is logged at info
                // level and leads to DONE below.
                logger.info("Could not read the serial number at address {}. Address not used", individualAddress, e);
            }

            if (sn != null) {
                response.setState(MessageState.ERROR);
                logger.error("The  individual adress  " + individualAddress + " is already used");
            } else {
                responseProperties.put("IndividualAddress", individualAddress);
                response.setState(MessageState.DONE);
            }

        }

        response.getProperties().putAll(responseProperties);

        return response;
    }

    // Reads products for relearning and marks each one RelearningState.KO before adding it to
    // product.products. As in readRFProductsAndConfigurePinCode, the list is in the response
    // before it is filled, so an RfException leaves it empty.
    private Response readRFProducts(Request request) {
        Response response = new Response(request);

        Map<String, Object> responseProperties = new HashMap<>();
        List<Product> products = new ArrayList<>();
        responseProperties.put("product.products", products);
        response.getProperties().putAll(responseProperties);

        try {

            // The two flags are the reverse of those used by readRFProductsAndConfigurePinCode,
            // which passes false, true.
            List<Product> readProductsFromCoupler = rfDiscoveryService.readProductsFromCoupler(true, false);
            for (Product product : readProductsFromCoupler) {

                product.setRelearningState(RelearningState.KO);

                products.add(product);
            }

            response.setState(MessageState.DONE);

        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error("Error while processing the request to" + SUBJECT_READ_PRODUCTS, e);
            return response;
        }

        return response;
    }

    // Writes the given pincode to the product at the given address, with the product converted as
    // a SecProduct. A null product, pincode or address is not checked here and goes to the service
    // as is.
    private Response setPinCode(Request request) {
        Response response = new Response(request);
        Map<String, Object> properties = request.getProperties();

        byte[] pincode = (byte[]) properties.get("pincode");

        Product product = propertiesProcessor.process(SecProduct.class,
                properties.get("product"));

        IndividualAddress individualAddress = new PropertiesProcessor().process(IndividualAddress.class,
                properties.get("IndividualAddress"));

        // Only the product's id is logged, and only when a product was supplied.
        logger.debug("RfRequestProvider.setPinCode with parameters {} {} {}", pincode,
                (product == null) ? null : product.getId(),
                individualAddress);

        try {

            rfDiscoveryService.configureProductWithPinCode(product, pincode, individualAddress);
            response.setState(MessageState.DONE);
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_SET_PINCODE, e);
        }

        return response;
    }

    // Reads the serial number at an address and returns it as SerialNumber; a null result gives
    // ERROR. The address is cast, not converted, so it must already be an IndividualAddress, and
    // null goes to the service unchecked.
    private Response readSerialNumber(Request request) {

        Response response = new Response(request);

        Map<String, Object> properties = request.getProperties();

        IndividualAddress individualAddress = (IndividualAddress) properties.get("IndividualAddress");
        Map<String, Object> responseProperties = new HashMap<>();

        try {

            SerialNumber sn = rfAddressingService.readSerialNumber(individualAddress);

            if (sn == null) {
                response.setState(MessageState.ERROR);
                logger.error("The SerialNumber can't be read");
            } else {

                responseProperties.put("SerialNumber", sn);
                response.setState(MessageState.DONE);
            }
        } catch (RfException e) {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_READ_SERIAL, e);
            return response;
        }
        response.getProperties().putAll(responseProperties);
        return response;
    }

    // Runs the Rf check-reset workflow for the serial number in product.serialNumber; the workflow
    // answers with a boolean, and nothing is caught here.
    private Response checkReset(Request request) {
        Response response = new Response(request);

        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                request.getProperties().get("product.serialNumber"));

        logger.debug("RfRequestProvider.checkReset with parameters {} ", serialNumber);

        boolean success = rfWorkflowService.launchRfCheckResetWorkflow(serialNumber);
        if (success) {
            response.setState(MessageState.DONE);
        } else {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + CHECKING_RESET);
        }

        return response;

    }

    // Loads the product by its id and runs the Rf download-addressing workflow with the given
    // address; ERROR results when no product is found or the workflow returns false.
    private Response writePincodeAndAddresses(Request request) {
        Response response = new Response(request);

        // product.id is unboxed from Long, so it must be present; a missing value throws
        // NullPointerException.
        long productId = (Long) request.getProperties().get("product.id");
        IndividualAddress addr = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        // productDAO and eventAdmin used in this class come from the base provider.
        Product product = productDAO.findById(productId);

        logger.debug("RfRequestProvider.writePincodeAndAddresses with parameters {} ", productId, addr);
        boolean success = false;
        if (product != null) {
            success = rfWorkflowService.launchRfDownloadAddressingWorkflow(addr, product);
        }
        if (success) {
            response.setState(MessageState.DONE);
        } else {
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + CHECKING_RESET);
        }

        return response;

    }

    // Runs the Rf reset workflow for an address and serial number, with checkReset passed through
    // to it. Both rfResetWorkflow and rfResetForProductDownload land here.
    private Response rfResetWorkflow(Request request) {

        Response response = new Response(request);

        IndividualAddress ia = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));
        SerialNumber serialNumber = propertiesProcessor.process(SerialNumber.class,
                request.getProperties().get("product.serialNumber"));
        // checkReset is unboxed from Boolean, so it is required; a missing value throws
        // NullPointerException before the address checks.
        boolean checkReset = (Boolean) request.getProperties().get("checkReset");
        if ((ia == null) || (serialNumber == null)) {
            response.setState(MessageState.ERROR);
        } else {
            // A repeat of rfResetWorkflow whose previous state was WAIT does not run the workflow
            // again: it posts the RESETRETRYFROMFRONT event with the request's properties and
            // answers DONE. rfResetForProductDownload always runs the workflow.
            if (MessageState.WAIT.equals(request.getPreviousState()) && "rfResetWorkflow".equals(request.getType())) {
                eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT",
                        request.getProperties()));
                response.setState(MessageState.DONE);
            } else {
                boolean success = rfWorkflowService.launchRfResetWorkflow(ia, serialNumber, checkReset);
                if (success) {
                    response.setState(MessageState.DONE);
                } else {
                    response.setState(MessageState.ERROR);
                    logger.error(ERROR_MSG + CHECKING_RESET);
                }
            }
        }

        return response;
    }

    // Reads whether the product at the address acts as a repeater and returns that boolean under
    // repeater; a missing address or a ProductException gives ERROR.
    private Response rfReadRepeater(Request request) {

        Response response = new Response(request);

        IndividualAddress individualAddress = propertiesProcessor.process(IndividualAddress.class,
                request.getProperties().get("IndividualAddress"));

        Map<String, Object> responseProperties = new HashMap<>();
        if (individualAddress == null) {
            response.setState(MessageState.ERROR);
        } else {

            try {
                boolean repeater = productRfService.readProductRepeater(individualAddress);
                responseProperties.put("repeater", repeater);
                response.setState(MessageState.DONE);

                response.getProperties().putAll(responseProperties);
            } catch (ProductException e) {
                response.setState(MessageState.ERROR);
                logger.error(ERROR_MSG + SUBJECT_READ_SERIAL, e);
                return response;
            }
        }
        return response;
    }

    // Loads the coupler translations for the current coupler's address. With no coupler available
    // it posts TRANSLATIONS_FAILED with no properties and answers ERROR, so event listeners learn
    // of the failure too; a KnxCouplerException only sets ERROR and logs.
    private Response loadTranslations(Request request) {
        Response response = new Response(request);

        if (couplerService.isCouplerAvailable()) {
            try {
                // The coupler's address is fetched only after the availability check has passed.
                couplerService.loadTranslations(couplerService.getCoupler().getAddress());
                response.setState(MessageState.DONE);
            } catch (KnxCouplerException e) {
                response.setState(MessageState.ERROR);
                logger.error(ERROR_MSG + SUBJECT_LOAD_TRANSLATIONS, e);
                return response;
            }
        } else {
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED",
                    (Map<String, Object>) null));
            response.setState(MessageState.ERROR);
            logger.error(ERROR_MSG + SUBJECT_LOAD_TRANSLATIONS);
        }
        return response;
    }

    // Supplies one optimization step, a RequestCleaner built with the rfReadSerialNumber type
    // alone.
    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        List<OptimizationStep> optimizationSteps = new ArrayList<>();
        optimizationSteps.add(new RequestCleaner(Arrays.asList("rfReadSerialNumber")));
        return optimizationSteps;
    }

    // Each bind method stores the new service; each unbind clears its field only when it still
    // holds the instance being removed, so unbinding an old service after a replacement was bound
    // leaves the replacement in place.
    protected void bindRfDiscoveryService(RfDiscoveryService rfDiscoveryService) {
        this.rfDiscoveryService = rfDiscoveryService;
    }

    protected void unbindRfDiscoveryService(RfDiscoveryService service) {
        if (this.rfDiscoveryService == service) {
            this.rfDiscoveryService = null;
        }
    }

    protected void bindRfAddressingService(RfAddressingService rfAddressingService) {
        this.rfAddressingService = rfAddressingService;
    }

    protected void unbindRfAddressingService(RfAddressingService service) {
        if (this.rfAddressingService == service) {
            this.rfAddressingService = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService == service) {
            this.couplerService = null;
        }
    }

    protected void bindRfMasterResetService(MasterResetService rfMasterResetService) {
        this.rfMasterResetService = rfMasterResetService;
    }

    protected void unbindRfMasterResetService(MasterResetService service) {
        if (this.rfMasterResetService == service) {
            this.rfMasterResetService = null;
        }
    }

    protected void bindProductRfService(ProductRfService productRfService) {
        this.productRfService = productRfService;
    }

    protected void unbindProductRfService(ProductRfService service) {
        if (this.productRfService == service) {
            this.productRfService = null;
        }
    }

    protected void bindCouplFiltersControllerService(CouplerFiltersControllerService couplFiltersControllerService) {
        this.couplFiltersControllerService = couplFiltersControllerService;
    }

    protected void unbindCouplFiltersControllerService(CouplerFiltersControllerService service) {
        if (this.couplFiltersControllerService == service) {
            this.couplFiltersControllerService = null;
        }
    }

    protected void bindRfWorkflowService(RfWorkflowService rfWorkflowService) {
        this.rfWorkflowService = rfWorkflowService;
    }

    protected void unbindRfWorkflowService(RfWorkflowService service) {
        if (this.rfWorkflowService == service) {
            this.rfWorkflowService = null;
        }
    }

}
