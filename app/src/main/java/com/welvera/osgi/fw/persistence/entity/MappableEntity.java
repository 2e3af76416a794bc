package com.welvera.osgi.fw.persistence.entity;

import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

/**
 * An entity that the persistence service stores as a node of a configurable: its properties are
 * given by {@link #toMap()} (a nested map becomes a child node) and read back by
 * {@link #fromMap(Map)}.
 */
public interface MappableEntity {

	/**
	 * @return the properties to store; a value that is a map is stored as a child node
	 */
	Map<String, Object> toMap();

	/**
	 * Sets the entity from stored properties.
	 *
	 * @throws PersistenceException
	 *             when the properties do not describe a valid entity
	 */
	void fromMap(Map<String, Object> properties) throws PersistenceException;

	/**
	 * @return the configurable (type of configuration) the entity is stored in
	 */
	String getConfigurable();

	/**
	 * @return the name of the entity's node in its configurable
	 */
	String getNodeName();
}
