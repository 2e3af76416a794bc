/*
 * Bundle activator that first checks for java.net.NetworkInterface, then sets up logging and the
 * Scripts helper, and then registers a GenericNetworkAdapterProvider as a NetworkAdapterProvider
 * service. Stop undoes this by unregistering the service and stopping the provider. Its static
 * logging methods are shared by the other classes of the package and print to standard output
 * whenever no Log is set, both before start and after stop.
 */
package com.zalnoren.mbs.impl.network.generic;

import com.zalnoren.mbs.services.network.spi.NetworkAdapterProvider;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GenericActivator implements BundleActivator {
	
	private final static String NET_INTERFACE_CLASS_NAME = "java.net.NetworkInterface";

	public static boolean debug;

	private ServiceRegistration genericProviderService;

	private GenericNetworkAdapterProvider genericProvider;

	private static Log log;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {

		// This check runs first, so a runtime without java.net.NetworkInterface fails start with
		// an IllegalStateException before any log, script setup or service exists.
		checkAPICapability();

		log = new Log(bc);
		debug = log.getDebug();
		// Scripts is initialised before the provider is created and registered, so no registered
		// provider exists ahead of it.
		Scripts.init(bc);
		genericProvider = new GenericNetworkAdapterProvider(bc);
		genericProviderService = bc.registerService(
				NetworkAdapterProvider.class.getName(), genericProvider, null);
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) throws Exception {
		if (genericProviderService != null) {
			genericProviderService.unregister();
			genericProviderService = null;
		}
		if (genericProvider != null) {
			genericProvider.stop();
			genericProvider = null;
		}
		// The field is cleared before the log is closed, so later calls to the static logging
		// methods print to standard output instead of reaching the closed log.
		Log l_log = log;
		log = null;
		l_log.close();
	}

	/**
	 * Fails if the java.net.NetworkInterface class is not available.
	 */
	private static void checkAPICapability() {
		try {
			Class.forName(NET_INTERFACE_CLASS_NAME);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(
					"java.net.NetworkInterface class is missing.");
		}
	}

	public static void debug(String message) {
		debug(message, null);
	}

	public static void debug(String message, Throwable ex) {
		// Reading the static field once into a local keeps the null check and the call on the same
		// object, even if stop clears the field in between.
		Log l_log = log;
		if (l_log != null) {
			l_log.debug(message, ex);
		} else {
			System.out.println(message);
			if (null != ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void info(String message) {
		Log l_log = log;
		if (l_log != null) {
			l_log.info(message);
		} else {
			System.out.println(message);
		}
	}

	public static void warning(String message) {
		warning(message, null);
	}

	public static void warning(String message, Throwable ex) {
		Log l_log = log;
		if (l_log != null) {
			l_log.warning(message, ex);
		} else {
			System.out.println(message);
			if (null != ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void error(String message) {
		error(message, null);
	}

	public static void error(String message, Throwable error) {
		Log l_log = log;
		if (l_log != null) {
			l_log.error(message, error);
		} else {
			System.out.println(message);
			if (null != error) {
				error.printStackTrace();
			}
		}
	}
}
