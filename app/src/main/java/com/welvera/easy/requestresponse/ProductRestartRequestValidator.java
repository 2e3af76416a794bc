/*
 * Validation for productRestart requests that runs the base checks first. It then requires a
 * product.profile value naming a ProductProfile constant and an IndividualAddress string that the
 * IndividualAddress constructor accepts.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.ProductProfile;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.knxng.services.requestresponse.utils.AbstractRequestValidator;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import java.util.List;

public class ProductRestartRequestValidator extends AbstractRequestValidator {

    public ProductRestartRequestValidator(List<String> supportedRequests) {
        super(supportedRequests);
    }

    @Override
    public void validate(Request request) {
        super.validate(request);

        if (!request.getProperties().containsKey("product.profile")) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED,
                    "The request should have a property with the key product.profile");
        }
        // String.valueOf turns a key that is present with a null value into the text null, which
        // is then tested against the enum names like any other value.
        String profile = String.valueOf(request.getProperties().get("product.profile"));
        // Each failed check is reported through throwException with REQUEST_NOT_SUPPORTED and a
        // message naming the key and the value received.
        if (!EnumUtils.isInEnum(ProductProfile.class, profile)) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED,
                    "The request should have a valid value for property with the key product.profile. Got " + profile + " but should have been one of " + EnumUtils.valuesAsString(ProductProfile.class));
        }

        if (!request.getProperties().containsKey("IndividualAddress")) {
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED,
                    "The request should have a property with the key IndividualAddress");
        }
        String address = String.valueOf(request.getProperties().get("IndividualAddress"));
        // The address object is built only to see whether parsing succeeds and is then discarded;
        // only NumberFormatException becomes a validation failure, and other exceptions propagate.
        try{
            new IndividualAddress(address);
        }catch(NumberFormatException ex){
            throwException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED,
                    "The request should have a valid value for property with the key IndividualAddress. Got " + address + " witch is invalid.");
        }
    }

}
