package com.welvera.osgi.fw.services.topology.exception;

/**
 * Why an operation on the locations tree failed.
 */
public enum TopologyExceptionCode {

	/** There is no location with the id asked for. */
	LOCATION_NOT_FOUND,

	/** The tree, or an entity standing in it, could not be stored. */
	PERSISTENCE_ERROR
}
