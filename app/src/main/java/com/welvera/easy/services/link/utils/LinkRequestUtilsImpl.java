/*
 * Reads link-operation data out of Request property bags (channel id, group addresses, media type,
 * input/output flags) and turns batches of requests into sets, maps and filtered lists. Each
 * address is built from a string property and then tagged with a type from the "groupAddressType"
 * property, defaulting to LINK. Batch methods classify each request with
 * LinkRequestTypeEnum.getEnum and handle translation types (a TP and RF address pair) apart from
 * group-address types (one address plus flags). Channel lookups go through the injected ChannelDAO
 * and translation expansion through KnxCouplerService; both are set by the bind methods and
 * cleared to null by the matching unbind methods.
 */
package com.welvera.easy.services.link.utils;

import com.google.common.base.Strings;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.LinkRequestTypeEnum;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(LinkRequestUtils.class)
public class LinkRequestUtilsImpl implements LinkRequestUtils
{
	/**
	 * Used only to trace request types that a batch method takes no action on.
	 */
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Reference
	protected ChannelDAO channelDao;
	@Reference
	protected KnxCouplerService couplerService;

	@Override
	public Long getChannelId(Request request)
	{
		// A null property passes the cast and is returned as null; a value of any other type
		// throws ClassCastException.
		return ((Long)request.getProperty("channelid"));
	}

	@Override
	public GroupAddress getTpAddress(Request request)
	{
		Object address = request.getProperty("tpGroupAddress");

		// The instanceof test rejects both null and non-String values, so a missing or wrongly
		// typed property yields null rather than an exception.
		if (address instanceof String)
		{
			GroupAddress groupAddress = new GroupAddress((String)address);
			// Tagging happens before the return, so callers get an address that already carries
			// its TypeGroupAddress.
			setTypeGroupAddress(request, groupAddress);
			return groupAddress;
		}

		return null;
	}

	@Override
	public ExtendedGroupAddress getRfAddress(Request request)
	{
		Object address = request.getProperty("rfGroupAddress");

		if (address instanceof String)
		{
			ExtendedGroupAddress groupAddress = new ExtendedGroupAddress((String)address);
			setTypeGroupAddress(request, groupAddress);
			return groupAddress;
		}

		return null;
	}

    private MediaType getMediaType(Request request)
    {
        String mediaType = (String)request.getProperty("mediaType");
        // The cast above already throws for a non-String value, so this test only separates null
        // from a string; MediaType.valueOf throws IllegalArgumentException for a name that is not
        // an exact constant name.
        if(mediaType instanceof String)
        {
            return MediaType.valueOf(mediaType);
        }
        return null;
    }

	@Override
	public GroupAddress getAddress(Request request)
	{
		GroupAddress address = null;

        // Without a media type the address stays null and setTypeGroupAddress skips it, so null is
        // returned. RF builds an ExtendedGroupAddress and every other media type a plain
        // GroupAddress, both from the same "groupAddress" property.
        MediaType mediaType = getMediaType(request);
        if (mediaType != null)
        {
            switch (mediaType)
            {
                case RF:
                    address = new ExtendedGroupAddress((String)request.getProperty("groupAddress"));
                    break;
                default:
                    address = new GroupAddress((String)request.getProperty("groupAddress"));
                    break;
            }
        }

		setTypeGroupAddress(request, address);

		return address;
	}

	/**
	 * Does nothing for a null address. A null or empty "groupAddressType" keeps LINK; any other
	 * value must match a TypeGroupAddress constant name exactly or valueOf throws
	 * IllegalArgumentException.
	 */
	private void setTypeGroupAddress(Request request, GroupAddress address)
	{
		if (address != null)
		{
			TypeGroupAddress typeGroupAddress = TypeGroupAddress.LINK;
			String groupAddressType = (String)request.getProperty("groupAddressType");
			if (!Strings.isNullOrEmpty(groupAddressType))
			{
				typeGroupAddress = TypeGroupAddress.valueOf(groupAddressType);
			}
			address.setType(typeGroupAddress);
		}
	}

	@Override
	public Channel getTransmitterRfChannel(Request translationRequest)
	{
		// Only the first transmitter data point returned for the RF address decides the channel;
		// if the request has no RF address, null is passed to the DAO as it is.
		GroupAddress rfAddress = getRfAddress(translationRequest);
		List<DataPoint> rfDatapoints = this.channelDao.getTransmittersByAddress(rfAddress);

		if (!CollectionUtils.isNullOrEmpty(rfDatapoints))
		{
			return this.channelDao.getChannelOfDatapoint(rfDatapoints.iterator().next().getId());
		}
		return null;
	}

	/**
	 * get all translations from a collection of request as address pairs, in both directions
	 * @param requests All DEviceController requests that needs to be executed
	 * @return a map containing TP address -> RF address and RF address -> TP address
	 */
	@Override
	public Map<GroupAddress, GroupAddress> getTranslationsFromRequests(Collection<Request> requests)
	{
		// Each translation request adds two entries, so a lookup works from either side: TP 1/1/1
		// paired with RF address X gives {1/1/1→X, X→1/1/1}. A later request sharing an address
		// overwrites the earlier pairing, and a missing address becomes a null key or value.
		Map<GroupAddress, GroupAddress> requestsTranslations = new HashMap<GroupAddress, GroupAddress>();

		for (Request request : requests)
		{
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());

			if(linkRequestTypeEnum != null)
			{
				switch (linkRequestTypeEnum)
				{
				case WRITE_TRANSLATION:
				case REMOVE_TRANSLATION:
					GroupAddress tpAddress = getTpAddress(request);
					GroupAddress rfAddress = getRfAddress(request);
					requestsTranslations.put(tpAddress, rfAddress);
					requestsTranslations.put(rfAddress, tpAddress);
					break;
				default:
					logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
				}
			}
		}

		return requestsTranslations;
	}

	/**
	 * return a collection of input channel id based on a list translation request and group address request
	 * @param requests The requests to parse
	 * @return a collection with all input channels impacted
	 */
	@Override
	public Collection<Long> getInputChannelIds(Collection<Request> requests)
	{
		// A set, so a channel touched by several requests is reported once.
		Set<Long> inputChannels = new HashSet<Long>();

		for (Request request : requests)
		{
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			// Requests whose type getEnum cannot map are skipped without logging.
			if (linkRequestTypeEnum == null) continue;

			switch (linkRequestTypeEnum)
			{
			case WRITE_TRANSLATION:
			case REMOVE_TRANSLATION:
				inputChannels.addAll(getInputChannelsOnTranslationOperation(request));
				break;
			case ADD_GROUPADDRESS:
			case REMOVE_GROUPADDRESS:
				inputChannels.addAll(getInputChannelsOnGroupAddressOperation(request));
				break;

			default:
				logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
				break;
			}
		}

		return inputChannels;
	}

	private Collection<? extends Long> getInputChannelsOnTranslationOperation(Request request)
	{
		Set<Long> inputChannels = new HashSet<Long>();
		// The list returned by the DAO is appended to in place, so it must be mutable; the result
		// covers channels on both the TP and the RF address, keeping only input channels.
		List<Channel> translationChannels = channelDao.getChannelsByAddress(getTpAddress(request));
		translationChannels.addAll(channelDao.getChannelsByAddress(getRfAddress(request)));

		if (!CollectionUtils.isNullOrEmpty(translationChannels))
		{
			for (Channel translationChannel : translationChannels)
			{
				if (translationChannel.isInput())
				{
					inputChannels.add(translationChannel.getId());
				}
			}
		}
		return inputChannels;
	}

	private Collection<? extends Long> getInputChannelsOnGroupAddressOperation(Request request)
	{
		Set<Long> inputChannels = new HashSet<Long>();

		// Group-address operations only contribute the request's own channel, and only when
		// "isInputChannel" is Boolean.TRUE; null or FALSE adds nothing.
		Boolean isInputChannel = getIsInputChannel(request);
		Long	channelIdFromRequest = getChannelId(request);
		if(Boolean.TRUE.equals(isInputChannel))
		{
			inputChannels.add(channelIdFromRequest);
		}

		return inputChannels;
	}

	/**
	 * get all group addresses from requests
	 *
	 * @param requests
	 * 		the requests containing the group adresse
	 * @return the group addresses
	 */
	@Override
	public Set<GroupAddress> getAddresses(List<Request> requests)
	{
		Set<GroupAddress> addresses = new HashSet<GroupAddress>();
		for (Request request : requests)
		{
			// getAddress returns null when the request has no media type; HashSet accepts it, so
			// the result can hold one null element.
			addresses.add(getAddress(request));
		}
		return addresses;
	}

	/**
	 * get all Ids of all channels which are about to be modified
	 * @param requests the requests to parse
	 * @return a collection containing all id of channels from requests
	 */
	@Override
	public Set<Long> getChannelIds(List<Request> requests)
	{
		Set<Long> channelIds = new HashSet<Long>();
		for (Request request : requests)
		{
			Long channelId = getChannelId(request);
			// Requests without a channel id contribute a single null entry to the set.
			channelIds.add(channelId);
		}
		return channelIds;
	}

	@Override
	public Collection<Request> getRequestByChannelAndType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType)
	{
		Collection<Request> requestsWithChannelAndType = new ArrayList<Request>();

		for (Request request : requests)
		{
			LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
			Long channelIdFromRequest = getChannelId(request);
			// Enum constants are compared by identity; the request must carry a channel id since
			// equals is called on it. A null requestType matches requests whose type getEnum
			// cannot map.
			if(linkRequestTypeEnum == requestType && channelIdFromRequest.equals(channelId))
			{
				requestsWithChannelAndType.add(request);
			}
		}

		return requestsWithChannelAndType;
	}

	/**
	 * Filtre les requêtes de liste en ne laissant que celles qui consistent en un lien entre une entrée et une sortie
	 *
	 * @param requests
	 *            liste de requêtes à filtrer
	 * @return toutes les requêtes de la liste contenant un lien entre une entrée et une sortie
	 */
	@Override
	public List<Request> filterLinkFromInputToOutputRequests(Collection<Request> requests)
	{
		List<Request> linksFromInputToOutputRequests = new ArrayList<Request>();
		// Null or empty input yields an empty list, never null.
		if (!CollectionUtils.isNullOrEmpty(requests))
		{
			for (Request request : requests)
			{
				if (isLinkFromInputToOutputRequest(request))
				{
					linksFromInputToOutputRequests.add(request);
				}
			}
		}
		return linksFromInputToOutputRequests;
	}

	/**
	 * Only ADD_GROUPADDRESS and REMOVE_GROUPADDRESS can qualify; other known types are logged and
	 * unmapped types return false silently.
	 */
	private boolean isLinkFromInputToOutputRequest(Request request)
	{
		boolean isLinkFromInputToOutputRequest = false;
		LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());

		if(linkRequestTypeEnum != null)
		{
			switch (linkRequestTypeEnum)
			{
			case ADD_GROUPADDRESS:
			case REMOVE_GROUPADDRESS:
				isLinkFromInputToOutputRequest =  isInputToOutputLinkRequest(request);
				break;
			default:
				logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
				break;
			}
		}

		return isLinkFromInputToOutputRequest;
	}

    /**
     * Filtre les requêtes de liste en ne laissant que les traductions dont le canal émetteur RF est une entrée
     *
     * @param requests
     *            liste de requêtes à filtrer
     * @return toutes les requêtes de traduction dont le canal émetteur RF est une entrée
     */
    @Override
    public List<Request> filterTranslationsFromInputRfChannelRequests(Collection<Request> requests)
    {
    	List<Request> translationsFromInputRfChannel = new ArrayList<Request>();
        if (!CollectionUtils.isNullOrEmpty(requests))
        {
            for (Request request : requests)
            {
                if (isTranslationFromInputRfChannel(request))
                {
                	translationsFromInputRfChannel.add(request);
                }
            }
        }
        return translationsFromInputRfChannel;
    }

    /**
     * Only WRITE_TRANSLATION and REMOVE_TRANSLATION can qualify, and then only when the RF
     * transmitter channel is an input.
     */
    private boolean isTranslationFromInputRfChannel(Request request)
    {
        boolean isTranslationFromInputRfChannel = false;
        LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());

        if (linkRequestTypeEnum != null)
        {
            switch (linkRequestTypeEnum)
            {
            case WRITE_TRANSLATION:
            case REMOVE_TRANSLATION:
                isTranslationFromInputRfChannel = isRfInputChannel(request);
                break;
            default:
            	logDebugNoActionForRequestTypeEnum(linkRequestTypeEnum);
                break;
            }
        }

        return isTranslationFromInputRfChannel;
    }

	private void logDebugNoActionForRequestTypeEnum(LinkRequestTypeEnum linkRequestTypeEnum)
	{
		// Every caller reaches this only after checking the enum value for null, so toString is
		// not called on null.
		logger.debug("no action for enum value {}", linkRequestTypeEnum.toString());
	}

	private boolean isRfInputChannel(Request request) {
        Channel rfChannel = getTransmitterRfChannel(request);
        // No transmitter data point for the RF address means no channel, which counts as not an
        // input.
        return rfChannel!= null && rfChannel.isInput();
    }

    /**
     * A link qualifies when the flags pair opposite sides: input channel with output data point,
     * or output channel with input data point. Missing flags are null and count as false, e.g.
     * isInputChannel=true with isOutputDataPoint=true gives true, while both input flags true
     * gives false.
     */
    private boolean isInputToOutputLinkRequest(Request request)
	{
		Boolean isInputChannel = getIsInputChannel(request);
		Boolean isOutputChannel = getIOutputChannel(request);
		Boolean isInputDatapoint = getIsInputDatapoint(request);
		Boolean isOutputDatapoint = getIOutputDatapoint(request);

		if (Boolean.TRUE.equals(isInputChannel) && Boolean.TRUE.equals(isOutputDatapoint))
		{
			return true;
		}
		else if (Boolean.TRUE.equals(isOutputChannel) && Boolean.TRUE.equals(isInputDatapoint))
		{
			return true;
		}

		return false;
	}

	private Boolean getIOutputDatapoint(Request request)
	{
		// Each flag getter casts the raw property, so a non-Boolean value throws
		// ClassCastException and a missing one yields null.
		return (Boolean)request.getProperty("isOutputDataPoint");
	}

	private Boolean getIsInputDatapoint(Request request)
	{
		return (Boolean)request.getProperty("isInputDataPoint");
	}

	private Boolean getIOutputChannel(Request request)
	{
		return (Boolean)request.getProperty("isOutputChannel");
	}

	private Boolean getIsInputChannel(Request request)
	{
		return (Boolean)request.getProperty("isInputChannel");
	}

	/**
	 * get all requests on an input datapoint that have a specific group address
	 *
	 * @param requests
	 * @param address
	 * @return a list of requests with the group address, empty list if no requests found
	 */
	@Override
	public List<Request> getRequestsOnReceiverWithAddress(List<Request> requests, GroupAddress address)
	{
		List<Request> requestsWithAddress = new ArrayList<Request>();

		for (Request request : requests)
		{
			// The address parameter must be non-null because equals is called on it; a request
			// whose own address is null never matches.
			GroupAddress requestAddress = getAddress(request);
			Boolean isInputDatapoint = getIsInputDatapoint(request);

			if(Boolean.TRUE.equals(isInputDatapoint) && address.equals(requestAddress))
			{
				requestsWithAddress.add(request);
			}
		}

		return requestsWithAddress;
	}

	@Override
	public Collection<GroupAddress> getAddressByChannelAndRequestType(List<Request> requests, Long channelId, LinkRequestTypeEnum requestType)
	{
		Collection<GroupAddress> addresses = new HashSet<GroupAddress>();
		// Collected into a HashSet, so requests on the same channel and type that share an address
		// yield it once.
		Collection<Request> requestsBychannelAndType = getRequestByChannelAndType(requests, channelId, requestType);

		for (Request request : requestsBychannelAndType)
		{
			addresses.add(getAddress(request));
		}

		return addresses;
	}

	@Override
	public Integer getDataPointCatalogId(Request request)
	{
		// The property must be an Integer or null, otherwise the cast throws ClassCastException.
		return ((Integer)request.getProperty("datapointCatalogId"));
	}

	@Override
    public Set<GroupAddress> getAllGroupAddressesFromRequests(Collection<Request> requests)
    {
        // Translation requests contribute both their TP and RF addresses; group-address requests
        // contribute their single address, and unmapped types contribute nothing.
        Set<GroupAddress> groupAddresses = new HashSet<GroupAddress>();
        for (Request request : requests)
        {
            LinkRequestTypeEnum linkRequestTypeEnum = LinkRequestTypeEnum.getEnum(request.getType());
            if(linkRequestTypeEnum != null)
            {
                switch (linkRequestTypeEnum)
                {
                    case WRITE_TRANSLATION:
                    case REMOVE_TRANSLATION:
                    	groupAddresses.add(getTpAddress(request));
                        groupAddresses.add(getRfAddress(request));
                        break;
                    case ADD_GROUPADDRESS:
                    case REMOVE_GROUPADDRESS:
                    	groupAddresses.add(getAddress(request));
                        break;
                    default:
						break;
                }
            }
        }
        // The loop reads the original set while adding to this copy, because adding to a HashSet
        // during its own iteration throws ConcurrentModificationException. Expansion is one level
        // deep: with A↔B and B↔C and only A collected, the result is {A, B}, since B's
        // translations are never fetched.
        Set<GroupAddress> groupAddresses2 = new HashSet<GroupAddress>(groupAddresses);
        
        for (GroupAddress ga : groupAddresses)
        {
            groupAddresses2.addAll(couplerService.getAllTranslation(ga));
        }
        
        return groupAddresses2;
    }

    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }
    
    /**
     * Clears the field only when the departing instance is the one held, so a late unbind of an
     * older reference does not drop a newer binding; the coupler unbind below follows the same
     * rule.
     */
    protected void unbindChannelDao(ChannelDAO dao)
    {
        if (channelDao==dao) channelDao = null;
    }
    
    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }
    
    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService==service) this.couplerService = null;
    }
}
