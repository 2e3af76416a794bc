/*
 * Stand-in for the platform's key/value store service: the implementation of DBManager that the
 * stubs bundle registers.
 */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Each alias is one file, {@code <dir>/<alias>.properties}, holding one line per value, keyed by
 * the value's path.
 */
public class DBManagerImpl implements DBManager {

	private final File dir;

	/** alias -> open store */
	private final Map open = new HashMap();

	/**
	 * @param dir
	 *            the folder of the store files, created when first needed
	 */
	public DBManagerImpl(File dir) {
		this.dir = dir;
	}

	public DB getCustomDB(String alias) throws IOException {
		if (alias == null || alias.length() == 0) {
			throw new IOException("No DB alias");
		}
		synchronized (open) {
			FileDB db = (FileDB) open.get(alias);
			if (db == null) {
				db = new FileDB(alias, new File(dir, encode(alias) + ".properties"));
				open.put(alias, db);
			}
			db.users++;
			return db;
		}
	}

	public void ungetCustomDB(DB db) throws IOException {
		synchronized (open) {
			if (!(db instanceof FileDB) || open.get(((FileDB) db).alias) != db) {
				throw new IOException("Not an open DB of this manager: " + db);
			}
			FileDB fileDB = (FileDB) db;
			if (--fileDB.users <= 0) {
				open.remove(fileDB.alias);
			}
		}
	}

	static String encode(String name) {
		try {
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A store: the values in memory, keyed by their encoded path ("a/b/c"), written whole to its
	 * file after each change.
	 */
	static final class FileDB implements DB {

		final String alias;

		private final File file;

		private final TreeMap values = new TreeMap();

		int users;

		FileDB(String alias, File file) throws IOException {
			this.alias = alias;
			this.file = file;
			if (file.isFile()) {
				Properties props = new Properties();
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
				for (Iterator it = props.stringPropertyNames().iterator(); it.hasNext();) {
					String key = (String) it.next();
					values.put(key, props.getProperty(key));
				}
			}
		}

		private static String key(String[] path) throws IOException {
			if (path == null) {
				throw new IOException("No path");
			}
			StringBuilder key = new StringBuilder();
			for (int i = 0; i < path.length; i++) {
				if (path[i] == null || path[i].length() == 0) {
					throw new IOException("Empty name in DB path");
				}
				if (i > 0) {
					key.append('/');
				}
				key.append(encode(path[i]));
			}
			return key.toString();
		}

		private static String prefix(String key) {
			return key.length() == 0 ? "" : key + "/";
		}

		public synchronized boolean isPresent(String[] path) throws IOException {
			String key = key(path);
			if (values.containsKey(key)) {
				return true;
			}
			String prefix = prefix(key);
			String next = (String) values.ceilingKey(prefix);
			return next != null && next.startsWith(prefix);
		}

		public synchronized long getLongValue(String[] path) throws IOException {
			String value = (String) values.get(key(path));
			if (value == null) {
				throw new IOException("No value at " + key(path) + " in DB " + alias);
			}
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				throw new IOException("Not a number at " + key(path) + " in DB " + alias + ": " + value);
			}
		}

		public synchronized void setValue(String[] path, long value) throws IOException {
			String key = key(path);
			if (key.length() == 0) {
				throw new IOException("The root holds no value");
			}
			values.put(key, String.valueOf(value));
			save();
		}

		public synchronized String[] list(String[] path, byte type) throws IOException {
			String prefix = prefix(key(path));
			List names = new ArrayList();
			String last = null;
			for (Iterator it = values.tailMap(prefix).keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (!key.startsWith(prefix)) {
					break;
				}
				String rest = key.substring(prefix.length());
				int slash = rest.indexOf('/');
				String child = slash < 0 ? rest : rest.substring(0, slash);
				if (child.equals(last)) {
					continue;
				}
				boolean holdsValue = values.containsKey(prefix + child);
				String childPrefix = prefix + child + "/";
				String next = (String) values.ceilingKey(childPrefix);
				boolean hasChildren = next != null && next.startsWith(childPrefix);
				if (((type & 1) != 0 && hasChildren) || ((type & 2) != 0 && holdsValue)) {
					names.add(decode(child));
				}
				last = child;
			}
			return (String[]) names.toArray(new String[names.size()]);
		}

		public synchronized void delete(String[] path) throws IOException {
			String key = key(path);
			boolean changed = values.remove(key) != null;
			String prefix = prefix(key);
			for (Iterator it = values.tailMap(prefix).keySet().iterator(); it.hasNext();) {
				if (!((String) it.next()).startsWith(prefix)) {
					break;
				}
				it.remove();
				changed = true;
			}
			if (changed) {
				save();
			}
		}

		private static String decode(String name) {
			try {
				return java.net.URLDecoder.decode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		/** Writes the whole store to a new file, then puts it in place of the old one. */
		private void save() throws IOException {
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			Properties props = new Properties();
			props.putAll(values);
			File tmp = new File(dir, file.getName() + ".tmp");
			OutputStream out = new FileOutputStream(tmp);
			try {
				props.store(out, "DB " + alias);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				file.delete();
				if (!tmp.renameTo(file)) {
					throw new IOException("Cannot write " + file);
				}
			}
		}

		public String toString() {
			return "DB " + alias;
		}
	}
}
