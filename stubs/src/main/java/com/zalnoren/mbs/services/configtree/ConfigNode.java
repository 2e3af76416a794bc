/*
 * Stand-in for the platform's config tree node (com.zalnoren.mbs.services.configtree.ConfigNode),
 * written from its callers in this program.
 */
package com.zalnoren.mbs.services.configtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the config tree: a name, properties and named children, in the order they were added.
 * Every change is stored by the {@link ConfigTreeAdmin} that holds the node. Property values are
 * String, Boolean, Character, Byte, Short, Integer, Long, Float or Double.
 */
public final class ConfigNode {

	private final String name;

	private final ConfigTreeAdminImpl.Store store;

	private ConfigNode parent;

	private final Map properties = new LinkedHashMap();

	private final Map children = new LinkedHashMap();

	ConfigNode(String name, ConfigTreeAdminImpl.Store store) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("A config node needs a name");
		}
		this.name = name;
		this.store = store;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the parent node, {@code null} for a root or a removed node
	 */
	public ConfigNode getParent() {
		synchronized (store) {
			return parent;
		}
	}

	/**
	 * @return the property's value, {@code null} when it is not set
	 */
	public Object getProperty(String key) {
		synchronized (store) {
			return properties.get(key);
		}
	}

	/**
	 * Sets a property; a {@code null} value removes it.
	 * 
	 * @throws IllegalArgumentException
	 *             when the value is of a type the tree cannot store
	 */
	public void setProperty(String key, Object value) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("A property needs a name");
		}
		if (value != null && ConfigTreeAdminImpl.typeName(value) == null) {
			throw new IllegalArgumentException("Cannot store a " + value.getClass().getName() + " in property " + key);
		}
		synchronized (store) {
			if (value == null) {
				if (properties.remove(key) == null) {
					return;
				}
			} else {
				properties.put(key, value);
			}
			store.changed();
		}
	}

	/**
	 * @return the names of the properties that are set
	 */
	public String[] getPropertyNames() {
		synchronized (store) {
			return (String[]) properties.keySet().toArray(new String[properties.size()]);
		}
	}

	/**
	 * @return the children, a copy that later changes do not touch
	 */
	public Collection<ConfigNode> children() {
		synchronized (store) {
			return new ArrayList<ConfigNode>(children.values());
		}
	}

	/**
	 * @return the child of this name, {@code null} if there is none
	 */
	public ConfigNode getChild(String childName) {
		synchronized (store) {
			return (ConfigNode) children.get(childName);
		}
	}

	/**
	 * @return the child of this name, created empty if there is none
	 */
	public ConfigNode addChild(String childName) {
		synchronized (store) {
			ConfigNode child = (ConfigNode) children.get(childName);
			if (child == null) {
				child = new ConfigNode(childName, store);
				child.parent = this;
				children.put(childName, child);
				store.changed();
			}
			return child;
		}
	}

	/**
	 * Removes the child of this name with its subtree; does nothing if there is none.
	 */
	public void removeChild(String childName) {
		synchronized (store) {
			ConfigNode child = (ConfigNode) children.remove(childName);
			if (child != null) {
				child.parent = null;
				store.changed();
			}
		}
	}

	/** Puts a node read from a stream in place of the child of its name. */
	void putChild(ConfigNode child) {
		synchronized (store) {
			ConfigNode old = (ConfigNode) children.put(child.name, child);
			if (old != null) {
				old.parent = null;
			}
			child.parent = this;
			store.changed();
		}
	}

	/** Called with the store locked. */
	Map properties() {
		return properties;
	}

	/** Called with the store locked. */
	Collection childNodes() {
		return children.values();
	}

	/** Called with the store locked, while a node is read: no change is reported. */
	void putLoaded(String key, Object value) {
		properties.put(key, value);
	}

	/** Called with the store locked, while a node is read: no change is reported. */
	void addLoaded(ConfigNode child) {
		child.parent = this;
		children.put(child.name, child);
	}

	public String toString() {
		return "ConfigNode " + name;
	}
}
