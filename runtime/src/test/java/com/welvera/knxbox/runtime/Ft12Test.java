package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The FT1.2 serial driver (047_ft12) beside the simulator: idle without configuration; given a
 * configuration through ConfigAdmin with a serial port that this machine lacks, its data link
 * logs the error and the program goes on with the simulator as its KNX media.
 */
public class Ft12Test {

	private static final String FACTORY_PID = "mbs.knx.datalink.ft12.fpid";
	private static final String DATA_LINK = "com.zalnoren.mbs.services.knx.layerData.DataLink";
	private static final String PORT = "/dev/ttyKNXBOX-MISSING";

	@Test
	public void dataLinkOfAMissingPortLogsTheErrorAndTheSimulatorStaysTheMedia() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		runtime.await("/services/v1/knx/media", 200, 60000);
		BundleContext bc = Framework.context(runtime);
		String filter = "(service.factoryPid=" + FACTORY_PID + ")";
		assertNull(bc.getAllServiceReferences(DATA_LINK, filter));

		// ConfigAdmin's types are those of its bundle, not of this class path
		ServiceReference<?> adminReference = bc.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
		Object admin = bc.getService(adminReference);
		ClassLoader cm = admin.getClass().getClassLoader();
		Object configuration = cm.loadClass("org.osgi.service.cm.ConfigurationAdmin")
				.getMethod("createFactoryConfiguration", String.class, String.class).invoke(admin, FACTORY_PID, null);
		Class<?> configurationType = cm.loadClass("org.osgi.service.cm.Configuration");
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		properties.put("port", PORT);
		configurationType.getMethod("update", Dictionary.class).invoke(configuration, properties);
		try {
			File log = new File(runtime.getDataDir(), "log/com.zalnoren.mbs.ft12.log");
			long end = System.currentTimeMillis() + 20000;
			while (!(log.isFile() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("No such port: " + PORT))
					&& System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue("no error in " + log, log.isFile()
					&& new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("No such port: " + PORT));
			assertNotNull(bc.getAllServiceReferences(DATA_LINK, filter));
			assertEquals("[{\"id\":1,\"mediatype\":0,\"mediastate\":1}]", runtime.call("GET", "/services/v1/knx/media", null).body.trim());
		} finally {
			configurationType.getMethod("delete").invoke(configuration);
			bc.ungetService(adminReference);
		}
		long end = System.currentTimeMillis() + 10000;
		while (bc.getAllServiceReferences(DATA_LINK, filter) != null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertNull(bc.getAllServiceReferences(DATA_LINK, filter));
	}
}
