/*
 * Activator of the stubs bundle, the stand-ins for the platform's services: registers them in the
 * framework.
 */
package com.zalnoren.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdminImpl;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBManagerImpl;
import com.zalnoren.mbs.services.network.NetworkManager;
import com.zalnoren.util.process.MonitoredRuntimeService;
import com.zalnoren.util.process.MonitoredRuntimeServiceImpl;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

/**
 * Registers the timer, the thread pool, the config tree, the key/value store, the process service
 * and the network manager, tells the platform state listeners, and starts the KNX stack's
 * stand-in ({@link KnxStubs}). The config tree and the stores keep their files under the runtime's
 * data folder: the framework property {@code knxbox.data.dir}, default {@code data}.
 */
public class StubsActivator implements BundleActivator {

	/** Framework property naming the runtime's data folder. */
	public static final String DATA_DIR_PROPERTY = "knxbox.data.dir";

	private final List registrations = new ArrayList();

	private Log log;

	private TimerImpl timer;

	private ThreadPoolManagerImpl threadPool;

	private ConfigTreeAdminImpl configTree;

	private MonitoredRuntimeServiceImpl runtimeService;

	private NetworkManagerImpl networkManager;

	private PlatformStateNotifier platformState;

	private boolean knxStarted;

	public void start(BundleContext bc) throws Exception {
		log = new Log(bc);
		String dataDirName = bc.getProperty(DATA_DIR_PROPERTY);
		File dataDir = new File(dataDirName != null ? dataDirName : "data");
		log.info("Platform stand-ins start, data folder " + dataDir.getAbsolutePath());

		try {
			timer = new TimerImpl(log);
			register(bc, Timer.class.getName(), timer);

			threadPool = new ThreadPoolManagerImpl(log);
			register(bc, ThreadPoolManager.class.getName(), threadPool);

			configTree = new ConfigTreeAdminImpl(new File(dataDir, "configtree"), log);
			configTree.start();
			register(bc, ConfigTreeAdmin.class.getName(), configTree);

			register(bc, DBManager.class.getName(), new DBManagerImpl(new File(dataDir, "db")));

			runtimeService = new MonitoredRuntimeServiceImpl(log);
			register(bc, MonitoredRuntimeService.class.getName(), runtimeService);

			networkManager = new NetworkManagerImpl(bc, log);
			networkManager.start();
			register(bc, NetworkManager.class.getName(), networkManager);

			KnxStubs.start(bc);
			knxStarted = true;

			com.zalnoren.stubs.homeserver.HomeServerStub.startIfConfigured(bc, log);
			platformState = new PlatformStateNotifier(bc, log);
			platformState.start();
		} catch (Exception e) {
			stop(bc);
			throw e;
		}
	}

	private void register(BundleContext bc, String name, Object service) {
		registrations.add(bc.registerService(name, service, null));
	}

	public void stop(BundleContext bc) throws Exception {
		// The listeners are told the platform stops while every service still runs.
		if (platformState != null) {
			platformState.stop();
			platformState = null;
		}
		if (knxStarted) {
			knxStarted = false;
			KnxStubs.stop();
		}
		for (int i = registrations.size() - 1; i >= 0; i--) {
			try {
				((ServiceRegistration) registrations.get(i)).unregister();
			} catch (IllegalStateException e) {
				// already gone
			}
		}
		registrations.clear();
		if (networkManager != null) {
			networkManager.stop();
			networkManager = null;
		}
		if (runtimeService != null) {
			runtimeService.stop();
			runtimeService = null;
		}
		if (configTree != null) {
			configTree.stop();
			configTree = null;
		}
		if (threadPool != null) {
			threadPool.stop();
			threadPool = null;
		}
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (log != null) {
			log.info("Platform stand-ins stopped");
			log.close();
			log = null;
		}
	}
}
