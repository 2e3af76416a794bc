/*
 * Stand-in for the platform's key/value store service (com.zalnoren.mbs.services.db.DBManager),
 * written from its callers in this program. The stubs bundle registers a working implementation
 * (DBManagerImpl).
 */
package com.zalnoren.mbs.services.db;

import java.io.IOException;

/**
 * Gives the stores, one per alias, that keep their content across restarts.
 */
public interface DBManager {

	/**
	 * Opens the store of this alias, created empty the first time. Every caller gets the same
	 * store while one holds it; each must hand it back with {@link #ungetCustomDB(DB)}.
	 */
	DB getCustomDB(String alias) throws IOException;

	/**
	 * Hands back a store from {@link #getCustomDB(String)}.
	 */
	void ungetCustomDB(DB db) throws IOException;
}
