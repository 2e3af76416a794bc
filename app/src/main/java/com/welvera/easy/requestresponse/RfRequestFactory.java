/*
 * Static builders for the requests used in RF addressing, pin code, relearn, coupler and
 * conversion work. Each method fills a new RequestBuilder with an initial IDLE state, an override
 * mode, a request type string, the properties that type needs and a group. Each then chooses an
 * error mode: RETRY with a retry count of 3, or IGNORE with no count. Groups come from
 * getGroupFromProduct, which combines a product's media and id, or from a media type alone, both
 * formatted by EasyGroupFormatter; one method uses a fixed group string. No state is kept between
 * calls.
 */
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

public class RfRequestFactory {

    /**
     * Private, so the class is used only through its static methods.
     */
    private RfRequestFactory() {

    }

    /**
     * Persisted, direct request of type writeRfIndividualAddress carrying the address and serial
     * number under IndividualAddress and SerialNumber. It is grouped by the product's media and
     * id, with error mode RETRY and a retry count of 3.
     */
    public static Request createWriteIndividualAddressRfRequest(SerialNumber serialNumber, IndividualAddress individualAddress,
                                                                Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("writeRfIndividualAddress");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Same settings and properties as the individual-address write, differing only in the type
     * string readRfDomainAddress.
     */
    public static Request createWriteDomainAddressRfRequest(SerialNumber serialNumber, IndividualAddress individualAddress,
                                                            Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("readRfDomainAddress");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Group for a media type alone: the id array holds the single element mediaType.toString(),
     * which the formatter turns into a group name.
     */
    private static String getGroup(MediaType mediaType) {
        String[] ids = { mediaType.toString() };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /* Create a request to set the coupler in an addressing state.
     */
    public static Request createSetCouplerInAddressingStateRequest(SerialNumber serialNumber, Product product) {
        // Carries only the serial number and uses IGNORE with no retry count, unlike the address
        // writes.
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("setCouplerAddressingOn");
        requestBuilder.withProperty("SerialNumber", serialNumber);
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Takes no arguments: its group is built inline from MediaType.RF alone, the same ids
     * getGroup(MediaType.RF) would pass, so it targets the RF media group rather than a product
     * group.
     */
    public static Request createSetCouplerInAddressingOffRequest() {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("setCouplerAddressingOff");
        requestBuilder.withGroup(EasyGroupFormatter.getGroupNameFromIdsString(new String[] { MediaType.RF.toString() }));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Targets one product by individual address, grouped by that product's media and id, with
     * RETRY and a retry count of 3.
     */
    public static Request createSetProductInConfigModeTX100Request(IndividualAddress individualAddress, Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("setProductModeTX100");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Grouped by RF media only, since no product is given, with error mode IGNORE.
     */
    public static Request createIndividualAddressAvailableRfRequest(IndividualAddress individualAddress) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("individualAddressRfAvailable");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }
    /**
     * Not persisted and sets skipDownloadableItem to true, like the relearn-results and
     * serial-number reads; the pin code byte array is stored under the key pincode.
     */
    public static Request createStartRelearnRequest(byte[] installPinCode) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withPersist(Boolean.FALSE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withSkipDownloadableItem(true);
        requestBuilder.withType("relearnRfProducts");
        requestBuilder.withProperty("pincode", installPinCode);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * Carries no properties, only the type readRfRelearnResults and the RF media group, with the
     * same non-persisted settings as the relearn start.
     */
    public static Request createReadRelearnResultsRequest() {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withPersist(Boolean.FALSE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withSkipDownloadableItem(true);
        requestBuilder.withType("readRfRelearnResults");
        requestBuilder.withGroup(getGroup(MediaType.RF));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        return requestBuilder.build();
    }

    /**
     * The retry flag chooses the error handling: true gives RETRY with a retry count of 3, while
     * false gives IGNORE with no count set.
     */
    public static Request createReadSerialNumberRequest(IndividualAddress address, boolean retry) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withPersist(Boolean.FALSE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withSkipDownloadableItem(true);
        requestBuilder.withType("rfReadSerialNumber");
        requestBuilder.withProperty("IndividualAddress", address);
        requestBuilder.withGroup(getGroup(MediaType.RF));
        if (retry) {
            requestBuilder.withErrorMode(ErrorMode.RETRY);
            requestBuilder.withRetry(3);
        } else {
            requestBuilder.withErrorMode(ErrorMode.IGNORE);
        }
        return requestBuilder.build();
    }

    /**
     * Stores the whole Product object as a property, besides the pin code and individual address,
     * and groups by that product; persisted, with RETRY and a retry count of 3.
     */
    public static Request createSetPincodeRequest(byte[] pincode, Product product, IndividualAddress individualAddress) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withSkipDownloadableItem(false);
        requestBuilder.withType("setPinCode");
        requestBuilder.withProperty("pincode", pincode);
        requestBuilder.withProperty("product", product);
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        return requestBuilder.build();
    }

    /**
     * Two ids, media first and then product id: a product whose id is 12 yields
     * {mediaType.toString(), "12"}. A null product or null media throws NullPointerException here,
     * so every product-grouped builder needs both.
     */
    private static String getGroupFromProduct(Product product) {
        MediaType mediaType = product.getMedia();
        String[] ids = { mediaType.toString(), String.valueOf(product.getId())};
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /**
     * Unlike createSetPincodeRequest, it stores only the product id under product.id rather than
     * the Product itself, and uses IGNORE with no retry count.
     */
    public static Request createWritePincodeDomainIndividualAddress(IndividualAddress individualAddress,
                                                                    Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("rfPincodeDaIa");
        requestBuilder.withProperty("IndividualAddress", individualAddress);
        requestBuilder.withProperty("product.id", product.getId());
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }
    /**
     * Create a request to read the repeater of the given product.
     */
    public static Request createReadRepeaterRequest(final Product product) {
        // The individual address is read from the product, so no separate address argument is
        // needed; the type is rfRelearnRepeater, with error mode IGNORE.
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("rfRelearnRepeater");
        requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * Uses the fixed group string media/TP rather than the formatter, and carries no properties.
     */
    public static Request createLoadTranslationsRequest() {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withPersist(Boolean.TRUE);
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.DIRECT);
        requestBuilder.withType("rfLoadCouplerTranslations");
        requestBuilder.withGroup("media/TP");
        requestBuilder.withErrorMode(ErrorMode.IGNORE);
        requestBuilder.withSkipDownloadableItem(false);
        return requestBuilder.build();
    }

    /**
     * The only builder with override mode BATCH. It never sets persist or skipDownloadableItem,
     * leaving both at the builder's defaults, and takes the individual address from the product.
     */
    public static Request createConvertToReadyRequest(Product product) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.withState(MessageState.IDLE);
        requestBuilder.withOverrideMode(OverrideMode.BATCH);
        requestBuilder.withType("rfConvertToReady");
        requestBuilder.withGroup(getGroupFromProduct(product));
        requestBuilder.withErrorMode(ErrorMode.RETRY);
        requestBuilder.withRetry(3);
        requestBuilder.withProperty("IndividualAddress", product.getIndividualAddress());
        return requestBuilder.build();
    }
}
