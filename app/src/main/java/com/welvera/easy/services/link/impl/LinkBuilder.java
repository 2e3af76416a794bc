/*
 * Builds group links between the datapoints of two sets of channels. create groups each set by
 * connection code and then by channel, pairs every input-side datapoint with each datapoint on
 * another output channel that shares a code and has the opposite direction, then drops surplus
 * links so one link remains per input datapoint and output channel. The surplus filter reloads
 * channels through the channel DAO that the component framework injects, so create needs that
 * reference bound.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.LinkState;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(LinkBuilder.class)
public class LinkBuilder
{
    /**
     * Used only by the surplus filter to reload channels by id; it is set and cleared through
     * bindChannelDao and unbindChannelDao.
     */
    @Reference
    private ChannelDAO channelDao;

    /**
     * Each input when meets a connection code shall be linked to each
     * output containing said connection code unless this output runs on
     * the same channel as the input.
     * 
     * Filters out double same connectionCode inputs for one output if
     * surplus.
     */
    public List<Link> create(List<Channel> inputChannels, List<Channel> outputChannels) throws GroupLinkException
    {
        // Null or empty on either side is rejected with BAD_ARGUMENT rather than answered with an
        // empty list.
        if (CollectionUtils.isNullOrEmpty(inputChannels) || CollectionUtils.isNullOrEmpty(outputChannels))
        {
            throw new GroupLinkException("LinkBuilder create: at least one of arguments is illegal",
                    GroupLinkExceptionCode.BAD_ARGUMENT);
        }
        List<Link> result = new ArrayList<Link>();
        Map<ConnectionCode, Map<Channel, List<DataPoint>>> inputsToLinkByConnectionCode = orderChannelAndDatapointsByConnectionCode(inputChannels);
        Map<ConnectionCode, Map<Channel, List<DataPoint>>> outputsToLinkByConnectionCode = orderChannelAndDatapointsByConnectionCode(outputChannels);
        // Only connection codes present on both sides produce links; a code seen only among inputs
        // yields nothing. A datapoint carrying several codes is visited once per code, so the same
        // input datapoint can be linked more than once to one output channel before filtering.
        for (Entry<ConnectionCode, Map<Channel, List<DataPoint>>> inputEntry : inputsToLinkByConnectionCode.entrySet())
        {
            Map<Channel, List<DataPoint>> outputsToLink = outputsToLinkByConnectionCode.get(inputEntry.getKey());
            if (outputsToLink != null)
            {
                result.addAll(createLinks(inputEntry.getValue(), outputsToLink));
            }
        }
        return filterInputChannelDatapointLinkSurplus(result);
    }

    /**
     * Keeps one link per key of input datapoint id and output channel id, taking links in creation
     * order. The returned list follows HashMap iteration, so its order is unspecified. Null or
     * empty input yields an empty list.
     */
    private List<Link> filterInputChannelDatapointLinkSurplus(List<Link> result)
    {
        Map<List<Long>, Link> filteredLinks = new HashMap<List<Long>, Link>();
        if (!CollectionUtils.isNullOrEmpty(result))
        {
            for (Link link : result)
            {
                filterInputChannelDatapointLinkSurplusForLink(filteredLinks, link);
            }
        }
        return new ArrayList<Link>(filteredLinks.values());
    }

    private void filterInputChannelDatapointLinkSurplusForLink(Map<List<Long>, Link> filteredLinks, Link link)
    {
        Long datapointId = link.getInputDatapointId();
        Long linkedChannelId = link.getOutputChannelId();
        // If a link for this input datapoint and output channel is already kept
        if (filteredLinks.containsKey(Arrays.asList(datapointId, linkedChannelId)))
        {
            // A later link for an occupied key replaces the kept one only when its output
            // datapoint carries the first connection code of the input datapoint, both read
            // through the DAO. Example: input datapoint 7 has codes [A, B] and reaches channel 2
            // through datapoint 20 (code A) and datapoint 21 (code B). Key [7, 2] ends up holding
            // the link to 20 whichever link arrives first.
            Long channelId = link.getInputChannelId();
            Collection<ConnectionCode> connectionCodes = getConnectionCodes(channelId, datapointId);
            // If the input datapoint cannot be found, its codes come back empty, so the new link
            // is discarded and the kept one stays.
            if (!CollectionUtils.isNullOrEmpty(connectionCodes))
            {
                ConnectionCode firstConnectionCode = connectionCodes.iterator().next();
                Long linkedDatapointId = link.getOutputsChannelDatapoint().values().iterator().next();
                Collection<ConnectionCode> linkedConnectionCodes = getConnectionCodes(linkedChannelId,
                        linkedDatapointId);
                // if first link input connection code is in new link, then this new link is valid
                if (!CollectionUtils.isNullOrEmpty(linkedConnectionCodes)
                        && linkedConnectionCodes.contains(firstConnectionCode))
                {
                    filteredLinks.put(Arrays.asList(datapointId, linkedChannelId), link);
                }
            }
        }
        else
        {
            filteredLinks.put(Arrays.asList(datapointId, linkedChannelId), link);
        }

    }

    /**
     * Returns an empty list instead of null when the channel or datapoint id is unknown, so
     * callers need only test for emptiness.
     */
    private Collection<ConnectionCode> getConnectionCodes(Long channelId, Long datapointId)
    {
        Channel channel = channelDao.getChannel(channelId);
        if (channel != null)
        {
            DataPoint linkedDataPoint = channel.getDataPoint(datapointId);
            if (linkedDataPoint != null)
            {
                return linkedDataPoint.getConnectionCodes();
            }
        }
        return new ArrayList<ConnectionCode>();
    }

    /**
     * Adds nothing beyond createLinksFromInputsChannels except copying its links into a fresh
     * list.
     */
    private List<Link> createLinks(Map<Channel, List<DataPoint>> inputsDatapoints,
            Map<Channel, List<DataPoint>> outputsDatapoints)
    {
        List<Link> result = new ArrayList<Link>();
        result.addAll(createLinksFromInputsChannels(inputsDatapoints, outputsDatapoints));
        return result;
    }

    private List<Link> createLinksFromInputsChannels(Map<Channel, List<DataPoint>> inputsDtpoints,
            Map<Channel, List<DataPoint>> outputsDtpoints)
    {
        List<Link> result = new ArrayList<Link>();
        for (Entry<Channel, List<DataPoint>> inputsDatapointsEntry : inputsDtpoints.entrySet())
        {
            Channel inputChannel = inputsDatapointsEntry.getKey();
            for (DataPoint inputDP : inputsDatapointsEntry.getValue())
            {
                completeChannelDatapointMapForInput(result, inputChannel, inputDP, outputsDtpoints);
            }
        }
        return result;
    }

    /**
     * Creates one INIT-state link with a null id for each direction-compatible datapoint on every
     * output channel. Output channels whose id equals the input channel's id are skipped, so a
     * channel is never linked to itself.
     */
    private void completeChannelDatapointMapForInput(List<Link> result, Channel inputChannel, DataPoint inputDP,
            Map<Channel, List<DataPoint>> outputsDtpoints)
    {
        Map<Long, Long> inputsChannelDatapoint = new HashMap<Long, Long>();
        Map<Long, Long> outputsChannelDatapoint = new HashMap<Long, Long>();
        for (Entry<Channel, List<DataPoint>> outputsDatapointsEntry : outputsDtpoints.entrySet())
        {
            Channel outputChannel = outputsDatapointsEntry.getKey();
            if (!outputChannel.getId().equals(inputChannel.getId()))
            {
                for (DataPoint outputDP : outputsDatapointsEntry.getValue())
                {
                    if (isNormalLink(inputDP, outputDP))
                    {
                        inputsChannelDatapoint.put(inputChannel.getId(), inputDP.getId());
                        outputsChannelDatapoint.put(outputChannel.getId(), outputDP.getId());
                        result.add(new Link(null, inputsChannelDatapoint, outputsChannelDatapoint,
                                LinkState.INIT, null, null));
                        inputsChannelDatapoint.clear();
                        outputsChannelDatapoint.clear();
                    }
                }
            }
        }
    }

    /**
     * True when the input-side datapoint is an input and the other an output, or the reverse. The
     * channel's role therefore does not fix the direction of its datapoints.
     */
    private boolean isNormalLink(DataPoint inputDP, DataPoint outputDP)
    {
	return (inputDP.isInput() && outputDP.isOutput()) || (inputDP.isOutput() && outputDP.isInput());
    }

    /**
     * Groups datapoints by connection code, then by channel.
     * When the channel has a defined subunit, only datapoints of that
     * subunit are kept.
     */
    private Map<ConnectionCode, Map<Channel, List<DataPoint>>> orderChannelAndDatapointsByConnectionCode(
            List<Channel> channels)
    {
        Map<ConnectionCode, Map<Channel, List<DataPoint>>> result = new HashMap<ConnectionCode, Map<Channel, List<DataPoint>>>();
        for (Channel channel : channels)
        {
            orderChannelByConnecitonCode(result, channel);
        }
        return result;
    }

    /**
     * The nested map and list are fetched or created for each datapoint and code, but written back
     * only when the datapoint passes the subunit test. A channel with no accepted datapoint for a
     * code therefore gets no entry under that code. Example: a channel with subunit 2 keeps a
     * datapoint of subunit 2 and skips one of subunit 3 under every code.
     */
    private void orderChannelByConnecitonCode(Map<ConnectionCode, Map<Channel, List<DataPoint>>> result, Channel channel)
    {
        for (DataPoint datapoint : channel.getDatapointList())
        {
            for (ConnectionCode connectionCode : datapoint.getConnectionCodes())
            {
                Map<Channel, List<DataPoint>> entries = result.get(connectionCode);
                if (entries == null)
                {
                    entries = new HashMap<Channel, List<DataPoint>>();
                }
                List<DataPoint> datapoints = entries.get(channel);
                if (datapoints == null)
                {
                    datapoints = new ArrayList<DataPoint>();
                }
                if (ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(channel.getSubunit()))
                {
                    datapoints.add(datapoint);
                    entries.put(channel, datapoints);
                    result.put(connectionCode, entries);
                }
                else
                {
                    if (datapoint.getSubUnit() == channel.getSubunit().intValue())
                    {
                        datapoints.add(datapoint);
                        entries.put(channel, datapoints);
                        result.put(connectionCode, entries);
                    }
                }
            }
        }
    }

    /**
     * Framework callbacks for the channelDao reference. Unbind clears the field only when the
     * departing instance is the one held, so a replacement that is already bound is not lost.
     */
    protected void bindChannelDao(ChannelDAO channelDao)
    {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao)
    {
        if (channelDao == dao)
        {
            channelDao = null;
        }
    }
}
