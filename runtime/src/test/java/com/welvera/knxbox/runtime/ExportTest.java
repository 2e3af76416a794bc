package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The export of the current installation to the home automation server, /v1/easy/export/domovea,
 * on the TP and RF products of the simulated bus (the RF ones found behind the coupler the
 * installation took): manual download, USB stick, automatic send to the stand-in server of stubs/
 * (framework property knxbox.homeserver.port).
 */
public class ExportTest {

	private static final String EXPORT = "/services/v1/easy/export/domovea";

	@Test
	public void manualExportMapsTheCatalogProductsAndIsKeptUntilCleared() throws Exception {
		KnxBoxRuntime runtime = discovered();
		KnxBoxRuntime.Answer file = runtime.call("POST", EXPORT + "/startmanual?language=en", null);
		assertEquals(file.toString(), 200, file.status);

		// the house configuration of the current installation: the two switch channels and the RF
		// switch actuator are lights, the shutter a shutter, each driven by the group address of its
		// channel (the RF one by the TP address the coupler translates to it); the push buttons are
		// no devices of the server
		Document xml = parse(file.body);
		Element root = xml.getDocumentElement();
		assertEquals("HouseConfiguration", root.getTagName());
		assertEquals("1.0.0.0", root.getAttribute("Version"));
		assertEquals(currentInstallationId(runtime), root.getAttribute("ContractID"));
		List<String> devices = devices(xml);
		assertEquals(devices.toString(), 4, devices.size());
		assertEquals(devices.toString(), 3, count(devices, "Light OnOff"));
		assertEquals(devices.toString(), 1, count(devices, "Shutter UpDown"));
		// the switch mode parameter of the lights, by the name the mapping gives its value
		NodeList properties = xml.getElementsByTagName("MetaDataProperty");
		assertEquals(3, properties.getLength());
		String property = ((Element) properties.item(0)).getAttribute("Name") + "=" + ((Element) properties.item(0)).getAttribute("Value");
		assertTrue(property, property.matches("SwitchMode=(Normal|Timer)"));
		// every device sits in a group of the topology
		assertEquals(4, xml.getElementsByTagName("DeviceID").getLength());
		assertEquals(1, xml.getElementsByTagName("Group").getLength());

		String report = runtime.call("GET", EXPORT + "/report", null).body;
		assertTrue(report, report.matches("\\{\"state\":2,\"exportdate\":\"[^\"]+\",\"mode\":0,\"nbproducts\":4,\"nbgroups\":1,.*\"error\":0\\}"));
		String export = runtime.call("GET", EXPORT, null).body;
		assertTrue(export, export.contains("\"mode\":0,\"status\":2,"));
		// the last file is downloaded again
		assertEquals(file.body, runtime.call("GET", EXPORT + "/exportfile", null).body);

		// a channel changed since: the export is out of date
		String channels = runtime.call("GET", "/services/v1/easy/channels/", null).body;
		Matcher output = Pattern.compile("\\{\"id\":\"(-?\\d+)\"[^}]*?\"name\":\"([^\"]*)\"[^}]*\"isoutput\":true").matcher(channels);
		assertTrue(channels, output.find());
		String channel = "/services/v1/easy/channels/" + output.group(1);
		assertEquals(204, runtime.call("PUT", channel, "{\"name\":\"Export renamed\"}").status);
		assertEquals(204, runtime.call("PUT", channel, "{\"name\":\"" + output.group(2) + "\"}").status);
		long end = System.currentTimeMillis() + 5000;
		while (!export.contains("\"exportrequired\":true") && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			export = runtime.call("GET", EXPORT, null).body;
		}
		assertTrue(export, export.contains("\"exportrequired\":true"));

		assertEquals(204, runtime.call("DELETE", EXPORT, null).status);
		assertEquals(204, runtime.call("GET", EXPORT + "/report", null).status);
		assertEquals(204, runtime.call("GET", EXPORT + "/exportfile", null).status);
	}

	@Test
	public void automaticExportDeliversTheFileToTheHomeServer() throws Exception {
		KnxBoxRuntime runtime = discovered();
		String port = Framework.context(runtime).getProperty("knxbox.homeserver.port");
		assertNotNull("the runtime must start the home server stand-in (knxbox.homeserver.port)", port);
		File received = new File(runtime.getDataDir(), "homeserver/SendConfiguration.xml");
		received.delete();

		KnxBoxRuntime.Answer sent = runtime.call("POST", EXPORT + "/startautomatic",
				"{\"hostname\":\"localhost\",\"port\":" + port + ",\"language\":\"en\"}");
		assertEquals(sent.toString(), 204, sent.status);
		String report = runtime.call("GET", EXPORT + "/report", null).body;
		assertTrue(report, report.contains("\"state\":2,") && report.contains("\"mode\":1,") && report.contains("\"nbproducts\":4,"));
		// the server holds the very file that the box keeps
		assertTrue(received.getPath(), received.isFile());
		assertArrayEquals(runtime.call("GET", EXPORT + "/exportfile", null).body.getBytes(StandardCharsets.UTF_8),
				Files.readAllBytes(received.toPath()));

		// no host: refused before anything is exported, the last export stays
		assertEquals(500, runtime.call("POST", EXPORT + "/startautomatic", "{\"hostname\":\"\",\"port\":" + port + "}").status);
		assertEquals(report, runtime.call("GET", EXPORT + "/report", null).body);
	}

	@Test
	public void exportThatCantBeDeliveredIsReportedFailed() throws Exception {
		KnxBoxRuntime runtime = discovered();
		// the USB stick (a folder) is pulled out
		File stick = new File(runtime.getDataDir(), "usb");
		assertTrue(stick.renameTo(new File(runtime.getDataDir(), "usb-out")));
		try {
			assertEquals(500, runtime.call("POST", EXPORT + "/startusb?language=en", null).status);
		} finally {
			assertTrue(new File(runtime.getDataDir(), "usb-out").renameTo(stick));
		}
		String report = runtime.call("GET", EXPORT + "/report", null).body;
		assertTrue(report, report.contains("\"state\":3,") && report.contains("\"mode\":2,") && report.contains("\"error\":6"));
		assertEquals(204, runtime.call("GET", EXPORT + "/exportfile", null).status);

		// the stick is back: the file is written to it
		assertEquals(204, runtime.call("POST", EXPORT + "/startusb?language=en", null).status);
		assertTrue(stick.list().length == 1 && stick.list()[0].endsWith(".ezt"));

		// no server listens on the port: failed, and a next export runs
		int closed;
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals(500, runtime.call("POST", EXPORT + "/startautomatic", "{\"hostname\":\"localhost\",\"port\":" + closed + "}").status);
		report = runtime.call("GET", EXPORT + "/report", null).body;
		assertTrue(report, report.contains("\"state\":3,") && report.contains("\"mode\":1,"));
		assertEquals(200, runtime.call("POST", EXPORT + "/startmanual", null).status);
	}

	private static KnxBoxRuntime discovered() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.rfDiscovered(runtime);
		return runtime;
	}

	private static String currentInstallationId(KnxBoxRuntime runtime) throws Exception {
		String current = runtime.call("GET", "/services/v1/system/installations/current", null).body;
		Matcher id = Pattern.compile("\"id\":\"(-?\\d+)\"").matcher(current);
		assertTrue(current, id.find());
		return id.group(1);
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Each device as "basic type, names of its group addresses that have a value". */
	private static List<String> devices(Document xml) {
		List<String> devices = new ArrayList<String>();
		NodeList nodes = xml.getElementsByTagName("Device");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element device = (Element) nodes.item(i);
			StringBuilder text = new StringBuilder(device.getAttribute("BasicType"));
			NodeList addresses = device.getElementsByTagName("GroupAddress");
			for (int j = 0; j < addresses.getLength(); j++) {
				Element address = (Element) addresses.item(j);
				if (address.getAttribute("Value").matches("[0-9a-f]+")) {
					text.append(' ').append(address.getAttribute("Name"));
				}
			}
			devices.add(text.toString());
		}
		return devices;
	}

	private static int count(List<String> list, String value) {
		int n = 0;
		for (String s : list) {
			n += s.equals(value) ? 1 : 0;
		}
		return n;
	}
}
