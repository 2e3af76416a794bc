/*
 * The test gives the configuration a persistence service whose getEntity call answers one stored
 * map under the key "DomoveaExport", then reads the configuration three times in a row. The first
 * read checks the status and the third the export mode, so each later read must still find the
 * stored export.
 */
package com.welvera.knxng.easyexport.domovea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welvera.knxng.services.easyexport.ExportStatus;
import com.welvera.osgi.fw.persistence.service.PersistenceService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The last export kept in the configuration (as after an installation is opened again) is read
 * from persistence once, and every later read still answers it.
 */
public class DomoveaExportConfigurationTest {

	@Test
	public void storedExportIsAnsweredOnEveryRead() {
		Map<String, Object> stored = new HashMap<String, Object>();
		// The status and mode are stored as their int values, so the configuration has to turn
		// them back into enum values when it reads them.
		stored.put("Status", ExportStatus.DONE.getIntValue());
		stored.put("ExportMode", ExportMode.FILE.getIntValue());
		final Map<String, Map<String, Object>> entity = Collections.singletonMap("DomoveaExport", stored);
		PersistenceService persistence = (PersistenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PersistenceService.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only getEntity is answered; any other call the configuration makes, such
						// as a write, gets null.
						return method.getName().equals("getEntity") ? entity : null;
					}
				});
		DomoveaExportConfiguration configuration = new DomoveaExportConfiguration(persistence);

		assertEquals(ExportStatus.DONE, configuration.getConfiguration().getStatus());
		// If the first read consumed or cleared the stored export, this read would return null.
		assertNotNull("the second read lost the stored export", configuration.getConfiguration());
		assertEquals(ExportMode.FILE, configuration.getConfiguration().getExportMode());
	}
}
