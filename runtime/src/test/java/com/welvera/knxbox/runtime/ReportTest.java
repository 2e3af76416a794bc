package com.welvera.knxbox.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * The PDF installation report: nothing in the program calls the ReportGenerator service, it is
 * offered to other bundles. This is how one writes the report of the current installation: get
 * the ReportDataBuilder and the ReportGenerator services, build the data, generate the report.
 */
public class ReportTest {

	private static final String REPORT_API = "com.welvera.osgi.fw.services.reportgenerator.";
	private static final String EVENT_HANDLER = "org.osgi.service.event.EventHandler";
	private static final String TOPIC = "com/welvera/osgi/fw/services/reportgenerator/event";

	@Test
	public void reportOfTheCurrentInstallationShowsItsProductsAndChannels() throws Exception {
		KnxBoxRuntime runtime = KnxBoxRuntime.get();
		SimulatedBus.discovered(runtime);
		BundleContext context = Framework.context(runtime);
		ServiceReference<?> builderRef = context.getAllServiceReferences(REPORT_API + "ReportDataBuilder", null)[0];
		ServiceReference<?> generatorRef = context.getAllServiceReferences(REPORT_API + "ReportGenerator", "(objectClass=*)")[0];
		Object builder = context.getService(builderRef);
		Object generator = context.getService(generatorRef);
		assertEquals("PDF", Framework.invoke(generator, "getFormat"));

		// the generation's events go to the program's event handler of that topic
		assertTrue(handlerClasses(context).toString(), handlerClasses(context).contains(
				"com.welvera.easy.services.reportgenerator.event.ReportGeneratorEventHandlerImpl"));
		final List<String> events = new CopyOnWriteArrayList<String>();
		ServiceRegistration<?> listener = listen(context, generatorRef.getBundle().loadClass(EVENT_HANDLER), events);
		byte[] pdf;
		try {
			Object data = Framework.invoke(builder, "getData", Collections.singletonMap("language", "en"));
			pdf = (byte[]) Framework.invoke(generator, "generateReport", data);
			long end = System.currentTimeMillis() + 10000;
			while (!events.contains("stopped process") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		} finally {
			listener.unregister();
			context.ungetService(builderRef);
			context.ungetService(generatorRef);
		}
		assertTrue(events.toString(), events.contains("started process") && events.contains("stopped process"));
		assertTrue(events.toString(), events.contains("started step") && events.contains("progress"));

		// a PDF with the cover, the products and the channels of the installation
		assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		reader.close();
		assertTrue(String.valueOf(reader.getNumberOfPages()), reader.getNumberOfPages() >= 3);
		for (String product : new String[] { "SA2-TP", "SH1-TP", "PB4-TP" }) {
			assertTrue(product + " in " + text, text.indexOf(product) >= 0);
		}
		// the pages of the 6 inputs (push button, energy manager) and the 4 actuator outputs, with their parameters
		for (String shown : new String[] { "Products list", "6 Inputs", "Inputs list", "4 Outputs", "Outputs list", "Switch mode :" }) {
			assertTrue(shown + " in " + text, text.indexOf(shown) >= 0);
		}
		// the push buttons have no function and show no use; the actuators show theirs
		String inputs = text.substring(text.indexOf("6 Inputs"), text.indexOf("Inputs list"));
		String outputs = text.substring(text.indexOf("4 Outputs"), text.indexOf("Outputs list"));
		assertFalse(inputs, inputs.contains("Shutters") || inputs.contains("catalog.categories"));
		assertTrue(outputs, outputs.contains("Lighting") && outputs.contains("Shutters"));
		// the input details list every input, also the push buttons' channels that have no address
		String inputDetails = text.substring(text.lastIndexOf("6 Inputs"), text.indexOf("Inputs details"));
		assertEquals(inputDetails, 4, inputDetails.split("PB4-TP - 1", -1).length - 1);
	}

	/** The classes of the event handlers that the bundles registered for the report's topic. */
	private static List<String> handlerClasses(BundleContext context) throws Exception {
		List<String> classes = new CopyOnWriteArrayList<String>();
		for (ServiceReference<?> ref : context.getAllServiceReferences(EVENT_HANDLER, null)) {
			Object topics = ref.getProperty("event.topics");
			if (topics instanceof String[] && java.util.Arrays.asList((String[]) topics).contains(TOPIC)) {
				Object handler = context.getService(ref);
				classes.add(handler.getClass().getName());
				context.ungetService(ref);
			}
		}
		return classes;
	}

	/** Registers an event handler of the runtime's event API that notes the report events it gets. */
	private static ServiceRegistration<?> listen(BundleContext context, Class<?> handlerType, final List<String> events) {
		Object handler = Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[] { handlerType },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getName().equals("handleEvent")) {
							Method property = args[0].getClass().getMethod("getProperty", String.class);
							Object state = property.invoke(args[0], "state");
							Object process = property.invoke(args[0], "process");
							events.add(process == null ? "progress" : state + (Boolean.TRUE.equals(process) ? " process" : " step"));
							return null;
						}
						return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "listener";
					}
				});
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("event.topics", new String[] { TOPIC });
		return context.registerService(handlerType.getName(), handler, properties);
	}
}
