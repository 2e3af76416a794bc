/*
 * Stand-in for the platform's config tree service: the implementation of ConfigTreeAdmin that the
 * stubs bundle registers.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalnoren.util.ref.Log;

/**
 * Keeps each type's configuration in {@code <dir>/<type>.xml}, in the exchange format of
 * {@link ConfigTreeAdmin}. A type's file is read when the type is first used; a changed type is
 * written again a short while after the change (changes that come together are written once),
 * and all pending writes are done when the service stops.
 */
public class ConfigTreeAdminImpl implements ConfigTreeAdmin {

	private static final String FORMAT = "xml";

	/** ms between a change and the write of its type's file */
	private static final long WRITE_DELAY = 200L;

	private static volatile ConfigTreeAdminImpl active;

	private final File dir;

	private final Log log;

	private final Map stores = new HashMap();

	private final Map configurables = new HashMap();

	private final Set dirty = new LinkedHashSet();

	private Thread writer;

	private boolean stopped;

	/**
	 * @param dir
	 *            the folder of the configuration files, created when first needed
	 */
	public ConfigTreeAdminImpl(File dir, Log log) {
		this.dir = dir;
		this.log = log;
	}

	/**
	 * @return the config tree that runs, the one every {@link BaseConfigurable} reads
	 */
	static ConfigTreeAdminImpl getActive() {
		return active;
	}

	/**
	 * Makes this the config tree of the {@link BaseConfigurable}s and starts the writer.
	 */
	public void start() {
		writer = new Thread("ConfigTree writer") {
			public void run() {
				writeLoop();
			}
		};
		writer.setDaemon(true);
		writer.start();
		active = this;
	}

	/**
	 * Writes what is pending and stops the writer.
	 */
	public void stop() {
		if (active == this) {
			active = null;
		}
		synchronized (dirty) {
			stopped = true;
			dirty.notifyAll();
		}
		if (writer != null) {
			try {
				writer.join(10000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		writeDirty();
	}

	public Configurable getConfigurable(String type) {
		synchronized (configurables) {
			Configurable configurable = (Configurable) configurables.get(type);
			if (configurable == null) {
				configurable = new BaseConfigurable(type);
				configurables.put(type, configurable);
			}
			return configurable;
		}
	}

	ConfigNode getRoot(String type) {
		Store store = store(type);
		synchronized (store) {
			return store.root;
		}
	}

	public ConfigNode createConfig(String type) {
		Store store = store(type);
		synchronized (store) {
			if (store.root == null) {
				store.root = new ConfigNode(type, store);
				store.changed();
			}
			return store.root;
		}
	}

	public void deleteConfig(String type) {
		Store store = store(type);
		synchronized (store) {
			if (store.root != null) {
				store.root = null;
				store.changed();
			}
		}
	}

	public void exportZip(ZipOutputStream out, String[] types, String format) throws IOException {
		checkFormat(format);
		for (int i = 0; i < types.length; i++) {
			byte[] content = serialize(store(types[i]));
			if (content != null) {
				out.putNextEntry(new ZipEntry("configuration/" + types[i] + "." + FORMAT));
				out.write(content);
				out.closeEntry();
			}
		}
	}

	public void importZip(ZipInputStream in, String[] types, String format) throws IOException {
		checkFormat(format);
		Set wanted = new HashSet();
		for (int i = 0; i < types.length; i++) {
			wanted.add(types[i]);
		}
		// Everything is read before anything changes, so a broken zip changes nothing.
		Map read = new HashMap();
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			String entryName = entry.getName();
			String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
			String suffix = "." + FORMAT;
			if (entry.isDirectory() || !fileName.endsWith(suffix)) {
				continue;
			}
			String type = fileName.substring(0, fileName.length() - suffix.length());
			if (!wanted.contains(type) || read.containsKey(type)) {
				continue;
			}
			byte[] content = readAll(in);
			Store store = store(type);
			ConfigNode root;
			synchronized (store) {
				root = parse(new ByteArrayInputStream(content), store, type);
			}
			read.put(type, root);
		}
		for (Iterator it = wanted.iterator(); it.hasNext();) {
			String type = (String) it.next();
			Store store = store(type);
			synchronized (store) {
				store.root = (ConfigNode) read.get(type);
				store.changed();
			}
		}
	}

	public void exportConfig(String type, OutputStream out, String format, String[] path) throws IOException {
		checkFormat(format);
		Store store = store(type);
		byte[] content;
		synchronized (store) {
			ConfigNode node = store.root;
			for (int i = 0; node != null && path != null && i < path.length; i++) {
				node = node.getChild(path[i]);
			}
			if (node == null) {
				throw new IOException("No configuration " + type + " at " + pathString(path));
			}
			content = serialize(node);
		}
		out.write(content);
		out.flush();
	}

	public void importConfig(String type, InputStream in, String format, String[] path) throws IOException {
		checkFormat(format);
		Store store = store(type);
		synchronized (store) {
			ConfigNode node = parse(in, store, null);
			if ((path == null || path.length == 0) && type.equals(node.getName())) {
				store.root = node;
				store.changed();
				return;
			}
			ConfigNode parent = createConfig(type);
			for (int i = 0; path != null && i < path.length; i++) {
				parent = parent.addChild(path[i]);
			}
			parent.putChild(node);
		}
	}

	private static void checkFormat(String format) throws IOException {
		if (!FORMAT.equalsIgnoreCase(format)) {
			throw new IOException("Unsupported configuration format: " + format);
		}
	}

	private static String pathString(String[] path) {
		StringBuilder s = new StringBuilder("/");
		for (int i = 0; path != null && i < path.length; i++) {
			s.append(i > 0 ? "/" : "").append(path[i]);
		}
		return s.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- stores and files

	/**
	 * The configuration of one type: its root node, read from the type's file on creation.
	 */
	final class Store {

		final String type;

		ConfigNode root;

		Store(String type) {
			this.type = type;
		}

		/** Called with this store locked, after a change: its file is to be written. */
		void changed() {
			synchronized (dirty) {
				dirty.add(this);
				dirty.notifyAll();
			}
		}
	}

	private Store store(String type) {
		if (type == null || type.length() == 0) {
			throw new IllegalArgumentException("No configuration type");
		}
		synchronized (stores) {
			Store store = (Store) stores.get(type);
			if (store == null) {
				store = new Store(type);
				File file = file(type);
				if (file.isFile()) {
					try {
						synchronized (store) {
							store.root = parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), store, type);
						}
					} catch (IOException e) {
						log.error("Cannot read the configuration " + type + " from " + file, e);
					}
				}
				stores.put(type, store);
			}
			return store;
		}
	}

	private File file(String type) {
		try {
			return new File(dir, URLEncoder.encode(type, "UTF-8") + "." + FORMAT);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void writeLoop() {
		while (true) {
			synchronized (dirty) {
				while (dirty.isEmpty() && !stopped) {
					try {
						dirty.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (stopped) {
					return;
				}
			}
			try {
				Thread.sleep(WRITE_DELAY);
			} catch (InterruptedException e) {
				return;
			}
			writeDirty();
		}
	}

	private synchronized void writeDirty() {
		List pending;
		synchronized (dirty) {
			pending = new ArrayList(dirty);
			dirty.clear();
		}
		for (Iterator it = pending.iterator(); it.hasNext();) {
			Store store = (Store) it.next();
			File file = file(store.type);
			try {
				byte[] content = serialize(store);
				if (content == null) {
					Files.deleteIfExists(file.toPath());
					continue;
				}
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File tmp = new File(dir, file.getName() + ".tmp");
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(content);
				} finally {
					out.close();
				}
				Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				log.error("Cannot write the configuration " + store.type + " to " + file, e);
			}
		}
	}

	// ---------------------------------------------------------------- xml

	/**
	 * @return the name of the stored type of the value, {@code null} if it cannot be stored
	 */
	static String typeName(Object value) {
		if (value instanceof String || value instanceof Boolean || value instanceof Character
				|| value instanceof Byte || value instanceof Short || value instanceof Integer
				|| value instanceof Long || value instanceof Float || value instanceof Double) {
			String name = value.getClass().getName();
			return name.substring(name.lastIndexOf('.') + 1);
		}
		return null;
	}

	private static Object value(String type, String text) throws IOException {
		try {
			if ("String".equals(type)) {
				return text;
			} else if ("Boolean".equals(type)) {
				return Boolean.valueOf(text);
			} else if ("Character".equals(type)) {
				return Character.valueOf(text.length() > 0 ? text.charAt(0) : '\0');
			} else if ("Byte".equals(type)) {
				return Byte.valueOf(text);
			} else if ("Short".equals(type)) {
				return Short.valueOf(text);
			} else if ("Integer".equals(type)) {
				return Integer.valueOf(text);
			} else if ("Long".equals(type)) {
				return Long.valueOf(text);
			} else if ("Float".equals(type)) {
				return Float.valueOf(text);
			} else if ("Double".equals(type)) {
				return Double.valueOf(text);
			}
		} catch (NumberFormatException e) {
			throw new IOException("Bad " + type + " value: " + text);
		}
		throw new IOException("Unknown property type: " + type);
	}

	/**
	 * @return the type's root as xml, {@code null} when the type has no configuration
	 */
	private static byte[] serialize(Store store) throws IOException {
		synchronized (store) {
			return store.root == null ? null : serialize(store.root);
		}
	}

	/** Called with the node's store locked. */
	private static byte[] serialize(ConfigNode node) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			// Nothing comes between the declaration and the node, so a reader finds the node first.
			xml.writeStartDocument("UTF-8", "1.0");
			writeNode(xml, node, 0);
			xml.writeCharacters("\n");
			xml.writeEndDocument();
			xml.close();
		} catch (XMLStreamException e) {
			throw new IOException("Cannot write configuration node " + node.getName(), e);
		}
		return out.toByteArray();
	}

	private static void writeNode(XMLStreamWriter xml, ConfigNode node, int depth) throws XMLStreamException {
		xml.writeStartElement("node");
		xml.writeAttribute("name", node.getName());
		for (Iterator it = node.properties().entrySet().iterator(); it.hasNext();) {
			Map.Entry property = (Map.Entry) it.next();
			indent(xml, depth + 1);
			xml.writeStartElement("property");
			xml.writeAttribute("name", (String) property.getKey());
			xml.writeAttribute("type", typeName(property.getValue()));
			xml.writeCharacters(String.valueOf(property.getValue()));
			xml.writeEndElement();
		}
		for (Iterator it = node.childNodes().iterator(); it.hasNext();) {
			indent(xml, depth + 1);
			writeNode(xml, (ConfigNode) it.next(), depth + 1);
		}
		if (!node.properties().isEmpty() || !node.childNodes().isEmpty()) {
			indent(xml, depth);
		}
		xml.writeEndElement();
	}

	private static void indent(XMLStreamWriter xml, int depth) throws XMLStreamException {
		StringBuilder s = new StringBuilder("\n");
		for (int i = 0; i < depth; i++) {
			s.append('\t');
		}
		xml.writeCharacters(s.toString());
	}

	/**
	 * Reads one node with its subtree, called with the store locked.
	 * 
	 * @param rootName
	 *            the name the node gets, {@code null} to keep the one it has in the xml
	 */
	private static ConfigNode parse(InputStream in, Store store, String rootName) throws IOException {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xml = factory.createXMLStreamReader(in);
			try {
				while (xml.hasNext()) {
					if (xml.next() == XMLStreamConstants.START_ELEMENT) {
						if (!"node".equals(xml.getLocalName())) {
							throw new IOException("Not a configuration node: " + xml.getLocalName());
						}
						return readNode(xml, store, rootName);
					}
				}
				throw new IOException("No configuration node");
			} finally {
				xml.close();
			}
		} catch (XMLStreamException e) {
			throw new IOException("Cannot read configuration: " + e.getMessage(), e);
		}
	}

	/** The reader is on the node's start element; returns after its end element. */
	private static ConfigNode readNode(XMLStreamReader xml, Store store, String name)
			throws XMLStreamException, IOException {
		String nodeName = name != null ? name : xml.getAttributeValue(null, "name");
		if (nodeName == null || nodeName.length() == 0) {
			throw new IOException("A configuration node without name");
		}
		ConfigNode node = new ConfigNode(nodeName, store);
		while (true) {
			int event = xml.next();
			if (event == XMLStreamConstants.END_ELEMENT) {
				return node;
			}
			if (event != XMLStreamConstants.START_ELEMENT) {
				continue;
			}
			if ("node".equals(xml.getLocalName())) {
				node.addLoaded(readNode(xml, store, null));
			} else if ("property".equals(xml.getLocalName())) {
				String key = xml.getAttributeValue(null, "name");
				String type = xml.getAttributeValue(null, "type");
				String text = xml.getElementText();
				if (key == null || key.length() == 0) {
					throw new IOException("A property without name in node " + nodeName);
				}
				node.putLoaded(key, value(type != null ? type : "String", text));
			} else {
				throw new IOException("Unexpected element " + xml.getLocalName() + " in node " + nodeName);
			}
		}
	}
}
