/*
 * Drives the FT1.2 serial data link through ConfigAdmin inside the shared embedded runtime, and
 * checks the effect over HTTP and in the OSGi service registry. ConfigAdmin and EventAdmin are
 * reached through the framework's bundle context. Their types come from the runtime's bundles, so
 * every call to them goes by reflection: cm, Framework.invoke and a dynamic proxy. The second test
 * puts a python3 pseudo-terminal, SerialInterface, behind the port. Its reader thread acknowledges
 * each frame and queues its code for next to drain, while send writes frames towards the driver.
 * Each test deletes the configurations it made and then waits for the media to answer as before.
 */
package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The FT1.2 serial driver (ft12/): idle without configuration; given a configuration through
 * ConfigAdmin with a serial port that this machine lacks, its data link logs the error and the
 * program goes on with the simulator as its KNX media. On a pseudo-terminal that answers as an
 * interface, with the program's bus services joined to the driver's data link, it is the
 * program's bus.
 */
public class Ft12Test {

	/**
	 * Factory PID of the FT1.2 data link; the data link services it creates carry it as
	 * service.factoryPid, which TARGET and the filters match.
	 */
	private static final String FACTORY_PID = "mbs.knx.datalink.ft12.fpid";
	/**
	 * Looked up only as a name through getAllServiceReferences, so the test needs none of its
	 * classes.
	 */
	private static final String DATA_LINK = "com.zalnoren.mbs.services.knx.layerData.DataLink";
	/**
	 * A device path the first test expects to be absent, so the driver must fail to open it and
	 * log "No such port: " followed by it.
	 */
	private static final String PORT = "/dev/ttyKNXBOX-MISSING";
	/**
	 * LDAP filter given as dataLink.target to the media and request services, so their data link
	 * reference binds only to a data link of this factory.
	 */
	private static final String TARGET = "(service.factoryPid=" + FACTORY_PID + ")";
	private static final String MEDIA = "/services/v1/knx/media";
	/** EMI2 L_Data.ind 1.1.5 -> 1/2/1, A_GroupValue_Write 1 */
	private static final byte[] INDICATION = { 0x29, (byte) 0xBC, 0x11, 0x05, 0x0A, 0x01, (byte) 0xE1, 0x00, (byte) 0x81 };

	@Test
	public void dataLinkOfAMissingPortLogsTheErrorAndTheSimulatorStaysTheMedia() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		// Waiting for the media resource to answer 200 means the runtime's bundles are up before
		// the registry is inspected.
		runtime.await("/services/v1/knx/media", 200, 60000);
		BundleContext bc = Framework.context(runtime);
		String filter = "(service.factoryPid=" + FACTORY_PID + ")";
		// With no configuration of the factory there is no FT1.2 data link service yet.
		assertNull(bc.getAllServiceReferences(DATA_LINK, filter));

		// ConfigAdmin's types are those of its bundle, not of this class path
		ServiceReference<?> adminReference = bc.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
		Object admin = bc.getService(adminReference);
		// Loader of the ConfigAdmin implementation; the API classes loaded through it are the ones
		// the admin object implements, so their Method objects can be invoked on it.
		ClassLoader cm = admin.getClass().getClassLoader();
		Object configuration = cm.loadClass("org.osgi.service.cm.ConfigurationAdmin")
				.getMethod("createFactoryConfiguration", String.class, String.class).invoke(admin, FACTORY_PID, null);
		Class<?> configurationType = cm.loadClass("org.osgi.service.cm.Configuration");
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("port", PORT);
		configurationType.getMethod("update", Dictionary.class).invoke(configuration, properties);
		try {
			// The log is read whole on every pass because it may not exist yet or may still be
			// growing.
			File log = new File(runtime.getDataDir(), "log/com.zalnoren.mbs.ft12.log");
			long end = System.currentTimeMillis() + 20000;
			// Polls every 200 ms for up to 20 s; the assertion below repeats the check so that a
			// timeout fails with the log's path.
			while (!(log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("No such port: " + PORT))
					&& System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue("no error in " + log, log.isFile()
					&& new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("No such port: " + PORT));
			// The data link service is registered even though its port could not be opened.
			assertNotNull(bc.getAllServiceReferences(DATA_LINK, filter));
			// The media answer is unchanged by a data link whose port failed.
			assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", runtime.call("GET", "/services/v1/knx/media", null).body.trim());
		} finally {
			// Deleting in finally removes the configuration even after a failed assertion, and the
			// admin reference is released.
			configurationType.getMethod("delete").invoke(configuration);
			bc.ungetService(adminReference);
		}
		// The service disappears some time after the delete, so its absence is awaited for up to
		// 10 s before it is asserted.
		long end = System.currentTimeMillis() + 10000;
		while (bc.getAllServiceReferences(DATA_LINK, filter) != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(bc.getAllServiceReferences(DATA_LINK, filter));
	}

	@Test
	public void interfaceOnASerialPortIsTheProgramsBus() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		runtime.await(MEDIA, 200, 60000);
		BundleContext bc = Framework.context(runtime);
		SimulatedBus.openInstallation(runtime);
		// The handler is registered through EventAdmin's own bundle, whose class loader defines
		// the EventHandler interface the proxy has to implement.
		ServiceReference<?> eventAdmin = bc.getAllServiceReferences("org.osgi.service.event.EventAdmin", null)[0];
		Bundle events = eventAdmin.getBundle();
		final BlockingQueue<String> sources = new LinkedBlockingQueue<String>();
		Dictionary<String, Object> topics = new Hashtable<String, Object>();
		topics.put("event.topics", "com/zalnoren/mbs/services/knx/layerData/FrameEvent");
		Object handler = Proxy.newProxyInstance(events.loadClass("org.osgi.service.event.EventHandler").getClassLoader(),
				new Class<?>[] { events.loadClass("org.osgi.service.event.EventHandler") }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("handleEvent")) {
							// Each frame event becomes "<driver_pid> <source>", read through
							// getProperty by name because Event is a class of EventAdmin's bundle.
							sources.add(Framework.invoke(args[0], "getProperty", "driver_pid") + " " + Framework.invoke(args[0], "getProperty", "source"));
						}
						// Object's own methods, such as hashCode or equals, are answered by the
						// InvocationHandler itself, since returning null for them would fail where
						// a primitive is expected.
						return method.getDeclaringClass() == Object.class ? method.invoke(this, args) : null;
					}
				});
		org.osgi.framework.ServiceRegistration<?> frames = events.getBundleContext()
				.registerService("org.osgi.service.event.EventHandler", handler, topics);
		SerialInterface device = new SerialInterface();
		Object media = null, requests = null, link = null;
		try {
			// Plain configurations of the two bus services, each with dataLink.target set to
			// TARGET.
			media = configure(bc, "com.welvera.easy.knx.communication.KnxMediaService.pid", false, "dataLink.target", TARGET);
			requests = configure(bc, "com.welvera.easy.knx.communicator.impl.SynchRequestResponseServiceImpl", false, "dataLink.target", TARGET);
			// Configured after the bus services; the port is the slave device path of the
			// pseudo-terminal.
			link = configure(bc, FACTORY_PID, true, "port", device.port);
			// On opening the port, the driver must send a fixed frame with control field 0x40
			// within 20 s.
			assertEquals(0x40, device.next(0x40, 20));
			assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", awaitBody(runtime, MEDIA, "\"mediastate\":1"));

			// An indication arriving as if from the bus, wrapped by send in an FT1.2 data frame
			// towards the driver.
			device.send(INDICATION);
			String frame = sources.poll(10, TimeUnit.SECONDS);
			// Events from other data links are skipped. The pattern needs the factory pid as
			// prefix and a source printed as 4357, which is what 0x1105 becomes when concatenated.
			// A poll that returns null after 10 s ends the loop and fails the next assertion.
			while (frame != null && !frame.matches(FACTORY_PID + "\\S* " + 0x1105)) {
				frame = sources.poll(10, TimeUnit.SECONDS);
			}
			assertNotNull("no frame event from the interface", frame);

			// the services that use the bus come back on the interface's data link
			runtime.await("/services/v1/easy/discovery", 200, 60000);
			// Frames noted so far are dropped, so next sees only what discovery sends.
			device.received.clear();
			assertEquals(204, runtime.call("POST", "/services/v1/easy/discovery/startfactoryproducts", null).status);
			// Starting discovery must write a data frame with message code 0x11 to the port within
			// 30 s.
			assertEquals(0x11, device.next(0x11, 30));
			runtime.call("POST", "/services/v1/easy/discovery/cancel", null);

			// removed, the data link closes the port and the bus services wait; a new configuration opens it again
			cm(link, "Configuration", "delete");
			// Nulled at once so that finally does not delete this configuration a second time.
			link = null;
			long end = System.currentTimeMillis() + 20000;
			while (bc.getAllServiceReferences(DATA_LINK, "(service.factoryPid=" + FACTORY_PID + ")") != null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertNull(bc.getAllServiceReferences(DATA_LINK, "(service.factoryPid=" + FACTORY_PID + ")"));
			// With no data link matching TARGET, the media resource answers 404.
			assertEquals(404, runtime.await(MEDIA, 404, 20000).status);
			// A fresh factory configuration on the same device must bring back the 0x40 frame and
			// the media state, as on the first opening.
			link = configure(bc, FACTORY_PID, true, "port", device.port);
			assertEquals(0x40, device.next(0x40, 20));
			assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", awaitBody(runtime, MEDIA, "\"mediastate\":1"));
		} finally {
			// Deleted in reverse order of creation; a null entry was never made or is already
			// deleted.
			for (Object configuration : new Object[] { link, requests, media }) {
				if (configuration != null) {
					cm(configuration, "Configuration", "delete");
				}
			}
			frames.unregister();
			// Killing the python process ends its streams, which also stops the reader thread.
			device.close();
		}
		// Once all three configurations are gone, the media answer must come back to its first
		// form.
		assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", awaitBody(runtime, MEDIA, "\"mediastate\":1"));
	}

	/** Creates (or, not a factory, gets) the configuration of the pid and gives it the property. */
	private static Object configure(BundleContext bc, String pid, boolean factory, String key, String value) throws Exception {
		Object admin = bc.getService(bc.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0]);
		// For a factory, createFactoryConfiguration makes a new configuration on each call;
		// otherwise getConfiguration(pid, null) returns the one of that pid.
		Object configuration = cm(admin, "ConfigurationAdmin", factory ? "createFactoryConfiguration" : "getConfiguration", pid, null);
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put(key, value);
		// update with a Dictionary replaces the whole property set with this single key.
		cm(configuration, "Configuration", "update", properties);
		return configuration;
	}

	/** Calls a method of ConfigAdmin's API, whose types are those of its bundle. */
	private static Object cm(Object target, String type, String name, Object... args) throws Exception {
		// Methods are looked up on the API interface loaded through the target's class loader and
		// are picked by name and argument count only, so update(Dictionary) is told apart from
		// update(). The first match is called.
		for (Method method : target.getClass().getClassLoader().loadClass("org.osgi.service.cm." + type).getMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** GETs the path until its body holds the text; returns the last body. */
	private static String awaitBody(KnxBoxRuntime runtime, String path, String text) throws Exception {
		// Starts from an empty body and sleeps before each GET; after 30 s it returns the last
		// body anyway, so the caller's assertEquals shows what was answered.
		long end = System.currentTimeMillis() + 30000;
		String body = "";
		while (!body.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			body = runtime.call("GET", path, null).body.trim();
		}
		return body;
	}

	/**
	 * A pseudo-terminal that answers as an FT1.2 interface: it acknowledges each frame, notes the
	 * control field of a fixed frame or the message code of a data frame, and sends data frames
	 * with the frame count bit that a RESET restarts.
	 */
	private static final class SerialInterface implements Runnable {

		/**
		 * A python3 script that opens a pseudo-terminal, sets its slave to raw mode and prints the
		 * slave's name. A daemon thread copies what the master reads to stdout, and the main loop
		 * copies stdin to the master until stdin ends.
		 */
		private static final String PTY = "import os,pty,sys,threading,tty\n"
				+ "m,s=pty.openpty();tty.setraw(s);print(os.ttyname(s),flush=True)\n"
				+ "def up():\n while True: os.write(1,os.read(m,256))\n"
				+ "threading.Thread(target=up,daemon=True).start()\n"
				+ "while True:\n d=os.read(0,256)\n if not d: break\n os.write(m,d)\n";

		private final Process process;
		private final InputStream in;
		private final OutputStream out;
		/**
		 * The slave's device path, from the first line the script prints.
		 */
		final String port;
		/**
		 * Codes of the frames read: the control field of a fixed frame, or the first message byte
		 * of a data frame.
		 */
		final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
		/**
		 * State of the frame count bit for the next data frame, guarded by this object's monitor,
		 * which run and send share.
		 */
		private boolean fcb = true;

		SerialInterface() throws Exception {
			process = new ProcessBuilder("python3", "-c", PTY).start();
			in = process.getInputStream();
			out = process.getOutputStream();
			// Blocks until the script prints the device name, and only then starts the reader
			// thread on the same stream.
			port = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII)).readLine();
			Thread thread = new Thread(this, "FT1.2 interface");
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			try {
				// Bytes other than the start bytes 0x10 and 0x68 are skipped, so reading picks up
				// again at the next start byte.
				for (int b; (b = in.read()) >= 0;) {
					if (b == 0x10 || b == 0x68) {
						// A fixed frame has 3 more bytes. A data frame is counted from its length
						// byte L: L, 0x68, control, L-1 message bytes, checksum and end make L+4
						// bytes. For the 9-byte INDICATION, L is 10 and 14 bytes are read.
						byte[] frame = new byte[b == 0x10 ? 3 : in.read() + 4];
						for (int i = 0; i < frame.length; i++) {
							frame[i] = (byte) in.read();
						}
						// Each complete frame is acknowledged with the single byte 0xE5 before its
						// code is queued.
						write(new byte[] { (byte) 0xE5 });
						// A fixed frame with control 0x40 restarts the frame count bit, so the
						// next data frame is sent with 0xF3.
						if (b == 0x10 && frame[0] == 0x40) {
							synchronized (this) {
								fcb = true;
							}
						}
						// In a data frame, frame[3] is the byte after the control field; in a
						// fixed frame, frame[0] is the control field.
						received.add(b == 0x10 ? frame[0] & 0xFF : frame[3] & 0xFF);
					}
				}
			} catch (Exception e) {
				// the pseudo-terminal is closed
			}
		}

		/** Waits for the next frame of that code, dropping the others. */
		int next(int code, int seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + seconds * 1000L;
			Integer got = null;
			// Frames of other codes are polled and dropped until the code arrives or time runs
			// out; -1 means it never arrived.
			while ((got == null || got.intValue() != code) && System.currentTimeMillis() < end) {
				got = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			}
			return got == null ? -1 : got.intValue();
		}

		/** Sends the message in an FT1.2 data frame (SEND_UDAT, from the interface). */
		synchronized void send(byte[] message) throws Exception {
			// The frame is 0x68, L, L, 0x68, control, message, checksum, 0x16, where L is the
			// message length plus one for the control byte; that is 7 bytes around the message.
			byte[] frame = new byte[message.length + 7];
			frame[0] = frame[3] = 0x68;
			frame[1] = frame[2] = (byte) (message.length + 1);
			// 0xF3 and 0xD3 differ only in bit 0x20, the frame count bit, which toggles after each
			// data frame sent.
			frame[4] = (byte) (fcb ? 0xF3 : 0xD3);
			fcb = !fcb;
			System.arraycopy(message, 0, frame, 5, message.length);
			// The checksum is the sum of the control and message bytes, from index 4 up to its own
			// slot; byte arithmetic keeps it modulo 256.
			for (int i = 4; i < frame.length - 2; i++) {
				frame[frame.length - 2] += frame[i];
			}
			frame[frame.length - 1] = 0x16;
			write(frame);
		}

		/**
		 * Synchronized so that an acknowledgement from the reader thread never interleaves with a
		 * frame being sent.
		 */
		private synchronized void write(byte[] bytes) throws Exception {
			out.write(bytes);
			out.flush();
		}

		void close() {
			process.destroy();
		}
	}
}
