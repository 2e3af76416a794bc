package com.welvera.osgi.fw.parsing.txh.services;

import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallationInfo;
import com.welvera.osgi.fw.parsing.txh.services.exception.ParsingException;

/**
 * Parses the .txh installation files.
 */
public interface TxhParsingService {

	/**
	 * @param filePath
	 *            the path of the .txh file.
	 * @return the parsed installation.
	 * @throws ParsingException
	 *             when the file cannot be read or is not a .txh installation.
	 */
	TxhInstallation parse(String filePath) throws ParsingException;

	/**
	 * @param filePath
	 *            the path of the .txh file.
	 * @return what the file tells about itself.
	 * @throws ParsingException
	 *             when the file cannot be read or is not a .txh installation.
	 */
	TxhInstallationInfo getInstallationInfo(String filePath) throws ParsingException;
}
