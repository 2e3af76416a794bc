package com.welvera.knxng.importing.services;

import com.welvera.knxng.importing.services.exception.ImportException;

/**
 * TXH importing service interface
 */
public interface TxhImportService {
	/**
	 * Import a Tx100 V4 TXH file
	 * @param txhFileName the TXH file to import
	 * @throws ImportException in case of error during the import
	 */
	void importTx100V4(String txhFileName) throws ImportException;
}
