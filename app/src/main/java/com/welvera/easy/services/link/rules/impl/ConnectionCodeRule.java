package com.welvera.easy.services.link.rules.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.rules.exception.RuleException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.validation.Validator;

import java.util.Collection;
import java.util.Map;

/**
 * Rule with the shape of a Validator to check if a group of links
 * can be made on the devices or not. Checks if two 
 * datapoints can be linked by comparing their connection codes.
 */
public class ConnectionCodeRule implements Validator<Collection<Link>> {

    /**
     * This is the DAO given at construction. It is not updated if the service is rebound later.
     */
    private ChannelDAO channelDao;
    
    public ConnectionCodeRule(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }


    /**
     * Will test if the collection of links are valid to be set as a group link.
     * Besides, the list of links mustn't be null or empty and the 
     * input channels and output channels inside each link mustn't be null or empty.
     * Each input datapoint is compared with all output datapoints.
     * <br>Only an input paired with an output (in either direction) can be linked.
     * <br>Such a pair is compatible when the two datapoints share a connection code.
     * <br>Every datapoint on the input side needs at least one such pair.
     * 
     * @param links Collection of link to check if they are valid to be set as a group link.
     * @throws RuleException if there is an issue with the parameters or the group link is not valid.
     */
    @Override
    public void validate(Collection<Link> links) {
        if (CollectionUtils.isNullOrEmpty(links)) {
            throw new RuleException("ConnectionCodeRule validate : Invalid parameters");
        }
        // The loop keeps going after an invalid link. Because of that, a later link with null or
        // empty maps still throws the parameter error instead of the validity error.
        boolean isValid = true;
        for (Link link : links) {
            // Each map goes from channel ID to datapoint ID, so a side holds at most one datapoint
            // per channel.
            Map<Long, Long> inputsChannelDatapoint = link.getInputsChannelDatapoint();
            Map<Long, Long> outputsChannelDatapoint = link.getOutputsChannelDatapoint();
            checkLinkChannelException(inputsChannelDatapoint, outputsChannelDatapoint);
            isValid &= validateLink(inputsChannelDatapoint, outputsChannelDatapoint);
        }
        if (!isValid) {
            throw new RuleException("The group link is not valid");
        }
    }

    private void checkLinkChannelException(Map<Long, Long> inputsChannelDatapoint,
                                            Map<Long, Long> outputsChannelDatapoint) {
        if (inputsChannelDatapoint == null || inputsChannelDatapoint.isEmpty()
            || outputsChannelDatapoint == null || outputsChannelDatapoint.isEmpty()) {
            throw new RuleException("ConnectionCodeRule validate : parameters are invalid");
        }
    }

    /**
     * Every input-side datapoint needs at least one direction-compatible partner, and every
     * compatible pair must share a code. Example: input A paired with output B (shared code) and
     * output C (no shared code) gives false because of C.
     */
    private boolean validateLink(Map<Long, Long> inputsChannelDatapoint, Map<Long, Long> outputsChannelDatapoint) {
        boolean isValid = true;
        for (Map.Entry<Long, Long> inputChannelDatapoint : inputsChannelDatapoint.entrySet()) {
            DataPoint inputDatapoint =  getDatapointFromEntry(inputChannelDatapoint);
            boolean foundPair = false;
            for (Map.Entry<Long, Long> outputChannelDatapoint : outputsChannelDatapoint.entrySet()) {
                DataPoint outputDatapoint = getDatapointFromEntry(outputChannelDatapoint);
                // Either orientation is accepted. Two inputs, or two outputs, never form a pair.
                if ((inputDatapoint.isInput() && outputDatapoint.isOutput()) 
                        || (inputDatapoint.isOutput() && outputDatapoint.isInput())) {
                    foundPair = true;
                    //Then the two datapoints can potentially be linked. Comparing their connection codes.
                    isValid &= checkConnectionCodes(inputDatapoint.getConnectionCodes(),
                            outputDatapoint.getConnectionCodes());
                }
            }
            // The method stops at the first input-side datapoint that lacks a partner or has a
            // mismatching pair.
            if (!foundPair || !isValid) {
                return false;
            }
        }
        return isValid;
    }

    private DataPoint getDatapointFromEntry(Map.Entry<Long, Long> inputChannelDatapoint) {
        DataPoint inputDatapoint = getDatapointById(inputChannelDatapoint.getKey(), inputChannelDatapoint.getValue());
        // A missing channel or datapoint throws instead of counting as an invalid link. The
        // message names only the datapoint ID.
        if (inputDatapoint == null) {
            throw new RuleException("ConnectionCodeRule validate: Impossible to find datapoint with ID " + inputChannelDatapoint.getValue());
        } 
        return inputDatapoint;
    }

    /**
     * Returns true as soon as any code is present on both sides, using equals. An empty collection
     * on either side gives false.
     */
    private boolean checkConnectionCodes(Collection<ConnectionCode> inputCodes, Collection<ConnectionCode> outputsCodes) {
        for (ConnectionCode code : inputCodes) {
            for (ConnectionCode codeToCompare : outputsCodes) {
                if (code.equals(codeToCompare)) {
                    return true;
                }
            }
        }
        return false;
    }

    private DataPoint getDatapointById(Long channelId, Long datapointId) {
        Channel channel = channelDao.getChannel(channelId);
        if (channel != null) {
                return channel.getDataPoint(datapointId);
        }
        return null;
    }
}
