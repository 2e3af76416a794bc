/*
 * Stand-in for the home automation server that receives the configuration of an automatic export
 * (POST /API/TXA100/SendConfiguration). The real server can't be had; this one runs on localhost
 * with the JDK's HTTP server, keeps the file it receives and answers success, or failure when it
 * can't keep it.
 */
package com.zalnoren.stubs.homeserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalnoren.util.ref.Log;

/**
 * Started only when the framework property {@code knxbox.homeserver.port} is set: it then listens
 * on localhost at that port. A POST to {@code /API/TXA100/SendConfiguration} carries an export
 * file; the server writes it to {@code <data dir>/homeserver/SendConfiguration.xml} (the data dir
 * being the framework property {@code knxbox.data.dir}, default {@code data}) and answers HTTP 200
 * with the code of the result as its body: 0 received, 6 the file could not be kept. Any other
 * method gets HTTP 405. The server stops with the stubs bundle.
 */
public final class HomeServerStub implements HttpHandler {

	/** Framework property giving the port of the stand-in; unset, no server runs. */
	public static final String PORT_PROPERTY = "knxbox.homeserver.port";

	/** The path the exporter posts the configuration to. */
	public static final String SEND_CONFIGURATION_PATH = "/API/TXA100/SendConfiguration";

	private static final String DATA_DIR_PROPERTY = "knxbox.data.dir";

	private static final int NO_ERROR = 0;
	private static final int SEND_CONFIG_ERROR = 6;

	private final File file;
	private final Log log;
	private HttpServer server;

	private HomeServerStub(File file, Log log) {
		this.file = file;
		this.log = log;
	}

	/**
	 * Starts the stand-in when {@link #PORT_PROPERTY} is set, and stops it when the bundle of the
	 * context stops. A port that can't be used is logged; the bundle starts anyway.
	 */
	public static void startIfConfigured(final BundleContext bc, Log log) {
		String port = bc.getProperty(PORT_PROPERTY);
		if (port == null || port.trim().isEmpty()) {
			return;
		}
		String dataDirName = bc.getProperty(DATA_DIR_PROPERTY);
		File dataDir = new File(dataDirName != null ? dataDirName : "data");
		final HomeServerStub stub = new HomeServerStub(new File(new File(dataDir, "homeserver"), "SendConfiguration.xml"), log);
		try {
			stub.start(Integer.parseInt(port.trim()));
		} catch (IOException | NumberFormatException e) {
			log.error("Home server stand-in: can't listen on port " + port, e);
			return;
		}
		bc.addBundleListener(new SynchronousBundleListener() {
			public void bundleChanged(BundleEvent event) {
				if (event.getBundle() == bc.getBundle() && event.getType() == BundleEvent.STOPPING) {
					bc.removeBundleListener(this);
					stub.stop();
				}
			}
		});
	}

	private void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(SEND_CONFIGURATION_PATH, this);
		server.start();
		log.info("Home server stand-in listens on http://localhost:" + server.getAddress().getPort()
				+ SEND_CONFIGURATION_PATH + ", files kept in " + file.getAbsolutePath());
	}

	private void stop() {
		server.stop(0);
		log.info("Home server stand-in stopped");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Allow", "POST");
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			byte[] body = readAll(exchange.getRequestBody());
			int code = receive(body);
			log.info("Home server stand-in: configuration of " + body.length + " bytes received, answer " + code);
			byte[] answer = String.valueOf(code).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		} finally {
			exchange.close();
		}
	}

	/** Keeps the file; returns the code of the answer. */
	private int receive(byte[] body) {
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(body);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.error("Home server stand-in: can't keep the configuration in " + file, e);
			return SEND_CONFIG_ERROR;
		}
		return NO_ERROR;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int read;
		while ((read = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}
}
