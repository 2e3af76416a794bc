/*
 * Stand-in for the platform's config tree service
 * (com.zalnoren.mbs.services.configtree.ConfigTreeAdmin), written from its callers in this program.
 * The stubs bundle registers a working implementation (ConfigTreeAdminImpl), which keeps every
 * type's configuration in a file under the runtime's data folder.
 */
package com.zalnoren.mbs.services.configtree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The hierarchical configuration of the platform: per type, a tree of {@link ConfigNode}s with
 * properties. Every change of a node is stored, so the configuration survives a restart.
 * <p>
 * The only exchange format is "xml": a node is an element {@code <node name="...">} holding its
 * properties as {@code <property name="..." type="String|Integer|Long|...">value</property>} and
 * its children as nested {@code <node>} elements.
 */
public interface ConfigTreeAdmin {

	/**
	 * @return the configurable of this type, whose {@link Configurable#getConfig()} is
	 *         {@code null} until something is stored for the type
	 */
	Configurable getConfigurable(String type);

	/**
	 * @return the root node of this type's configuration, created empty if none is stored
	 */
	ConfigNode createConfig(String type);

	/**
	 * Deletes this type's whole configuration; {@link Configurable#getConfig()} is then
	 * {@code null}.
	 */
	void deleteConfig(String type);

	/**
	 * Writes the configuration of each type that has one as the zip entry
	 * {@code configuration/<type>.<format>}. The stream is left open.
	 */
	void exportZip(ZipOutputStream out, String[] types, String format) throws IOException;

	/**
	 * Replaces the configuration of the given types by the one the zip holds: the entry
	 * {@code .../<type>.<format>} of each type, in any folder. A type the zip has no entry for
	 * ends up with no configuration, since the zip holds the full state of the types it was
	 * exported with. Other entries are skipped; the stream is left open.
	 */
	void importZip(ZipInputStream in, String[] types, String format) throws IOException;

	/**
	 * Writes one node of a type's configuration, with its subtree.
	 * 
	 * @param path
	 *            names of the nodes from the root down to the node; empty for the root
	 * @throws IOException
	 *             when there is no such node, or the format is not supported
	 */
	void exportConfig(String type, OutputStream out, String format, String[] path) throws IOException;

	/**
	 * Reads one node, as {@link #exportConfig} writes it, and puts it in a type's configuration as
	 * a child of the node at {@code path} (created if missing), in place of a child of the same
	 * name. With an empty path, a node named as the type itself replaces the root. The stream is
	 * read up to the end of the node and left open.
	 */
	void importConfig(String type, InputStream in, String format, String[] path) throws IOException;
}
