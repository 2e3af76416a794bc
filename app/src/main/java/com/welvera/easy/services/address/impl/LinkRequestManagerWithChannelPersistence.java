package com.welvera.easy.services.address.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;

/**
 * Same add and remove operations as LinkRequestManager, plus a translation string. Argument order
 * differs: removal takes the group address first, while the add methods take the channel first.
 */
public interface LinkRequestManagerWithChannelPersistence {

	/**
	 * Retire une adresse de groupe d'un {@link DataPoint}
	 *
	 * @param groupAddress Adresse de groupe à retirer
	 * @param connector
	 * @param dp
	 * @throws AddressingException
	 */
	void removeAddressFromDatapoint(GroupAddress groupAddress, Channel connector, DataPoint dp) throws AddressingException;

	/**
	 * Ajoute une adresse de groupe avec translation à partir d'un Connector, d'une {@link DataPoint} et d'un
	 * {@link GroupAddress}
	 *
	 * @param connector
	 * @param dp
	 * @param groupAddress Adresse de groupe à ajouter
	 * @param translation
	 * @throws AddressingException
	 */
	void addAddressToDatapointWithTranslation(Channel connector, DataPoint dp, GroupAddress groupAddress, String translation) throws AddressingException;

	/**
	 * Ajoute une translation à partir d'un Connector, d'une {@link DataPoint} et d'un
	 * {@link GroupAddress}
	 *
	 * @param connector
	 * @param dp
	 * @param groupAddress
	 * @throws AddressingException
	 */
	void addTranslation(Channel connector, DataPoint dp, GroupAddress groupAddress) throws AddressingException;

}
