/*
 * Runs RF product discovery through a KNX coupler. startRfDiscovery writes a pin-code frame to the
 * coupler and then pauses. readProductsFromCoupler reads the coupler's result table entry by
 * entry, parses each entry into a Product and posts an OSGi event for products not already known.
 * The configure methods write a product's serial number to the coupler and a pin code to a product
 * address. Coupler traffic is wrapped in startAndLockFilters / unlockAndStopFilters with the
 * unlock in finally. KNX failures become RfException, and a failed read of a single table entry is
 * logged and skipped.
 */
package com.welvera.easy.services.knx;

import com.google.common.primitives.Bytes;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.RfDiscoveryService;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.knxng.common.AbstractKnxException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class RfDiscoveryServiceImpl implements RfDiscoveryService {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    KnxCommunicator communicator;

    @Reference
    KnxCouplerService couplerService;

    @Reference
    CouplerFiltersControllerService couplerFiltersControllerService;

    @Reference
    EventAdmin eventAdmin;

    @Reference
    ProductFactory productFactory;

    @Reference
    ProductMemoryService productMemoryService;

    /**
     * Pause after the discovery request; startRfDiscovery blocks the calling thread this long
     * while the filters stay locked.
     */
    private long waitTime = KnxCommunicationConstants.MAX_WAIT_TIME_RF;

    @Override
    public void startRfDiscovery(byte[] pinCode) throws RfException {
        // Any running filters are stopped first, then a set with system broadcast allowed is
        // started and locked for the request.
        try {
            //Stopping filters for couplerfilterControllerService
            couplerFiltersControllerService.stopFilters();
            // Configurer le coupler
            couplerFiltersControllerService.startAndLockFilters(
            		new RfFilterBuilder().withSystemBroadcastAllowed().withLocalizationMode().build());
            byte[] data = null;
            // Initialization of the discovery of RF products
            if (pinCode != null) {
                // A given pinCode must hold at least two bytes, and only the first two are used.
                // For example, {0x12,0x34} becomes {0,0x12,0x34,64}; setRfProductsInProgMode sends
                // the same layout ending in 66.
                data = new byte[] {
                                    0x0000,
                                    pinCode[0],
                                    pinCode[1],
                                    64
                };
            }
            else {
                // Without a pin code, a predefined frame is sent instead.
                data = KnxCommunicationConstants.DATA_PIN_CODE_ACCESS_NEW;
            }
            // The frame goes to the coupler's own address with the same 2/81 values
            // setRfProductsInProgMode writes.
            communicator.propertyWrite(this.couplerService.getCoupler().getAddress(),
                    2, 81, 1, 1,
                    data);

            // An interrupted sleep is reported like a communication failure, as MEDIA_ERROR.
            Thread.sleep(this.waitTime);
            logger.debug("Request to start the RF discovery sent.");
        } catch (AbstractKnxException | InterruptedException e) {
            throw new RfException("The coupler could not be configured and the discovery started", e,
                    RfExceptionCode.MEDIA_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }

    }

    @Override
    public List<Product> readProductsFromCoupler(boolean ignoreFactoryProducts, boolean sendEvent) throws RfException {

        List<Product> products = new ArrayList<Product>();

        try {
            // A missing coupler throws NO_COUPLER. The finally block still calls
            // unlockAndStopFilters even though nothing was locked yet.
            Coupler coupler = getCoupler();

            // The table length is read before any filter is locked.
            byte[] res = communicator.propertyRead(coupler.getAddress(), 2,
                    80,
                    1, 0);

            // Reply bytes 4 and 5 are read as a signed big-endian number and divided by 88 to get
            // the entry count. For example, 0x00B0 is 176, giving 2 entries. A first byte of 0x80
            // or more gives a negative value, and the loop does not run.
            byte[] prodsLengthByte = Arrays.copyOfRange(res, 4, 6);
            // Getting the number of products present in Coupler RF.
            int prodsLength = (new BigInteger(prodsLengthByte)).intValue() / 88;
            logger.debug("Number of RF products discovered is {}.", prodsLength);

            for (int i = 0; i < prodsLength; i++) {
                // Filters are started and locked before each entry, and the single unlock in
                // finally runs once after the loop or on failure.
                couplerFiltersControllerService.startAndLockFilters(
                		new RfFilterBuilder().withSystemBroadcastAllowed().withLocalizationMode().build());

                // Reading the product at index i in the table
                final Product product = readProduct(coupler, i);
                // Products still at the factory address are skipped when ignoreFactoryProducts is set
                if (product != null && (!ignoreFactoryProducts || product.getIndividualAddress().getAddress()
                        != IndividualAddressConstants.RF_PRODUCT_FACTORY_ADRESS.intValue())) {
                    // A null product (failed read) is never added. With ignoreFactoryProducts set,
                    // a product still at the factory address is dropped too.
                    products.add(product);

                    // No event for a product that was already found
                    boolean isNewProduct = !this.productMemoryService.isProductAlreadyFound(product.getIndividualAddress());
                    // An event is posted only when the caller asks for events and the memory
                    // service has not seen this address before.
                    sendDiscoveryEvent(product, sendEvent && isNewProduct);
                }
            }
        } catch (AbstractKnxException e) {
            throw new RfException("Can't read discovery result", e,
                    RfExceptionCode.MEDIA_ERROR);

        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return products;

    }

    /**
     * Assembles one 24-byte entry from three 8-element reads starting at i*88+1, +9 and +17,
     * keeping reply bytes 4 to 11 each time. For example, i=1 reads at 89, 97 and 105. A
     * KnxCommunicatorException is logged and gives null.
     */
    private Product readProduct(Coupler coupler, int i) {
        Product product = null;

        byte[] res = null;
        try {
            List<Byte> productByteArray = new ArrayList<Byte>();
            res = communicator.propertyRead(coupler.getAddress(), 2,
                    80,
                    8, i * 88 + 1);
            productByteArray.addAll(Bytes.asList(Arrays.copyOfRange(res, 4, 12)));

            res = communicator.propertyRead(coupler.getAddress(), 2,
                    80,
                    8, i * 88 + 1 + 8);
            productByteArray.addAll(Bytes.asList(Arrays.copyOfRange(res, 4, 12)));

            res = communicator.propertyRead(coupler.getAddress(), 2,
                    80,
                    8, i * 88 + 1 + 16);
            productByteArray.addAll(Bytes.asList(Arrays.copyOfRange(res, 4, 12)));
            //Parsing the results and pass it to the corresponding properties

            RfResultsParser rfResultsParser = new RfResultsParser(productFactory);
            // A new parser is created for each entry, using the injected product factory.
            product = rfResultsParser.parseRfDiscoveryResult(Bytes.toArray(productByteArray));
        } catch (KnxCommunicatorException e1) {
            logger.error("Could not read the discovery result for 1 product", e1);
        }
        return product;

    }

    /**
     * EventAdmin.postEvent delivers asynchronously. The event carries the serial number as a
     * string (null when absent) and the RF media label.
     */
    private void sendDiscoveryEvent(Product product, boolean isEvent) {
        //Sending event for the discovered products
        if (isEvent) {

            Map<String, Object> params = new HashMap<>();
            params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(),
                    (product.getSerialNumber() == null ? null : product.getSerialNumber().toString()));
            params.put(DiscoveryConstants.MEDIA_LABEL.getValue(),
                    MediaType.RF.toString());

            Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue()
                    + DiscoveryConstants.NEWDISCOVEREDPRODUCT.getValue(), params);
            eventAdmin.postEvent(event);
        }
    }

    @Override
    public void setRfProductsInProgMode() throws RfException {
        // Without a two-byte install pin code, the method returns silently and never touches the
        // filters.
        byte[] installPinCode = couplerService.getInstallPinCode();
        if (installPinCode == null || installPinCode.length != 2) {
            return;
        }
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // Uses the same 4-byte layout as startRfDiscovery, with the install pin code and a
            // trailing 66.
            communicator.propertyWrite(
                    couplerService.getCoupler().getAddress(),
                    2,
                    81,
                    1,
                    1,
                    new byte[] { 0, installPinCode[0], installPinCode[1], 66 });
        } catch (AbstractKnxException e) {
            throw new RfException("Could not configure the products in prog mode.", e,
                    RfExceptionCode.MEDIA_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * Checks availability first, so callers get NO_COUPLER rather than a KNX error when the
     * coupler is absent.
     */
    private Coupler getCoupler() throws RfException, AbstractKnxException {
        if (!couplerService.isCouplerAvailable()) {
            throw new RfException("The RF coupler is not connected", RfExceptionCode.NO_COUPLER);
        }
        return couplerService.getCoupler();
    }

    @Override
    public void configureProductWithPinCodeForDiscovery(Product product, IndividualAddress address) throws RfException {
        try {
            //Configure the coupler with the serial number of the discovered product.
            Coupler coupler = getCoupler();
            // The product's serial number is written to the coupler outside any filter lock. Only
            // the following pin-code write takes the lock, inside configureProductWithPinCode.
            communicator.propertyWrite(coupler.getAddress(), 0, 0x52, 1, 1,
                    product.getSerialNumber()
                            .getBytes());
            logger.debug("Coupler configured with the SN of the discovered product: {}", product.getSerialNumber());
            configureProductWithPinCode(product, couplerService.getInstallPinCode(), address);
            logger.info("1 new RF product discovered : {}", product);
        } catch (AbstractKnxException e) {
            logger.error("Could not configure the coupler or product " + product.getSerialNumber(), e);
            throw new RfException("Could not configure the coupler or product " + product.getSerialNumber(), e,
                    RfExceptionCode.UNKNOWN_ERROR);
        }

    }

    @Override
    public void configureProductWithPinCode(Product product, byte[] pinCode, IndividualAddress address) throws RfException {
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // The pin code is written as given to the product's address, not the coupler's.
            communicator.propertyWrite(address, 0x01, 0xff, 0x01, 0x01, pinCode);
            logger.debug("The pin code {}  has been written to the product {}", pinCode,
                    product.getSerialNumber());
        } catch (AbstractKnxException e) {
            logger.error("Could not write pinCode in product " + product.getSerialNumber(), e);
            throw new RfException("Could not write pinCode in product " + product.getSerialNumber(), e,
                    RfExceptionCode.UNKNOWN_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }

    }

    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(KnxCommunicator communicator) {
        // Clears the field only if it still holds the instance being unbound, so a late unbind of
        // a replaced service leaves the new one in place.
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService service) {
        this.couplerService = service;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService == service) {
            this.couplerService = null;
        }
    }

    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
        this.couplerFiltersControllerService = service;
    }

    protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
        if (this.couplerFiltersControllerService == service) {
            this.couplerFiltersControllerService = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    protected void bindProductFactory(ProductFactory productFactory) {
        this.productFactory = productFactory;
    }

    protected void unbindProductFactory(ProductFactory productFactory) {
        if (this.productFactory == productFactory) {
            this.productFactory = null;
        }
    }

    protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
        this.productMemoryService = productMemoryService;
    }

    protected void unbindProductMemoryService(ProductMemoryService productMemoryService) {
        if (this.productMemoryService == productMemoryService) {
            this.productMemoryService = null;
        }
    }

}
