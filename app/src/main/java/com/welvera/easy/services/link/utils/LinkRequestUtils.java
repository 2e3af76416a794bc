package com.welvera.easy.services.link.utils;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.link.LinkRequestTypeEnum;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for the Requests
 *
 */
public interface LinkRequestUtils {

    /**
     * @param request
     * @return the TP group address of the request
     */
    public GroupAddress getTpAddress(Request request);

    /**
     * @param request
     * @return the RF group address of the request 
     */
    public ExtendedGroupAddress getRfAddress(Request request);

    /**
     * @param request
     * @return Returns the group address of the Request (matching the medium of the request).
     */
    public GroupAddress getAddress(Request request);

    /**
     * @param request
     * @return the channel Id of the request
     */
    public Long getChannelId(Request request);

    /**
     * @param request
     * @return the dataPointCatalog Id of the request
     */
    public Integer getDataPointCatalogId(Request request);

    /**
     * Method to get the associated RF channel from a request 
     * 
     * @param request
     * @return the RF transmitter {@link Channel} 
     */
    public Channel getTransmitterRfChannel(Request request);

    /**
     * @param requests
     * @return a map of RF->TP addresses (matching source and translation addresses)
     */
    public Map<GroupAddress, GroupAddress> getTranslationsFromRequests(Collection<Request> requests);

    /**
     * @param requests
     * @return Input channel IDs of the given collection
     */
    public Collection<Long> getInputChannelIds(Collection<Request> requests);

    /**
     * @param requests
     * @return the set of all the GroupAddresses linked to the requests
     */
    public Set<GroupAddress> getAddresses(List<Request> requests);
    
    /**
     * @param requests
     * @return the set of all the ChannelIds linked to the requests
     */
    public Set<Long> getChannelIds(List<Request> requests);

    /**
     * @param requests
     * @param channelId
     * @param requestType
     * @return all the requests of the list with the corresponding channel ID and the corresponding request type
     */
    public Collection<Request> getRequestByChannelAndType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType);

    /**
     * @param requests to filter
     * @return only the LinkRequest which apply a link request from an input to an output or 
     * a bidirectionnal link request.
     */
    public List<Request> filterLinkFromInputToOutputRequests(Collection<Request> requests);

    /**
     * @param requests to filter
     * @return only the translation requests coming from an input RF channel.
     */
    public List<Request> filterTranslationsFromInputRfChannelRequests(Collection<Request> requests);

    /**
     * @param requests
     * @param groupAddress
     * @return all the requests with the corresponding group address AND output channel
     */
    public List<Request> getRequestsOnReceiverWithAddress(List<Request> requests, GroupAddress groupAddress);

    /**
     * @param requests
     * @param channelId
     * @param requestType
     * @return the list of the GA corresponding to the given channel and the requestType.
     */
    public Collection<GroupAddress> getAddressByChannelAndRequestType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType);

    /**
     * Method to get all the addresses from the requests.
     * @param requests
     * @return the set of all the group addresses of the requests
     */
    public Set<GroupAddress> getAllGroupAddressesFromRequests(Collection<Request> requests);

}
