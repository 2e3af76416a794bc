package com.welvera.knxng.mapping.services;

import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;

/**
 * This service is used to translate TxhInstallation in MappableInstallation.
 */
public interface TxhMappingService {

	/**
	 * @param projet
	 *            the parsed project.
	 * @return the {@link MappableInstallation}
	 * @throws MappingException
	 *             in case of problems mapping parsed entity into mappable
	 *             entity.
	 */
	public MappableInstallation mapTxhInputModel(final TxhInstallation projet)
			throws MappingException;

}
