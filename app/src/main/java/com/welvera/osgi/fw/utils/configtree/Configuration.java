package com.welvera.osgi.fw.utils.configtree;

import java.util.Map;

/**
 * The stored entities of one type in the configuration tree: each entity is a node of its
 * configurable, named by its node name.
 *
 * @param <T>
 *            the entity type
 */
public interface Configuration<T> {

	/**
	 * Stores a new entity.
	 */
	void add(T entity) throws ConfigurationException;

	/**
	 * Stores an entity in place of the stored one of the same node name.
	 */
	void update(T entity) throws ConfigurationException;

	/**
	 * Removes the stored entity.
	 */
	void remove(T entity) throws ConfigurationException;

	/**
	 * Removes the entity stored under that node name in the configurable.
	 */
	void remove(String configurable, String nodeName) throws ConfigurationException;

	/**
	 * Removes every entity of the configurable.
	 */
	void removeConfigurable(String configurable) throws ConfigurationException;

	/**
	 * Replaces one node inside a stored entity.
	 *
	 * @param path
	 *            the names of the nodes from the entity node (first element) down to the parent
	 *            of the replaced node
	 * @param nodeName
	 *            the name of the replaced node
	 * @param data
	 *            its new content
	 */
	void updateNode(String configurable, String[] path, String nodeName, Map<String, Object> data) throws ConfigurationException;

	/**
	 * Sets one property of the entity whose node name is the given id.
	 */
	void updateProperty(String configurable, Long id, String propertyKey, Object value) throws ConfigurationException;
}
