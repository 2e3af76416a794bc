/*
 * Loads a catalog XML resource from the bundle, unmarshals it with JAXB into products, channels,
 * parameters and user functions, and announces completion through OSGi EventAdmin. run() calls
 * importConfiguration(), which opens the resource stream and passes it to importCatalog(), then
 * posts the catalog-loaded topic. The four collections start empty and are replaced together on a
 * successful parse, so the load getters return empty collections until then.
 */
package com.welvera.easy.services.catalog.impl;

import com.welvera.easy.services.catalog.Catalog;
import com.welvera.easy.services.catalog.CatalogEnum;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ObjectFactory;
import com.welvera.easy.services.catalog.ParameterCatalog;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.catalog.UserFunction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatalogConfiguration implements Runnable {
	Logger logger = LoggerFactory.getLogger(getClass());
	private Collection<ProductCatalog> products = new ArrayList<ProductCatalog>();
	private Collection<ChannelCatalog> channels = new ArrayList<ChannelCatalog>();
	private Collection<ParameterCatalog> parameters = new ArrayList<ParameterCatalog>();
	private Collection<UserFunction> userFunctions = new ArrayList<UserFunction>();
	private final BundleContext bc;
	private EventAdmin eventAdmin;

	private static final String CATALOG_FILE = "catalog_Extract.xml";

	public CatalogConfiguration(BundleContext bc, EventAdmin eventAdmin) {
		this.bc = bc;
		this.eventAdmin = eventAdmin;
	}

	public void importConfiguration() throws IOException {
		// The resource is looked up in this bundle only; a null result is reported as an
		// IOException so run() logs it and posts no event.
		URL resource = bc.getBundle().getResource(CATALOG_FILE);
		if (resource == null) {
			throw new IOException("catalog.xml is not found");
		}
		InputStream inputStream = resource.openStream();
		try {
			this.importCatalog(inputStream);
		} finally {
			inputStream.close();
		}

	}

	/**
	 * Each load getter returns the field itself, so callers see whatever collection the last
	 * import assigned.
	 */
	public Collection<ChannelCatalog> loadChannelCatalog() {
		return channels;
	}

	public Collection<ProductCatalog> loadProductCatalog() {
		return products;
	}

	public Collection<ParameterCatalog> loadParameters() {
		return parameters;
	}

	public Collection<UserFunction> loadUserFunctions() {
		return userFunctions;
	}

	private void importCatalog(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}

		try {
			JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			JAXBElement<?> root = (JAXBElement<?>) unmarshaller.unmarshal(inputStream);
			// Only a root whose declared type is Catalog is applied; any other root leaves the
			// previous collections unchanged.
			if (root.getDeclaredType().equals(Catalog.class)) {
				Catalog catalog = (Catalog) root.getValue();
				products = catalog.getProducts().getProduct();
				channels = catalog.getChannels().getChannel();
				parameters = catalog.getParameters().getParameter();
				userFunctions = catalog.getUserfunctions().getUserfunction();
			}

		} catch (JAXBException e) {
			// The exception is logged, not rethrown, so importConfiguration returns normally.
			logger.error("Error while unmarshalling the xml catalog file", e);
		}

	}

	@Override
	public void run() {
		try {
			importConfiguration();
			// Because unmarshalling errors are logged, not rethrown, this event is still posted
			// after a failed parse; only an IOException skips it.
			eventAdmin.postEvent(new Event(CatalogEnum.TOPIC_CATALOG_LOADED.getValue(), ((Map<String,String>)null)));
		} catch (IOException e) {
			logger.error("Error while loading the catalog", e);
		}
	}

}
