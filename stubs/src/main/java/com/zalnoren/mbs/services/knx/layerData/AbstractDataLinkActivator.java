/*
 * Stand-in for the platform's base activator of the KNX data link drivers
 * (com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator), written from its subclass in
 * this program (the FT1.2 driver's Activator).
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Bundle activator of a data link driver and managed service factory of its configurations: the
 * subclass names the factory pid and creates a data link from a configuration. Each configuration
 * gets its own data link, registered as a {@link DataLink} service (with the configuration's
 * properties) and connected; a changed configuration replaces it, a deleted one removes it
 * (disconnected).
 */
public abstract class AbstractDataLinkActivator implements BundleActivator, ManagedServiceFactory {

	/** The log of the driver's bundle, created by {@link #start(BundleContext)}. */
	protected Log log;

	/** The driver's bundle context. */
	protected BundleContext bc;

	private ServiceTracker eventAdminTracker;
	private ServiceRegistration factoryRegistration;
	private final Map<String, AbstractDataLink> dataLinks = new HashMap<String, AbstractDataLink>();
	private final Map<String, ServiceRegistration> registrations = new HashMap<String, ServiceRegistration>();

	/**
	 * @return the factory pid of the driver's configurations
	 */
	protected abstract String getFactoryPid();

	/**
	 * Creates the data link of one configuration.
	 * 
	 * @param props
	 *            the configuration
	 * @return the data link, not connected yet
	 * @throws ConfigurationException
	 *             if the configuration is not usable
	 */
	protected abstract AbstractDataLink createDataLink(Dictionary props) throws ConfigurationException;

	/**
	 * Creates the log and registers the managed service factory under {@link #getFactoryPid()}.
	 */
	public void start(BundleContext context) throws Exception {
		this.bc = context;
		this.log = new Log(context);

		eventAdminTracker = new ServiceTracker(context, EventAdmin.class.getName(), null);
		eventAdminTracker.open();

		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_PID, getFactoryPid());
		properties.put(Constants.SERVICE_DESCRIPTION, getName());
		factoryRegistration = context.registerService(ManagedServiceFactory.class.getName(), this, properties);
	}

	/**
	 * Unregisters the factory and removes every data link.
	 */
	public void stop(BundleContext context) throws Exception {
		if (factoryRegistration != null) {
			factoryRegistration.unregister();
			factoryRegistration = null;
		}
		String[] pids;
		synchronized (this) {
			pids = dataLinks.keySet().toArray(new String[0]);
		}
		for (String pid : pids) {
			deleted(pid);
		}
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}
		log.close();
	}

	/**
	 * Creates the data link of a new or changed configuration, registers it and connects it; the
	 * data link of the previous version of the configuration is removed first.
	 */
	public void updated(String pid, Dictionary properties) throws ConfigurationException {
		deleted(pid);

		AbstractDataLink dataLink;
		try {
			dataLink = createDataLink(properties);
		} catch (IllegalArgumentException e) {
			log.error("[" + getName() + "] invalid configuration " + pid, e);
			throw new ConfigurationException(null, e.getMessage(), e);
		}
		dataLink.setEventAdminTracker(eventAdminTracker);

		Hashtable<String, Object> serviceProperties = new Hashtable<String, Object>();
		for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (key instanceof String) {
				serviceProperties.put((String) key, properties.get(key));
			}
		}
		serviceProperties.put(Constants.SERVICE_PID, pid);

		ServiceRegistration registration = bc.registerService(DataLink.class.getName(), dataLink, serviceProperties);
		synchronized (this) {
			dataLinks.put(pid, dataLink);
			registrations.put(pid, registration);
		}
		log.debug("[" + getName() + "] data link registered for " + pid, null);
		connect(pid, dataLink);
	}

	/**
	 * Opens the link of a configuration on a thread of its own, as the interface may take a while
	 * to answer; a link that cannot be opened is logged and stays registered, disconnected.
	 */
	private void connect(final String pid, final AbstractDataLink dataLink) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					dataLink.connect();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					log.error("[" + getName() + "] cannot connect the data link of " + pid, e);
				}
			}
		}, getName() + " connect " + pid);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Unregisters the data link of the configuration and disconnects it.
	 */
	public void deleted(String pid) {
		AbstractDataLink dataLink;
		ServiceRegistration registration;
		synchronized (this) {
			dataLink = dataLinks.remove(pid);
			registration = registrations.remove(pid);
		}
		if (registration != null) {
			try {
				registration.unregister();
			} catch (IllegalStateException e) {
				// already unregistered with the bundle
			}
		}
		if (dataLink != null && dataLink.isConnected()) {
			try {
				dataLink.disconnect();
			} catch (Exception e) {
				log.error("[" + getName() + "] cannot disconnect the data link of " + pid, e);
			}
		}
	}
}
