/*
 * Stores entities of one configurable type through ConfigTreePersistenceServiceImpl over a
 * ConfigTreeAdminImpl rooted in a temporary folder, then "restarts" by stopping that tree and
 * opening a new tree and service on the same folder before reading back. The tree field is the
 * shared state: restart replaces it, and the @After method stops whichever tree is current. The
 * three tests cover the round trip of value types, whole-entity replacement, property updates and
 * deletion, and updates of nodes under an entity's path. Reads before a restart check the running
 * tree; reads after it check what was written to the files.
 */
package com.welvera.osgi.fw.persistence.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdminImpl;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The entities kept through the configuration tree come back as they were stored, after the tree
 * is written to its files and read again (a restart of the runtime).
 */
public class ConfigTreePersistenceServiceImplTest {

	/**
	 * Every Entity reports this configurable, so all reads use it as the type.
	 */
	private static final String TYPE = "TestEntities";

	/**
	 * JUnit gives each test a new empty folder, so no entity stored by one test is seen by
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Replaced on each restart; must be stopped before a new tree opens the same folder.
	 */
	private ConfigTreeAdminImpl tree;

	private ConfigTreePersistenceServiceImpl service;

	@Before
	public void start() {
		service = restart();
	}

	@After
	public void stop() {
		tree.stop();
	}

	@Test
	public void nestedMapsListsAndByteArraysSurviveARestart() throws Exception {
		Map<String, Object> deep = new HashMap<String, Object>();
		// A byte array two maps deep, holding a negative byte.
		deep.put("Bytes", new byte[] { 1, -1 });
		Map<String, Object> nested = new HashMap<String, Object>();
		nested.put("Inner", "x");
		nested.put("Deep", deep);
		// Twelve entries, so the list has two-digit positions 10 and 11.
		List<Object> twelve = new ArrayList<Object>();
		for (int i = 0; i < 12; i++) {
			twelve.add(Integer.valueOf(i));
		}
		Map<String, Object> element = Collections.<String, Object> singletonMap("Key", "value");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Name", "entity 1");
		properties.put("Count", Long.valueOf(1234567890123L));
		properties.put("Flag", Boolean.TRUE);
		properties.put("Ratio", Double.valueOf(0.5));
		// (byte) 0xFF is -1, so this array covers zero, a negative byte and the largest positive
		// one, 0x7F.
		properties.put("Data", new byte[] { 0, (byte) 0xFF, 0x10, 0x7F });
		// An empty array must come back as an empty array, not vanish.
		properties.put("Empty", new byte[0]);
		properties.put("Nested", nested);
		properties.put("Twelve", twelve);
		// One list mixing a string, a byte array, a map and a nested list; each element must keep
		// its type and position.
		properties.put("Mixed", Arrays.asList("a", new byte[] { 3 }, element, Arrays.asList("x", "y")));
		properties.put("NoList", new ArrayList<Object>());
		// An enum is read back as its name, the string "RUNNABLE".
		properties.put("Kind", Thread.State.RUNNABLE);
		// A null value is not stored: the key is absent after the restart.
		properties.put("Nothing", null);
		service.addOrUpdateEntity(new Entity("1", properties));

		service = restart();
		// getEntity answers a map keyed by node name, hence the get("1").
		Map<String, Object> read = service.getEntity(TYPE, "1").get("1");

		assertEquals("entity 1", read.get("Name"));
		assertEquals(Long.valueOf(1234567890123L), read.get("Count"));
		assertEquals(Boolean.TRUE, read.get("Flag"));
		assertEquals(Double.valueOf(0.5), read.get("Ratio"));
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x10, 0x7F }, (byte[]) read.get("Data"));
		assertArrayEquals(new byte[0], (byte[]) read.get("Empty"));
		Map<?, ?> readNested = (Map<?, ?>) read.get("Nested");
		assertEquals("x", readNested.get("Inner"));
		assertArrayEquals(new byte[] { 1, -1 }, (byte[]) ((Map<?, ?>) readNested.get("Deep")).get("Bytes"));
		// the positions keep their order past ten
		assertEquals(twelve, read.get("Twelve"));
		List<?> mixed = (List<?>) read.get("Mixed");
		assertEquals(4, mixed.size());
		assertEquals("a", mixed.get(0));
		assertArrayEquals(new byte[] { 3 }, (byte[]) mixed.get(1));
		assertEquals(element, mixed.get(2));
		assertEquals(Arrays.asList("x", "y"), mixed.get(3));
		assertEquals(new ArrayList<Object>(), read.get("NoList"));
		assertEquals("RUNNABLE", read.get("Kind"));
		assertFalse(read.containsKey("Nothing"));
		// no marker of a stored type comes back as a property
		for (String key : read.keySet()) {
			assertFalse(key, key.contains("#"));
		}
	}

	@Test
	public void storedEntityIsReplacedInFullAndDeletedAcrossRestarts() throws Exception {
		// LinkedHashMap fixes the order in which the properties are handed over.
		Map<String, Object> first = new LinkedHashMap<String, Object>();
		first.put("Name", "old");
		first.put("Data", new byte[] { 9 });
		first.put("List", Arrays.asList("a", "b"));
		service.addOrUpdateEntity(new Entity("7", first));
		// Entity 8 must come through the replacement and deletion of entity 7 unchanged.
		service.addOrUpdateEntity(new Entity("8", Collections.<String, Object> singletonMap("Name", "other")));
		// the same property now holds a list, then a plain value again
		service.updateProperty(TYPE, "7", "Name", Arrays.asList("n1", "n2"));
		assertEquals(Arrays.asList("n1", "n2"), service.getEntity(TYPE, "7").get("7").get("Name"));
		// A stored list is replaced by a plain value, and on the next line a byte array is
		// replaced by text.
		service.updateProperty(TYPE, "7", "List", "plain");
		service.updateProperty(TYPE, "7", "Data", "text");

		service = restart();
		Map<String, Object> updated = service.getEntity(TYPE, "7").get("7");
		assertEquals("plain", updated.get("List"));
		assertEquals("text", updated.get("Data"));

		// Storing node 7 again replaces its whole property set: List and Data disappear, as the
		// map equality two lines down shows.
		service.addOrUpdateEntity(new Entity("7", Collections.<String, Object> singletonMap("Name", "new")));
		service = restart();
		assertEquals(Collections.singletonMap("Name", "new"), service.getEntity(TYPE, "7").get("7"));
		assertEquals(2, service.getAllEntities(TYPE).size());

		service.deleteEntity(TYPE, "7");
		service = restart();
		// A deleted entity reads back as an empty map rather than null.
		assertTrue(service.getEntity(TYPE, "7").isEmpty());
		assertEquals("other", service.getAllEntities(TYPE).get("8").get("Name"));
		try {
			// Updating a property of a deleted entity must throw and must not bring the entity
			// back, which the final assertion checks.
			service.updateProperty(TYPE, "7", "Name", "gone");
			fail("a property of an entity that is not stored was updated");
		} catch (PersistenceException e) {
			// expected
		}
		assertTrue(service.getEntity(TYPE, "7").isEmpty());
	}

	@Test
	public void nodeUnderAnEntityIsUpdatedAlongItsPath() throws Exception {
		service.addOrUpdateEntity(new Entity("3", Collections.<String, Object> singletonMap("Name", "tag")));
		// The path names entity 3 and its property Items; item1 and item2 become child nodes under
		// it.
		service.updateNode(TYPE, new String[] { "3", "Items" }, "item1", Collections.<String, Object> singletonMap("Text", "one"));
		service.updateNode(TYPE, new String[] { "3", "Items" }, "item2", Collections.<String, Object> singletonMap("Text", "two"));
		// Updating item1 again replaces its map in full, so Text is gone and only Other remains.
		service.updateNode(TYPE, new String[] { "3", "Items" }, "item1", Collections.<String, Object> singletonMap("Other", "1"));

		service = restart();
		Map<?, ?> items = (Map<?, ?>) service.getEntity(TYPE, "3").get("3").get("Items");
		assertEquals(Collections.singletonMap("Other", "1"), items.get("item1"));
		assertEquals(Collections.singletonMap("Text", "two"), items.get("item2"));
		try {
			// A path starting at an entity that is not stored fails with a PersistenceException.
			service.updateNode(TYPE, new String[] { "4" }, "item", Collections.<String, Object> emptyMap());
			fail("a node was added under an entity that is not stored");
		} catch (PersistenceException e) {
			// expected
		}
	}

	/** Writes what the running tree holds to its files and starts a new tree and service on them. */
	private ConfigTreePersistenceServiceImpl restart() {
		// Null only on the first call, from start().
		if (tree != null) {
			tree.stop();
		}
		tree = new ConfigTreeAdminImpl(folder.getRoot(), new Log(context(folder.getRoot())));
		tree.start();
		ConfigTreePersistenceServiceImpl restarted = new ConfigTreePersistenceServiceImpl();
		// Binding the tree is the only setup the service gets before use.
		restarted.bindConfigTreeAdmin(tree);
		return restarted;
	}

	/** A bundle context with what the log of a tree in the data folder asks of it. */
	public static BundleContext context(final File dataDir) {
		// getBundleId answers 1; every other Bundle method answers the string "test".
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(ConfigTreePersistenceServiceImplTest.class.getClassLoader(),
				new Class<?>[] { Bundle.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "getBundleId".equals(method.getName()) ? Long.valueOf(1) : "test";
					}
				});
		return (BundleContext) Proxy.newProxyInstance(ConfigTreePersistenceServiceImplTest.class.getClassLoader(),
				new Class<?>[] { BundleContext.class },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Any context method other than getBundle answers the data folder's
						// absolute path.
						return "getBundle".equals(method.getName()) ? bundle : dataDir.getAbsolutePath();
					}
				});
	}

	/** An entity of the test type with the given properties. */
	private static final class Entity implements MappableEntity {

		private final String nodeName;

		private final Map<String, Object> properties;

		Entity(String nodeName, Map<String, Object> properties) {
			this.nodeName = nodeName;
			// The map is kept by reference and handed out as is by toMap, null values included.
			this.properties = properties;
		}

		@Override
		public String getConfigurable() {
			return TYPE;
		}

		@Override
		public String getNodeName() {
			return nodeName;
		}

		@Override
		public Map<String, Object> toMap() {
			return properties;
		}

		@Override
		public void fromMap(Map<String, Object> map) {
			// The tests read entities back as maps only, so building an Entity from a map is never
			// needed.
			throw new UnsupportedOperationException();
		}
	}
}
