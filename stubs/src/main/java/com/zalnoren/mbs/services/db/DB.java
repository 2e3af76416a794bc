/*
 * Stand-in for the platform's key/value store (com.zalnoren.mbs.services.db.DB), written from its
 * callers in this program. The implementation is DBManagerImpl's store, kept in a file under the
 * runtime's data folder.
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

/**
 * A tree of named nodes; a node may hold a value. A node is addressed by its path, the names from
 * the root down. Every change is written to disk before the call returns.
 */
public interface DB {

	/**
	 * @return whether the node exists (holds a value or has children)
	 */
	boolean isPresent(String[] path) throws IOException;

	/**
	 * @return the node's value
	 * @throws IOException
	 *             when the node holds no value, or one that is not a number
	 */
	long getLongValue(String[] path) throws IOException;

	/**
	 * Stores the value in the node, creating the node if needed.
	 */
	void setValue(String[] path, long value) throws IOException;

	/**
	 * @param type
	 *            which children: 1 those that have children of their own, 2 those that hold a
	 *            value, 3 both
	 * @return the names of the node's children of that kind; empty when the node does not exist
	 */
	String[] list(String[] path, byte type) throws IOException;

	/**
	 * Removes the node, its value and its children; does nothing when it does not exist.
	 */
	void delete(String[] path) throws IOException;
}
