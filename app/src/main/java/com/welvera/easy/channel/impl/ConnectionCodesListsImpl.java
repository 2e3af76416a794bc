package com.welvera.easy.channel.impl;

import com.welvera.easy.channel.ConnectionCodesLists;

import java.util.ArrayList;
import java.util.List;

/**
 * Input and output connection codes of one user function of a channel, each code kept once.
 */
public class ConnectionCodesListsImpl implements ConnectionCodesLists {

	private final List<Integer> inputConnectionCodes = new ArrayList<Integer>();

	private final List<Integer> outputConnectionCodes = new ArrayList<Integer>();

	/**
	 * Copies the given lists; null lists count as empty.
	 */
	public ConnectionCodesListsImpl(List<Integer> inputConnectionCodes, List<Integer> outputConnectionCodes) {
		complete(inputConnectionCodes, outputConnectionCodes);
	}

	@Override
	public List<Integer> getInputConnectionCodes() {
		return inputConnectionCodes;
	}

	@Override
	public List<Integer> getOutputConnectionCodes() {
		return outputConnectionCodes;
	}

	/**
	 * Adds the codes not already held, keeping their order.
	 */
	@Override
	public void complete(List<Integer> resultInputConnectionCodes, List<Integer> resultOutputConnectionCodes) {
		addMissing(inputConnectionCodes, resultInputConnectionCodes);
		addMissing(outputConnectionCodes, resultOutputConnectionCodes);
	}

	private static void addMissing(List<Integer> target, List<Integer> codes) {
		if (codes != null) {
			for (Integer code : codes) {
				if (!target.contains(code)) {
					target.add(code);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "ConnectionCodesListsImpl [inputs=" + inputConnectionCodes + ", outputs=" + outputConnectionCodes + "]";
	}
}
