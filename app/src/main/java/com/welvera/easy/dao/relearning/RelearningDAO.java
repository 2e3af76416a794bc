package com.welvera.easy.dao.relearning;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.relearning.MappableRelearning;

/**
 * Access to the single relearning record of the installation.
 */
public interface RelearningDAO {

	/**
	 * @return the stored relearning record, or null when none is stored
	 */
	MappableRelearning get();

	/**
	 * Writes the relearning record.
	 */
	void update(MappableRelearning relearning) throws DAOException;

	/**
	 * Removes the stored relearning record.
	 */
	void delete() throws DAOException;
}
