/*
 * Converts catalog datapoint entries into DataPoint objects, returned in a map keyed by each
 * DataPoint's id. There are two entry paths: a channel catalog filtered by AJS and subunit, or a
 * device channel product. Each path takes the first matching function, collects its datapoints,
 * and converts each one through createDatapoints and then createDatapoint. createPrivateDataPoints
 * reuses the same conversion for a channel's private datapoints and then shifts their DPT numbers.
 * The class holds no fields, so each call builds new objects.
 */
package com.welvera.easy.dao.factories;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.channel.ConnectionCode;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.PrivateDatapoints;
import com.welvera.easy.services.catalog.filtering.FunctionOfChannelByAJSPredicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(DataPointFactory.class)
public class DataPointFactory {

	/**
	 * Create Datapoints for a channel of the catalog
	 * 
	 * @param channelCatalog
	 * @param ajs
	 * @param subunit
	 * @return map
	 */
	public Map<Long, DataPoint> create(ChannelCatalog channelCatalog,
			Integer ajs, Integer subunit) {
		// Finds the first function matching ajs and keeps only the datapoints of the requested
		// subunit. If no function matches, the list is empty and the map is empty.
		Collection<DatapointOfChannel> datapointsOfChannel = getDatapointsOfChannel(
				channelCatalog, ajs, subunit);
		return createDatapoints(datapointsOfChannel);
	}

	/**
	 * Create Datapoints for a channel device product (not channel)
	 * 
	 * @param deviceChannelOfProduct
	 * @return map
	 */
	public Map<Long, DataPoint> create(
			DeviceChannelOfProduct deviceChannelOfProduct) {
		// This can be null when the first function has no datapoints container or there are no
		// functions; createDatapoints turns null into an empty map.
		Collection<DatapointOfChannel> datapointsOfChannel = getDatapointsOfDeviceChannel(deviceChannelOfProduct);
		return createDatapoints(datapointsOfChannel);
	}

	/**
	 * Never returns null: a null or empty input gives an empty map. Entries are keyed by the
	 * DataPoint id, so when two entries give the same id, the later one replaces the earlier one
	 * through HashMap.put.
	 */
	private Map<Long, DataPoint> createDatapoints(
			Collection<DatapointOfChannel> datapointsOfChannel) {
		Map<Long, DataPoint> datapoints = new HashMap<Long, DataPoint>();
		if (datapointsOfChannel != null) {
			for (DatapointOfChannel datapointOfChannel : datapointsOfChannel) {
				DataPoint dataPoint = createDatapoint(datapointOfChannel);

				datapoints.put(dataPoint.getId(), dataPoint);
			}
		}
		return datapoints;
	}

	private DataPoint createDatapoint(DatapointOfChannel datapointOfChannel) {
		DataPoint dataPoint = new DataPoint(datapointOfChannel.getName());
		dataPoint.setDptNumber(datapointOfChannel.getDPTNumber());
		dataPoint.setSubUnit(datapointOfChannel.getSubUnit());
		// Input and output both come from a single flag: "I" sets only input, "O" sets only
		// output, and any other value, null included, sets neither. Calling equals on the literal
		// keeps a null flag from throwing.
		dataPoint.setInput("I".equals(datapointOfChannel.getFlag()));
		dataPoint.setOutput("O".equals(datapointOfChannel.getFlag()));
		dataPoint.setSupervisable(datapointOfChannel.isIsDomovea());
		// The catalog id is stored separately from the DataPoint id that keys the result map.
		dataPoint.setCatalogId(datapointOfChannel.getId());
		addConnectionCodes(dataPoint, datapointOfChannel);
		return dataPoint;
	}

	/**
	 * Returns all the datapoints for a channel device (not channel)
	 */
	private Collection<DatapointOfChannel> getDatapointsOfDeviceChannel(
			DeviceChannelOfProduct deviceChannelOfProduct) {

		// Stays null unless a function with a datapoints container is found.
		Collection<DatapointOfChannel> datapoints = null;
		// search function parameters
		Collection<FunctionOfChannel> functionParametersOfChannel = deviceChannelOfProduct
				.getFunctions().getFunction();
		// Only the first function in iteration order is used, and any others are ignored.
		if (!functionParametersOfChannel.isEmpty()) {
			// we really return just the result of the first function
			// parameters find (as match list don't need to be unique)
			FunctionOfChannel functionParameterOfChannel = functionParametersOfChannel
					.iterator().next();
			if (functionParameterOfChannel.getDatapoints() != null) {
				datapoints = functionParameterOfChannel.getDatapoints().getDatapoint();
			}

		}

		return datapoints;
	}

	/**
	 * Returns all the Datapoints for a Channel
	 */
	private Collection<DatapointOfChannel> getDatapointsOfChannel(
			ChannelCatalog channelCatalog, Integer ajs, Integer subunit) {

		// Two steps: pick a function by ajs, then narrow its datapoints by subunit.
		return getDatapointsOfFunction(
				getFunctionOfChannel(channelCatalog, ajs), subunit);
	}

	/**
	 * Returns the datapoints of the function, restricted to the given subunit
	 * unless it is null or undefined
	 */
	private Collection<DatapointOfChannel> getDatapointsOfFunction(
			FunctionOfChannel functionParametersOfChannel, Integer subunit) {
		// Always non-null, even when no function was found or it has no datapoints.
		Collection<DatapointOfChannel> datapoints = new ArrayList<DatapointOfChannel>();

		if (functionParametersOfChannel != null
				&& functionParametersOfChannel.getDatapoints() != null) {
			for (DatapointOfChannel datapointOfChannel : functionParametersOfChannel
					.getDatapoints().getDatapoint()) {
				// The filter applies only when subunit is non-null and is not
				// CHANNEL_UNDEFINED_SUBUNIT. For example, subunit 2 keeps only datapoints whose
				// subunit is 2, while null keeps all of them.
				if (subunit != null
						&& !ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT.equals(subunit)) {
					if (subunit.intValue() == datapointOfChannel.getSubUnit()) {
						datapoints.add(datapointOfChannel);
					}
				} else {
					datapoints.add(datapointOfChannel);
				}
			}
		}
		return datapoints;
	}

	private FunctionOfChannel getFunctionOfChannel(
			ChannelCatalog channelCatalog, Integer ajs) {
		Collection<FunctionOfChannel> functionParametersOfChannel = new ArrayList<FunctionOfChannel>();
		if (ajs != null) {
			// The raw cast adapts the predicate to FunctionOfChannel, and it is built with a
			// one-element list holding ajs. Collections2.filter gives a filtered view, which
			// addAll copies into the list.
			Predicate<FunctionOfChannel> functionParameterPredicate = (Predicate) new FunctionOfChannelByAJSPredicate(
					Arrays.asList(ajs));
			functionParametersOfChannel.addAll(Collections2.filter(
					channelCatalog.getFunctions().getFunction(),
					functionParameterPredicate));
		} else {
			// With a null ajs, every function is a candidate, so the channel's first function is
			// used.
			functionParametersOfChannel.addAll(channelCatalog.getFunctions()
					.getFunction());
		}

		if (!functionParametersOfChannel.isEmpty()) {
			// we really return just the result of the first function parameters
			// find (as match list don't need to be unique)
			return functionParametersOfChannel.iterator().next();
		}
		// A null result makes getDatapointsOfFunction return an empty list.
		return null;
	}

	private void addConnectionCodes(DataPoint datapoint,
			DatapointOfChannel datapointOfChannel) {
		// Builds a new ConnectionCode for each catalog code, copying its value and keeping catalog
		// order. An empty catalog list sets an empty collection.
		Collection<ConnectionCode> connectionCodes = new ArrayList<ConnectionCode>();
		for (ConnectionCodeCatalog connectionCodeCatalog : datapointOfChannel
				.getConnectionCode()) {
			ConnectionCode connectionCode = new ConnectionCode();
			connectionCode.setCode(connectionCodeCatalog.value());
			connectionCodes.add(connectionCode);
		}
		datapoint.setConnectionCodes(connectionCodes);
	}

	/**
	 * Creates the private datapoints of the channel, with their DPT number
	 * shifted down by the base offset
	 */
	public Map<Long, DataPoint> createPrivateDataPoints(
			ChannelOfProduct channelOfProduct, Integer baseOffset) {
		// The returned map is never null.
		Map<Long, DataPoint> privateDataPointMap = new HashMap<Long, DataPoint>();

		PrivateDatapoints privateDataPoints = channelOfProduct
				.getPrivateDatapoints();

		// Both the private container and its datapoint list must be present; otherwise the map
		// stays empty.
		if (privateDataPoints != null
				&& privateDataPoints.getDatapoint() != null) {
			Map<Long, DataPoint> privateDatapoints = createDatapoints(privateDataPoints
					.getDatapoint());
			for (DataPoint dataPoint : privateDatapoints.values()) {
				// The base offset is subtracted from each DPT number, for example 105 with a base
				// offset of 100 becomes 5. baseOffset must be non-null because it is unboxed here.
				dataPoint.setDptNumber(dataPoint.getDptNumber()
						- baseOffset.intValue());
			}
			privateDataPointMap.putAll(privateDatapoints);
		}
		return privateDataPointMap;
	}

}
