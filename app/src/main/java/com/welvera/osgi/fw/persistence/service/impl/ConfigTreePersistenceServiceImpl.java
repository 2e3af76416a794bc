/*
 * Stores each entity as a child node of its configurable's root in the platform configuration tree
 * and reads it back as nested maps. writeMap, writeValue and writeProperty walk an entity's map
 * downward, turning maps into child nodes, lists and arrays into marked list nodes, and scalars
 * into typed properties; toMap and toValue reverse this on read. Every public method is
 * synchronized on the instance, so a replacement (remove, then add) is never interleaved with
 * another call on this service. Runtime failures of the tree are rethrown as PersistenceException.
 * Reads and deletes treat a missing configurable as empty.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PersistenceService} on the platform's configuration tree, which keeps its data in files:
 * the configurable's root node holds one child node per entity.
 * <p>
 * The tree stores strings, booleans and numbers. A byte array is stored as its hexadecimal text
 * with a companion property "&lt;name&gt;#type" = "byte[]", and read back as a byte array; a list
 * (or an object array) as a child node whose properties are the positions, marked "#type" =
 * "list", and read back as a list; an enumeration constant is stored as its name; any other value
 * as its text.
 */
@Component(immediate = true)
@Service(PersistenceService.class)
public class ConfigTreePersistenceServiceImpl implements PersistenceService {

	/** Suffix of the property that tells the stored type of an encoded value. */
	static final String TYPE_SUFFIX = "#type";

	/**
	 * Value of a key's companion "#type" property when the key holds a byte array stored as
	 * hexadecimal text.
	 */
	static final String BYTE_ARRAY_TYPE = "byte[]";

	/**
	 * Value set under the bare key "#type" on a list node itself; toValue checks it to rebuild a
	 * list instead of a map.
	 */
	static final String LIST_TYPE = "list";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set by the bind method and cleared by the unbind method; every tree access goes through this
	 * reference.
	 */
	@Reference
	private ConfigTreeAdmin configTreeAdmin;

	@Override
	public synchronized Map<String, Map<String, Object>> getAllEntities(String configurable) {
		Map<String, Map<String, Object>> entities = new HashMap<String, Map<String, Object>>();
		// getRoot returns null for a null or unknown configurable, which yields an empty map here
		// rather than an exception.
		ConfigNode root = getRoot(configurable);
		if (root != null) {
			for (ConfigNode entityNode : root.children()) {
				entities.put(entityNode.getName(), toMap(entityNode));
			}
		}
		return entities;
	}

	@Override
	public synchronized Map<String, Map<String, Object>> getEntity(String configurable, String nodeName) throws PersistenceException {
		Map<String, Map<String, Object>> entity = new HashMap<String, Map<String, Object>>();
		// A null node name reads as an entity that is not stored, giving an empty map.
		if (nodeName == null) {
			return entity;
		}
		try {
			ConfigNode root = getRoot(configurable);
			ConfigNode entityNode = root == null ? null : root.getChild(nodeName);
			if (entityNode != null) {
				entity.put(nodeName, toMap(entityNode));
			}
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot read entity " + nodeName + " of " + configurable, e);
		}
		return entity;
	}

	@Override
	public synchronized void addOrUpdateEntity(MappableEntity entity) throws PersistenceException {
		if (entity == null) {
			throw new PersistenceException("no entity to store");
		}
		String configurable = entity.getConfigurable();
		String nodeName = entity.getNodeName();
		checkName(configurable, "configurable");
		checkName(nodeName, "node name");
		// toMap runs before the try block, so a runtime exception thrown by the entity itself
		// reaches the caller unwrapped rather than as a PersistenceException.
		Map<String, Object> properties = entity.toMap();
		try {
			// Storing goes through createConfig, whereas reads and deletes go through getRoot and
			// treat an absent configurable as empty.
			ConfigNode root = configTreeAdmin.createConfig(configurable);
			// the entity is written in full in place of the stored one
			root.removeChild(nodeName);
			writeMap(root.addChild(nodeName), properties);
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot store entity " + nodeName + " of " + configurable, e);
		}
	}

	@Override
	public synchronized void deleteEntity(String configurable, String nodeName) throws PersistenceException {
		try {
			ConfigNode root = getRoot(configurable);
			// A missing configurable or a null node name makes the delete do nothing.
			if (root != null && nodeName != null) {
				root.removeChild(nodeName);
			}
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot remove entity " + nodeName + " of " + configurable, e);
		}
	}

	@Override
	public synchronized void deleteConfigurable(String configurable) throws PersistenceException {
		// Unlike deleteEntity, a null or empty configurable name is rejected here.
		checkName(configurable, "configurable");
		try {
			configTreeAdmin.deleteConfig(configurable);
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot remove configurable " + configurable, e);
		}
	}

	@Override
	public synchronized void updateNode(String configurable, String[] path, String nodeName, Map<String, Object> data)
			throws PersistenceException {
		if (path == null || path.length == 0) {
			throw new PersistenceException("no entity path to update in " + configurable);
		}
		checkName(nodeName, "node name");
		try {
			// path[0] must name a stored entity, or getEntityNode throws; each further name is
			// passed to addChild. For example, path {"7", "links"} with node name "a" replaces the
			// node 7/links/a.
			ConfigNode node = getEntityNode(configurable, path[0]);
			for (int i = 1; i < path.length; i++) {
				node = node.addChild(path[i]);
			}
			// Removing the node before adding it leaves only the entries of data, with none left
			// over from its previous contents.
			node.removeChild(nodeName);
			writeMap(node.addChild(nodeName), data);
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot update node " + nodeName + " of " + configurable, e);
		}
	}

	@Override
	public synchronized void updateProperty(String configurable, String nodeName, String propertyKey, Object value)
			throws PersistenceException {
		checkName(propertyKey, "property name");
		try {
			ConfigNode entityNode = getEntityNode(configurable, nodeName);
			// A null value reaches writeProperty and is set as null, which per the interface
			// removes the property.
			writeValue(entityNode, propertyKey, value);
		} catch (RuntimeException e) {
			throw new PersistenceException("cannot update property " + propertyKey + " of " + nodeName + " in " + configurable, e);
		}
	}

	private ConfigNode getEntityNode(String configurable, String nodeName) throws PersistenceException {
		ConfigNode root = getRoot(configurable);
		// A missing root and a null name both lead to the same "not stored" exception.
		ConfigNode entityNode = (root == null || nodeName == null) ? null : root.getChild(nodeName);
		if (entityNode == null) {
			throw new PersistenceException("entity " + nodeName + " of " + configurable + " is not stored");
		}
		return entityNode;
	}

	private ConfigNode getRoot(String configurable) {
		if (configurable == null) {
			return null;
		}
		Configurable config = configTreeAdmin.getConfigurable(configurable);
		return config == null ? null : config.getConfig();
	}

	private static void checkName(String name, String what) throws PersistenceException {
		if (name == null || name.isEmpty()) {
			throw new PersistenceException("the " + what + " is empty");
		}
	}

	private void writeMap(ConfigNode node, Map<String, Object> properties) {
		if (properties == null) {
			return;
		}
		for (Map.Entry<String, Object> property : properties.entrySet()) {
			String key = property.getKey();
			// Keys ending in "#type" would clash with the type markers, and toMap skips them on
			// read, so they are not stored at all.
			if (key == null || key.isEmpty() || key.endsWith(TYPE_SUFFIX)) {
				logger.warn("property {} of node {} cannot be stored", key, node.getName());
				continue;
			}
			writeValue(node, key, property.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private void writeValue(ConfigNode node, String key, Object value) {
		// Clearing both forms first keeps each key in only one form. Without this, a key that
		// switches between a scalar and a child node would be read back twice, and the child would
		// win because toMap puts the children last.
		node.removeChild(key);
		if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
			node.setProperty(key, null);
			node.setProperty(key + TYPE_SUFFIX, null);
		}
		if (value instanceof Map) {
			writeMap(node.addChild(key), (Map<String, Object>) value);
		} else if (value instanceof Collection || value instanceof Object[]) {
			// An array is handled as a list. For example, ["a", "b"] under key "tags" becomes the
			// child "tags" with "#type" = "list", "0" = "a" and "1" = "b"; elements that are maps
			// or lists recurse.
			Collection<?> elements = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
			ConfigNode listNode = node.addChild(key);
			listNode.setProperty(TYPE_SUFFIX, LIST_TYPE);
			int position = 0;
			for (Object element : elements) {
				writeValue(listNode, String.valueOf(position++), element);
			}
		} else {
			writeProperty(node, key, value);
		}
	}

	private void writeProperty(ConfigNode node, String key, Object value) {
		// The old marker is cleared so that a key that once held a byte array is not decoded from
		// hexadecimal when it is read back.
		node.setProperty(key + TYPE_SUFFIX, null);
		if (value instanceof byte[]) {
			node.setProperty(key, toHex((byte[]) value));
			node.setProperty(key + TYPE_SUFFIX, BYTE_ARRAY_TYPE);
		} else if (value instanceof Enum) {
			node.setProperty(key, ((Enum<?>) value).name());
		} else if (value == null || value instanceof String || value instanceof Boolean || value instanceof Character
				|| value instanceof Number && isStorableNumber((Number) value)) {
			node.setProperty(key, value);
		} else {
			logger.debug("property {} of type {} is stored as text", key, value.getClass().getName());
			// The text is read back as a String; its original type is not recorded.
			node.setProperty(key, value.toString());
		}
	}

	private static boolean isStorableNumber(Number value) {
		return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double;
	}

	private Map<String, Object> toMap(ConfigNode node) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : node.getPropertyNames()) {
			// Type markers are never returned as properties and are only consulted next to the
			// property they describe.
			if (key.endsWith(TYPE_SUFFIX)) {
				continue;
			}
			Object value = node.getProperty(key);
			// The String check leaves the value unchanged when a byte-array marker sits next to a
			// value that is not text.
			if (BYTE_ARRAY_TYPE.equals(node.getProperty(key + TYPE_SUFFIX)) && value instanceof String) {
				value = fromHex((String) value);
			}
			map.put(key, value);
		}
		for (ConfigNode child : node.children()) {
			// Children are put after properties, so a child node replaces a property of the same
			// name in the result.
			map.put(child.getName(), toValue(child));
		}
		return map;
	}

	/**
	 * @return the list a list node holds, in the order of the positions, or the map of a node
	 */
	private Object toValue(ConfigNode node) {
		if (!LIST_TYPE.equals(node.getProperty(TYPE_SUFFIX))) {
			return toMap(node);
		}
		// A TreeMap orders the positions numerically, so "10" comes after "2". toMap has already
		// dropped the list's own "#type" marker, so it never reaches the integer parse.
		TreeMap<Integer, Object> elements = new TreeMap<Integer, Object>();
		for (Map.Entry<String, Object> element : toMap(node).entrySet()) {
			try {
				elements.put(Integer.valueOf(element.getKey()), element.getValue());
			} catch (NumberFormatException e) {
				logger.warn("list node {} holds a value that is not at a position: {}", node.getName(), element.getKey());
			}
		}
		ArrayList<Object> list = new ArrayList<Object>();
		for (Map.Entry<Integer, Object> element : elements.entrySet()) {
			// Gaps in the positions are filled with null, so positions 0 and 2 holding a and c
			// give [a, null, c].
			while (list.size() < element.getKey()) {
				list.add(null);
			}
			list.add(element.getValue());
		}
		return list;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Each byte becomes two lowercase hexadecimal digits; byte -1 gives (b >> 4) & 0xF =
			// 15 and b & 0xF = 15, which is "ff".
			builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return builder.toString();
	}

	private static byte[] fromHex(String hex) {
		// Integer division drops an odd last character, so "abc" gives one byte from "ab". "ff"
		// parses to 255, which the cast turns back into -1.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	protected void unbindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		// The identity check keeps a newer binding when the old ConfigTreeAdmin is unbound after
		// the new one was bound.
		if (this.configTreeAdmin == configTreeAdmin) {
			this.configTreeAdmin = null;
		}
	}
}
