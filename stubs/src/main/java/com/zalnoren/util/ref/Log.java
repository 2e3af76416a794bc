/*
 * Stand-in for the platform's bundle log (com.zalnoren.util.ref.Log), written from its callers in
 * this program.
 */
package com.zalnoren.util.ref;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Log of one bundle. Levels are 1 error, 2 warning, 3 info and 4 debug. A message is written to the
 * bundle's log file ({@code <data dir>/log/<bundle symbolic name>.log}, the data dir being the
 * framework property {@code knxbox.data.dir}, default {@code data}) when its level is at most the
 * log level, and to the console when it is at most the print level.
 */
public class Log {

	/** Log level a new log starts with: errors, warnings and infos. */
	public static final int DEFAULT_LOG_LEVEL = 3;

	/** Print level a new log starts with: errors and warnings. */
	public static final int DEFAULT_PRINT_LEVEL = 2;

	private static final String DATA_DIR_PROPERTY = "knxbox.data.dir";

	private static final String[] LEVEL_NAMES = { "", "ERROR", "WARNING", "INFO", "DEBUG" };

	private final String name;

	private final File file;

	private volatile int logLevel = DEFAULT_LOG_LEVEL;

	private volatile int printLevel = DEFAULT_PRINT_LEVEL;

	private PrintWriter writer;

	private boolean closed;

	/**
	 * Creates the log of the bundle of this context.
	 */
	public Log(BundleContext bc) {
		Bundle bundle = bc.getBundle();
		String symbolicName = bundle.getSymbolicName();
		name = symbolicName != null ? symbolicName : "bundle" + bundle.getBundleId();
		String dataDir = bc.getProperty(DATA_DIR_PROPERTY);
		file = new File(new File(dataDir != null ? dataDir : "data", "log"), name + ".log");
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void setPrintLevel(int level) {
		printLevel = level;
	}

	/**
	 * @return true when debug messages are written somewhere, so callers can skip building them
	 */
	public boolean getDebug() {
		return logLevel >= 4 || printLevel >= 4;
	}

	public void debug(String message, Throwable t) {
		log(4, message, t);
	}

	public void info(String message) {
		log(3, message, null);
	}

	public void warning(String message, Throwable t) {
		log(2, message, t);
	}

	public void error(String message, Throwable t) {
		log(1, message, t);
	}

	/**
	 * Closes the log file. Messages logged afterwards go to the console alone.
	 */
	public synchronized void close() {
		closed = true;
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	private void log(int level, String message, Throwable t) {
		boolean toFile = level <= logLevel;
		boolean toConsole = level <= printLevel;
		if (!toFile && !toConsole) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
				+ LEVEL_NAMES[Math.max(1, Math.min(4, level))] + " [" + name + "] " + message;
		synchronized (this) {
			if (toConsole || closed) {
				(level <= 2 ? System.err : System.out).println(line);
				if (t != null) {
					t.printStackTrace(level <= 2 ? System.err : System.out);
				}
			}
			if (toFile && !closed) {
				PrintWriter w = getWriter();
				if (w != null) {
					w.println(line);
					if (t != null) {
						t.printStackTrace(w);
					}
					w.flush();
				}
			}
		}
	}

	private PrintWriter getWriter() {
		if (writer == null) {
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return null;
			}
			try {
				writer = new PrintWriter(new FileWriter(file, true));
			} catch (IOException e) {
				return null;
			}
		}
		return writer;
	}
}
