package com.welvera.knxng.easyexport.domovea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * How the answer of the home automation server becomes the code that the automatic export reports.
 */
public class DomoveaServerHttpHelperTest {

	private HttpServer server;
	private byte[] received;

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void codeAnsweredByTheServerIsReturned() throws Exception {
		byte[] file = "<HouseConfiguration/>".getBytes("UTF-8");
		assertEquals(DomoveaErrorCode.NO_ERROR, new DomoveaServerHttpHelper().sendRequest(serve(200, " 0\n"), file));
		assertArrayEquals(file, received);
		assertEquals(DomoveaErrorCode.UNKNOWN_XML_VERSION, new DomoveaServerHttpHelper().sendRequest(serve(200, "3"), file));
		// a code the exporter doesn't know is an unknown error, as is an answer that is no code
		assertEquals(DomoveaErrorCode.UNKNOWN_ERROR, new DomoveaServerHttpHelper().sendRequest(serve(200, "42"), file));
		assertEquals(DomoveaErrorCode.UNKNOWN_ERROR, new DomoveaServerHttpHelper().sendRequest(serve(200, "ok"), file));
	}

	@Test
	public void serverThatFailsOrIsAbsentIsASendError() throws Exception {
		byte[] file = "<HouseConfiguration/>".getBytes("UTF-8");
		assertEquals(DomoveaErrorCode.SEND_CONFIG_ERROR, new DomoveaServerHttpHelper().sendRequest(serve(500, "0"), file));
		int closed;
		ServerSocket socket = new ServerSocket(0);
		closed = socket.getLocalPort();
		socket.close();
		assertEquals(DomoveaErrorCode.SEND_CONFIG_ERROR,
				new DomoveaServerHttpHelper().sendRequest(new URL("http://localhost:" + closed + "/API/TXA100/SendConfiguration"), file));
	}

	/** A server that keeps the posted body and answers the status and body given. */
	private URL serve(final int status, final String answer) throws IOException {
		stop();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/API/TXA100/SendConfiguration", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				received = readAll(exchange.getRequestBody());
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return new URL("http://localhost:" + server.getAddress().getPort() + "/API/TXA100/SendConfiguration");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
