/*
 * Computes, for one channel of a product, a map from user function id to its lists of input and
 * output connection codes taken from the catalog datapoints. For each function available on the
 * channel, codes from the product's private datapoints and the function's own datapoints are
 * grouped by subunit, then each available user function receives the codes of its subunit. Generic
 * channels key entries by user function id, while non-generic ones use key 0 and only their first
 * available user function. Entries that end up with the same key are merged through complete.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.channel.ConnectionCodesLists;
import com.welvera.easy.channel.impl.ConnectionCodesListsImpl;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ConnectionCodeCatalog;
import com.welvera.easy.services.catalog.DatapointOfChannel;
import com.welvera.easy.services.catalog.FunctionObjectIndex;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.catalog.ParametersOfUserFunction;
import com.welvera.easy.services.catalog.UserFunctionOfChannel;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionCodesListsFactory {
	/**
	 * Map key used for non-generic channels and for functions that have no user functions.
	 */
	private static Integer NONE_ID = 0;

	/**
	 * A function whose object index value equals this one-byte array is treated as unavailable.
	 */
	private static byte[] notAvailableFunction = { 0 };

	private ConnectionCodesListsFactory() {
		// Do nothing for a static utility class
	}

	public static Map<Integer, ConnectionCodesLists> createConnectionCodesLists(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
			boolean isGeneric) {
		Map<Integer, ConnectionCodesLists> connectionCodesLists = new HashMap<Integer, ConnectionCodesLists>();
		for (FunctionOfChannel foc : channelCatalog.getFunctions().getFunction()) {
			if (!isAnAvailableFunction(channelOfProduct, foc)) {
				continue;
			}
			// Fresh per-subunit maps for each function, so codes gathered for one function never
			// leak into another's subunit lookup.
			Map<Integer, List<Integer>> inputConnectionCodes = new HashMap<Integer, List<Integer>>();
			Map<Integer, List<Integer>> outputConnectionCodes = new HashMap<Integer, List<Integer>>();
			fillListsOfConnectionCodes(channelOfProduct, foc, inputConnectionCodes, outputConnectionCodes);
			populateConnectionCodesForUserFunction(channelOfProduct, isGeneric, connectionCodesLists, foc, inputConnectionCodes, outputConnectionCodes);
		}
		return connectionCodesLists;
	}

	private static void populateConnectionCodesForUserFunction(ChannelOfProduct channelOfProduct, boolean isGeneric,
			Map<Integer, ConnectionCodesLists> connectionCodesLists, FunctionOfChannel foc, Map<Integer, List<Integer>> inputConnectionCodes,
			Map<Integer, List<Integer>> outputConnectionCodes) {
		if (foc.getUserFunctions() != null) {
			for (UserFunctionOfChannel ufoc : foc.getUserFunctions().getUserFunction()) {
				if (!isAnAvailableUserFunction(channelOfProduct, ufoc)) {
					continue;
				}
				Integer functionSubunit = getSubunit(ufoc.getParameters());
				// A generic channel keys by user function id; a non-generic one merges under
				// NONE_ID.
				addConnectionCodesListsToMap(connectionCodesLists, (!isGeneric ? NONE_ID : ufoc.getId()),
						getConnectionCodesForSubunit(inputConnectionCodes, functionSubunit), getConnectionCodesForSubunit(outputConnectionCodes, functionSubunit));
				// Non-generic channels keep only the first available user function
				if (!isGeneric) {
					return;
				}
			}
		} else {
			// With no user functions, the codes of every subunit are merged under NONE_ID.
			addConnectionCodesListsToMap(connectionCodesLists, NONE_ID, getConnectionCodesForSubunit(inputConnectionCodes, null),
					getConnectionCodesForSubunit(outputConnectionCodes, null));
		}
	}

	private static void fillListsOfConnectionCodes(ChannelOfProduct channelOfProduct, FunctionOfChannel foc, Map<Integer, List<Integer>> inputConnectionCodes,
			Map<Integer, List<Integer>> outputConnectionCodes) {
		// Private datapoints are added for every function, before the function's own datapoints.
		if (channelOfProduct.getPrivateDatapoints() != null) {
			fillConnectionCodesLists(channelOfProduct.getPrivateDatapoints().getDatapoint(), inputConnectionCodes, outputConnectionCodes);
		}
		if (foc.getDatapoints() != null) {
			fillConnectionCodesLists(foc.getDatapoints().getDatapoint(), inputConnectionCodes, outputConnectionCodes);
		}
	}

	private static void fillConnectionCodesLists(List<DatapointOfChannel> datapoints, Map<Integer, List<Integer>> inputConnectionCodes,
			Map<Integer, List<Integer>> outputConnectionCodes) {
		if (datapoints != null) {
			for (DatapointOfChannel dtpoc : datapoints) {
				fillConnectionCodesList(inputConnectionCodes, outputConnectionCodes, dtpoc);
			}
		}
	}

	private static void fillConnectionCodesList(Map<Integer, List<Integer>> inputConnectionCodes, Map<Integer, List<Integer>> outputConnectionCodes,
			DatapointOfChannel dtpoc) {
		if (dtpoc.getConnectionCode() != null) {
			Integer subunit = dtpoc.getSubUnit();
			for (ConnectionCodeCatalog ccc : dtpoc.getConnectionCode()) {
				Integer code = ccc.value();
				// Flag "I" feeds the input map and "O" the output map, but an output datapoint
				// with any auto link contributes nothing; other flags are ignored.
				if ("I".equals(dtpoc.getFlag())) {
					addCodeToList(inputConnectionCodes, subunit, code);
				}
				if ("O".equals(dtpoc.getFlag()) && (dtpoc.getAutoLinks() == null || CollectionUtils.isNullOrEmpty(dtpoc.getAutoLinks().getLink()))) {
					addCodeToList(outputConnectionCodes, subunit, code);
				}
			}
		}
	}

	/**
	 * Codes are grouped by the datapoint's subunit, which may be null since HashMap accepts a null
	 * key; a code already present for that subunit is not added again.
	 */
	private static void addCodeToList(Map<Integer, List<Integer>> connectionCodes, Integer subunit, Integer code) {
		List<Integer> ccs = connectionCodes.get(subunit);
		if (ccs == null) {
			ccs = new ArrayList<Integer>();
		}
		if (!ccs.contains(code)) {
			ccs.add(code);
		}
		connectionCodes.put(subunit, ccs);
	}

	private static void addConnectionCodesListsToMap(Map<Integer, ConnectionCodesLists> connectionCodesLists, Integer userFunctionId,
			List<Integer> inputConnectionCodes, List<Integer> outputConnectionCodes) {
		// An existing entry is completed rather than replaced, e.g. when two functions of a
		// non-generic channel both land on key 0.
		ConnectionCodesLists list = connectionCodesLists.get(userFunctionId);
		if (list == null) {
			connectionCodesLists.put(userFunctionId, new ConnectionCodesListsImpl(inputConnectionCodes, outputConnectionCodes));
		} else {
			list.complete(inputConnectionCodes, outputConnectionCodes);
		}
	}

	/**
	 * With no object index list every function is available; otherwise some entry must match the
	 * function's AJS and carry a value other than notAvailableFunction.
	 */
	private static boolean isAnAvailableFunction(ChannelOfProduct channelOfProduct, FunctionOfChannel foc) {
		if (channelOfProduct.getFunctionObjectIndexes() != null) {
			for (FunctionObjectIndex.ObjectIndex oi : channelOfProduct.getFunctionObjectIndexes().getObjectIndex()) {
				if (oi.getAjs() != null && oi.getAjs().equals(foc.getAJS()) && !Arrays.equals(oi.getValue(), notAvailableFunction)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * With no id list every user function is available; otherwise its id must appear in the list.
	 */
	private static boolean isAnAvailableUserFunction(ChannelOfProduct channelOfProduct, UserFunctionOfChannel ufoc) {
		if (channelOfProduct.getAvailableFunctionsIds() != null) {
			for (Integer id : channelOfProduct.getAvailableFunctionsIds().getFunctionId()) {
				if (ufoc.getId().equals(id)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A null subunit returns the union of all subunits in HashMap iteration order without
	 * duplicates; a given subunit returns only its own codes, or an empty list when it has none.
	 */
	private static List<Integer> getConnectionCodesForSubunit(Map<Integer, List<Integer>> orderedConnectionCodes, Integer subunit) {
		List<Integer> result = new ArrayList<Integer>();
		if (subunit == null) {
			for (List<Integer> ccs : orderedConnectionCodes.values()) {
				addConnectionCodes(result, ccs);
			}
		} else {
			List<Integer> ccs = orderedConnectionCodes.get(subunit);
			if (ccs != null) {
				addConnectionCodes(result, ccs);
			}
		}
		return result;
	}

	private static void addConnectionCodes(List<Integer> result, List<Integer> ccs) {
		for (Integer cc : ccs) {
			if (!result.contains(cc)) {
				result.add(cc);
			}
		}
	}

	/**
	 * Starts from the channel default subunit and takes the first parameter named
	 * "catalog.parameter.SubUnit", converted with intValue.
	 */
	private static Integer getSubunit(ParametersOfUserFunction parametersOfUserFunction) {
		Integer subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;
		if (parametersOfUserFunction != null) {
			for (ParametersOfUserFunction.Parameter parameter : parametersOfUserFunction.getParameter()) {
				if (parameter.getName().equals("catalog.parameter.SubUnit")) {
					subunit = parameter.getValue().intValue();
					break;
				}
			}
		}
		return subunit;
	}
}
