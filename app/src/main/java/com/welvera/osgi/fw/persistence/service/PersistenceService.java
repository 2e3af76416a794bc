package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

/**
 * Stores entities in the configuration tree, so that they survive a restart. Each configurable
 * (type of configuration) holds one node per entity, named by the entity's node name; the
 * entity's properties are the node's properties and its nested maps the node's children.
 * <p>
 * Entities are read back as maps: node name to properties.
 */
public interface PersistenceService {

	/**
	 * @return every entity of the configurable, by node name; empty when there is none
	 */
	Map<String, Map<String, Object>> getAllEntities(String configurable);

	/**
	 * @return a map holding the entity under its node name, or an empty map when it is not
	 *         stored
	 */
	Map<String, Map<String, Object>> getEntity(String configurable, String nodeName) throws PersistenceException;

	/**
	 * Stores the entity in place of the stored one of the same node name.
	 */
	void addOrUpdateEntity(MappableEntity entity) throws PersistenceException;

	/**
	 * Removes the entity; does nothing when it is not stored.
	 */
	void deleteEntity(String configurable, String nodeName) throws PersistenceException;

	/**
	 * Removes every entity of the configurable.
	 */
	void deleteConfigurable(String configurable) throws PersistenceException;

	/**
	 * Replaces one node inside a stored entity by the given data.
	 *
	 * @param path
	 *            the names of the nodes from the entity node (first) down to the parent of the
	 *            replaced node; the nodes below the entity are created if missing
	 * @throws PersistenceException
	 *             when the entity is not stored
	 */
	void updateNode(String configurable, String[] path, String nodeName, Map<String, Object> data) throws PersistenceException;

	/**
	 * Sets one property of a stored entity; a null value removes it.
	 *
	 * @throws PersistenceException
	 *             when the entity is not stored
	 */
	void updateProperty(String configurable, String nodeName, String propertyKey, Object value) throws PersistenceException;
}
