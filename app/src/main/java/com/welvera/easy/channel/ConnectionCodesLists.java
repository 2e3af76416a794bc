/*
 * Declares separate input and output connection-code lists and a complete method that receives
 * both result lists.
 */
package com.welvera.easy.channel;

import java.util.List;

public interface ConnectionCodesLists {

	List<Integer> getInputConnectionCodes();

	void complete(List<Integer> resultInputConnectionCodes, List<Integer> resultOutputConnectionCodes);

	List<Integer> getOutputConnectionCodes();

}
