/*
 * Sends factory (master) reset requests to KNX products through a RequestManager. Each request
 * comes from MasterResetRequestFactory, with an RF variant chosen when the product's media is RF
 * and a TP or generic variant otherwise. factoryReset and checkFactoryReset each run one request
 * synchronously, and both turn either a returned BLACKLISTED event or a RequestResponseException
 * into a MasterResetException. The serial-number variants build reset requests meant for product
 * download: the single-product one only logs failures, while the list one sends every request in
 * one synchronous batch. The OSGi runtime injects both collaborators through the bind and unbind
 * methods.
 */
package com.welvera.easy.services.reset.impl;

import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.product.Product;
import com.welvera.easy.requestresponse.MasterResetRequestFactory;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.reset.ResetProductKnxService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.ProductState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ResetProductKnxService.class)
public class ResetProductKnxServiceImpl implements ResetProductKnxService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    RequestManager requestManager;
    @Reference
    ProductMemoryService productMemoryService;

    @Override
    public void factoryResetBySn(Product product) throws MasterResetException {
        // A null product is ignored. A RequestResponseException is logged and swallowed, so this
        // overload never throws the MasterResetException it declares.
        if (product != null) {

            try {
                requestManager.processRequestSynchronously(getResetRequestForProductDownload(product));
            } catch (RequestResponseException e) {
                logger.error("error doing factory reset on product with sn {}", product.getSerialNumber(), e);
            }
        }
    }

    @Override
    public void factoryReset(Product product, boolean checkReset, int... nbOfRetry) throws MasterResetException {
        // A product already marked BLACKLISTED has its stored state set back to OK before the
        // reset request is built and sent.
        if (ProductState.BLACKLISTED.equals(product.getState())) {
            productMemoryService.updateProductStateToOk(product);
        }
        // If the product has no media, getResetRequest returns null, and that null request is what
        // gets handed to processRequestSynchronously.
        Request request = getResetRequest(product, checkReset, nbOfRetry);
        try {
            // The returned event is checked even when no exception was thrown. A BLACKLISTED topic
            // is raised as a RequestResponseException and wrapped by the catch below, so both
            // failure paths reach the caller as MasterResetException.
            checkIfRequestFailed(requestManager.processRequestSynchronously(request));
        } catch (RequestResponseException e) {
            String exMessage = "Error when doing a factory reset.";
            logger.error(exMessage, e);
            throw new MasterResetException(exMessage, e);
        }
    }

    /**
     * Returns null when the media is null. RF products get the RF reset workflow request; every
     * other media gets the generic factory reset request, which is the only one that receives the
     * retry counts.
     */
    private Request getResetRequest(Product product, boolean checkReset, int... nbOfRetry) {
        Request request = null;
        if (product.getMedia() != null) {
            switch (product.getMedia()) {
                case RF:
                    request = MasterResetRequestFactory.createRfResetWorkflowRequest(product, checkReset);
                    break;
                default:
                    request = MasterResetRequestFactory.createFactoryResetRequestByProduct(product, checkReset, nbOfRetry);
            }
        }
        return request;
    }

    /**
     * A null event counts as success, and so does any topic other than the product BLACKLISTED
     * topic.
     */
    private void checkIfRequestFailed(Event e) throws RequestResponseException {
        if (e == null) {
            return;
        }
        if ("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED".equals(e.getTopic())) {
            throw new RequestResponseException("The product is blacklisted", RequestResponseExceptionCode.REQUEST_ERROR);
        }

    }

    @Override
    public void checkFactoryReset(Product product) throws MasterResetException {

        Request request = null;
        // There is no null check on the media here, so a product without media makes this switch
        // throw NullPointerException before any request is sent.
        switch (product.getMedia()) {
            case RF:
                request = MasterResetRequestFactory.createCheckRfFactoryResetRequest(product);
                break;
            default:
                request = MasterResetRequestFactory.createCheckFactoryResetTPRequest(product);
        }

        try {
            checkIfRequestFailed(requestManager.processRequestSynchronously(request));
        } catch (RequestResponseException e) {
            String exMessage = "Error when checking a factory reset.";
            logger.error(exMessage, e);
            throw new MasterResetException(exMessage, e);
        }

    }

    @Override
    public void factoryResetBySn(List<Product> products) throws MasterResetException {
        // Every request is built before anything is sent, so a failure while building stops the
        // whole batch. All requests then go through one synchronous call, and its failure is
        // rethrown without being logged.
        Collection<Request> requests = new ArrayList<>();
        for (Product product : products) {
            requests.add(getResetRequestForProductDownload(product));
        }

        try {
            requestManager.processRequestSynchronously(requests);
        } catch (RequestResponseException e) {
            throw new MasterResetException("error while processing requests", e);
        }

    }

    private Request getResetRequestForProductDownload(Product product) {

        // Returns a request for every non-null media, with RF as the only special case. A null
        // media throws NullPointerException at the switch.
        switch (product.getMedia()) {
            case RF:
                return MasterResetRequestFactory.createRfResetRequestForProductDownload(product);

            default:
                return MasterResetRequestFactory.createTpFactoryResetBySnRequest(product);
        }

    }


    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * The field is cleared only when the instance being unbound is the one currently held, so a
     * late unbind of a replaced service leaves its successor in place.
     */
    protected void unbindRequestManager(RequestManager manager) {
        if (requestManager == manager) {
            requestManager = null;
        }
    }

    protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
        this.productMemoryService = productMemoryService;
    }

    protected void unbindProductMemoryService(ProductMemoryService service) {
        if (productMemoryService == service) {
            productMemoryService = null;
        }
    }
}
