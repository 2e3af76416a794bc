/*
 * Turns adding or removing a group address on a data point into a request and queues it on the
 * injected RequestManager. LinkRequestFactory builds each request from the channel, the data
 * point's DPT number and catalog id, and the address. Both public methods validate first, so
 * nothing is built or queued when any argument is null. Queueing failures come back as
 * AddressingException with UNKNOWN_ERROR.
 */
package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.LinkRequestManager;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.requestresponse.LinkRequestFactory;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(LinkRequestManager.class)
public class LinkRequestManagerImpl implements LinkRequestManager {

    @Reference
    protected RequestManager requestManager;

    /**
     * Needs a bound requestManager; a RequestResponseException is wrapped so callers deal with
     * only one exception type.
     */
    protected void addRequest(Request request) throws AddressingException {
        try {
            requestManager.addRequest(request);
        } catch (RequestResponseException e) {
            throw new AddressingException(e, AddressingExceptionCode.UNKNOWN_ERROR);
        }
    }

    @Override
    public void removeAddressFromDatapoint(GroupAddress groupAddress, Channel channel, DataPoint dp) throws AddressingException {
        checkParameters(groupAddress, channel, dp);
        Request createRemoveGroupAddressRequest = LinkRequestFactory.createRemoveGroupAddressRequest(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
        addRequest(createRemoveGroupAddressRequest);
    }

    @Override
    public void addAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress groupAddress) throws AddressingException {
        // The same null check as for removal, although the arguments come in a different order.
        checkParameters(groupAddress, channel, dp);
        Request createAddGroupAddress = LinkRequestFactory.createAddGroupAddress(channel, dp.getDptNumber(), dp.getCatalogId(), groupAddress);
        addRequest(createAddGroupAddress);
    }

    private void checkParameters(GroupAddress groupAddress, Channel channel, DataPoint dp) throws AddressingException {
        if ((dp == null) || (groupAddress == null) || (channel == null)) {
            throw new AddressingException("bad parameters");
        }
    }

    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    protected void unbindRequestManager(RequestManager manager) {
        // Clears the field only when the departing manager is the one held, so a late unbind of an
        // old manager does not drop a newer binding.
        if (requestManager == manager) {
            this.requestManager = null;
        }
    }
}
