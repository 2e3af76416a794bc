package com.welvera.osgi.fw.services.caching;

/**
 * Puts the entities of one type back in the state the caching manager kept for them (when a
 * batch of changes is cancelled).
 */
public interface EntityRestorer {

	/**
	 * Restores the cached entities of the type.
	 */
	void restore();
}
