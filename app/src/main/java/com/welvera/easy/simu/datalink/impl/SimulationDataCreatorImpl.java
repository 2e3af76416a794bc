/*
 * Rebuilds the simulation from an uploaded installation archive. createSimulationData blocks
 * overlapping runs, posts a loading START event and imports the archive in place of the current
 * products and channels. It then seeds the simulated product store and, unless factory defaults
 * are requested, downloads the installation to the simulated products and blocks until a
 * DOWNLOAD_FINISHED event arrives. The uploaded installation record is deleted afterwards whether
 * or not the download succeeds. Checked failures end the run with a log entry and do not reach the
 * caller.
 */
package com.welvera.easy.simu.datalink.impl;

import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.product.DownloadInstallationRunnable;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.simu.datalink.SimulationDataCreator;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.SimulatedProductDAO;
import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.InstallationDAO;
import com.welvera.knxng.services.installation.InstallationFileManager;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseExceptionCode;
import com.welvera.osgi.fw.utils.events.BlockingEventHandler;
import com.welvera.osgi.fw.utils.events.BlockingEventHandlerFactory;
import com.welvera.osgi.fw.utils.events.EventNotReceivedException;
import com.welvera.utils.services.RequestProcessingMode;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SimulationDataCreator.class)
public class SimulationDataCreatorImpl implements SimulationDataCreator {

	/**
	 * Per-product allowance for the download wait; the total passed to waitForBarrier is this
	 * value times the product count.
	 */
	private final static int TIMEOUT_PRODUCT_DOWNLOAD_S = 10;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Set in activate and used only to register the blocking handler for DOWNLOAD_FINISHED, so a
	 * run needs the component to be activated first.
	 */
	private BundleContext bc;

	/*
	 * service dependency
	 */
	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private FileUploader fileUploader;

	@Reference
	private DownloadInstallationRunnable downloadInstallationRunnable;

	@Reference
	private SimulatedProductDAO simulatedProductDAO;

	@Reference
	private InstallationFileManager installationSwitcher;

	@Reference
	private InstallationDAO installationDAO;

	@Reference
	private ProductMemoryService productMemoryService;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ConsumerManager consumerManager;

	@Reference
	private KnxCouplerService knxCouplerService;

	@Reference
	private EventAdmin ea;

	/**
	 * Guard against overlapping runs; volatile so getCreatingSimulationState sees the value
	 * written in another thread's finally block.
	 */
	private volatile boolean isCreatingSimulation = false;

	@Activate
	public void activate(BundleContext bc) {
		logger.debug("SimulationDataCreatorImpl : Activate");

		this.bc = bc;
	}

	/**
	 * A second call while one is running returns at once, silently. The check and the set share
	 * one synchronized block, so two threads cannot both pass. The flag is cleared in finally, so
	 * a failed run does not block later ones. The three checked exception types are logged and
	 * swallowed; unchecked exceptions still propagate after the flag is cleared.
	 */
	@Override
	public void createSimulationData(String uploadFileName, InputStream uploadedInputStream, boolean factoryDefault) {

		synchronized (this) {
			if (isCreatingSimulation) {
				return;
			}
			setCreatingSimulationState(true);
		}
		try {
			manageCreateSimulationData(uploadFileName, uploadedInputStream, factoryDefault);
		} catch (InstallationException | KnxCouplerException | RequestResponseException e) {
			logger.error("error while creating simulation data from installation", e);
		} finally {
			setCreatingSimulationState(false);
		}
	}

	private void manageCreateSimulationData(String uploadFileName, InputStream uploadedInputStream, boolean factoryDefault)
			throws InstallationException, KnxCouplerException, RequestResponseException {
		// The START event is posted before any work, so listeners see loading begin even if the
		// import then fails; this class posts no matching end event.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("message", "loading : true");
		ea.postEvent(new Event("com/welvera/knxng/services/simulation/loading/START", properties));

		// The import must finish first because createSimulationData reads the freshly loaded
		// products from persistence.
		Long installationId = loadInstallationProductsInMemory(uploadFileName, uploadedInputStream);
		createSimulationData(factoryDefault, installationId);
	}

	/**
	 * wait for an event signaling the end of the download
	 * 
	 * @param timeout
	 * @throws RequestResponseException
	 */
	private void waitForDownloadFinished(BlockingEventHandler eventHandler, int timeout) throws RequestResponseException {
		// Turns a missed barrier into a RequestResponseException with code RESPONSE_NOT_RECEIVED;
		// the finally blocks in createSimulationData still restore the pool size and delete the
		// installation.
		try {
			eventHandler.waitForBarrier(timeout);
		} catch (EventNotReceivedException e) {
			throw new RequestResponseException("Response of request was not received in time", e, RequestResponseExceptionCode.RESPONSE_NOT_RECEIVED);
		}
	}

	/**
	 * Public view of the guard, read without the lock.
	 */
	public boolean getCreatingSimulationState() {
		return isCreatingSimulation;
	}

	/**
	 * Writes the guard without locking; clearing it from outside during a run lets another run
	 * start.
	 */
	public void setCreatingSimulationState(boolean isInSimulation) {
		this.isCreatingSimulation = isInSimulation;
	}

	/**
	 * Seeds the simulated product store from persisted products, passing the coupler's serial
	 * number only when a coupler is available and null otherwise. With factoryDefault, or with no
	 * products, nothing is downloaded. Otherwise the consumer pool gets one consumer per product:
	 * 4 products give a pool of 4 and a wait budget of 40.
	 */
	private void createSimulationData(boolean factoryDefault, Long installationId) throws RequestResponseException, InstallationException {
		simulatedProductDAO.init(productMemoryService.getProductsFromPersistence(null),
				knxCouplerService.isCouplerAvailable() ? knxCouplerService.getConfiguration().getSerialNumber() : null);
		try {
			if (!factoryDefault) {
				Collection<SimulatedProduct> products = simulatedProductDAO.getAll();
				// if factoryDefault is used, no simulation data is downloaded to the products.
				if (!products.isEmpty()) {
					// Direct processing mode and resumed requesting are set here and not reverted
					// afterwards; only the pool size is restored.
					consumerManager.setRequestProcessingMode(RequestProcessingMode.DIRECT);
					consumerManager.resumeRequesting();
					int originalConsumerPoolSize = consumerManager.getConsumerPoolSize();
					consumerManager.setConsumerPoolSize(products.size());
					try {
						// Registered before the download starts, so a DOWNLOAD_FINISHED posted
						// while downloadInstallation runs is not missed.
						BlockingEventHandler eventHandler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
								new String[] { "com/welvera/knxng/services/downloadManagerEvent/DOWNLOAD_FINISHED" });
						downloadInstallationRunnable.downloadInstallation();
						waitForDownloadFinished(eventHandler, TIMEOUT_PRODUCT_DOWNLOAD_S * products.size());
					} finally {
						// Restores the pool size even when the download or the wait throws.
						consumerManager.setConsumerPoolSize(originalConsumerPoolSize);
					}
				}
			}
		} finally {
			// Runs on every path, including factoryDefault and download failures, so the uploaded
			// installation record is removed once the run ends.
			installationManagerAdmin.deleteInstallationById(installationId);
		}
	}

	/**
	 * Closes the current installation before uploading, then checks that the returned id is
	 * numeric before deleting anything. A non-numeric id therefore fails with
	 * InstallationException while the existing products and channels are still in place. After the
	 * import, products, channels and the coupler configuration are reloaded from persistence.
	 * Example: an id of "42" returns 42L, and "abc" throws.
	 */
	private Long loadInstallationProductsInMemory(String uploadFileName, InputStream uploadedInputStream)
			throws InstallationException, KnxCouplerException {
		installationDAO.closeCurrentInstallation();
		String installationId = fileUploader.upload(uploadedInputStream, uploadFileName);
		
		try {
			// Parsed only as a check; the value is parsed again for the lookup and for the return.
			Long.parseLong(installationId);

			// delete the current installation and all products and channels
			productMemoryService.clean();
			channelDAO.removeFromCacheAndPersistence();

			installationSwitcher.importInstallationArchiveFile(installationManagerAdmin.getInstallationById(Long.parseLong(installationId)));

			// the imported products and channels are loaded from persistence to get them in memory
			productMemoryService.loadFromPersistence();
			channelDAO.loadFromPersistence();
			knxCouplerService.loadFromPersistence();
		} catch (NumberFormatException e) {
			throw new InstallationException("id of installation can not be parsed to Long : " + installationId);
		}

		return Long.parseLong(installationId, 10);
	}

	/**
	 * Each bind sets its field. Each unbind clears the field only if it still holds the instance
	 * being unbound, so a late unbind of a replaced service does not null the new one. The
	 * remaining pairs follow the same pattern.
	 */
	protected void bindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(InstallationManagerAdmin installationManagerAdmin) {
		if (this.installationManagerAdmin == installationManagerAdmin) {
			this.installationManagerAdmin = null;
		}
	}

	protected void bindFileUploader(FileUploader fileUploader) {
		this.fileUploader = fileUploader;
	}

	protected void unbindFileUploader(FileUploader fileUploader) {
		if (this.fileUploader == fileUploader) {
			this.fileUploader = null;
		}
	}

	protected void bindDownloadInstallationRunnable(DownloadInstallationRunnable downloadInstallationRunnable) {
		this.downloadInstallationRunnable = downloadInstallationRunnable;
	}

	protected void unbindDownloadInstallationRunnable(DownloadInstallationRunnable downloadInstallationRunnable) {
		if (this.downloadInstallationRunnable == downloadInstallationRunnable) {
			this.downloadInstallationRunnable = null;
		}
	}

	protected void bindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		this.simulatedProductDAO = simulatedProductDAO;
	}

	protected void unbindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		if (this.simulatedProductDAO == simulatedProductDAO) {
			this.simulatedProductDAO = null;
		}
	}

	protected void bindInstallationSwitcher(InstallationFileManager installationSwitcher) {
		this.installationSwitcher = installationSwitcher;
	}

	protected void unbindInstallationSwitcher(InstallationFileManager installationSwitcher) {
		if (this.installationSwitcher == installationSwitcher) {
			this.installationSwitcher = null;
		}
	}

	protected void bindInstallationDAO(InstallationDAO installationDao) {
		this.installationDAO = installationDao;
	}

	protected void unbindInstallationDAO(InstallationDAO installationDao) {
		if (this.installationDAO == installationDao) {
			this.installationDAO = null;
		}
	}

	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	protected void unbindProductMemoryService(ProductMemoryService productMemoryService) {
		if (this.productMemoryService == productMemoryService) {
			this.productMemoryService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO channelDAO) {
		if (this.channelDAO == channelDAO) {
			this.channelDAO = null;
		}
	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager consumerManager) {
		if (this.consumerManager == consumerManager) {
			this.consumerManager = null;
		}
	}

	/**
	 * The coupler service supplies the serial number for the simulated product store and the
	 * coupler configuration that is reloaded after the import.
	 */
	protected void bindKnxCouplerService(KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(KnxCouplerService knxCouplerService) {
		if (this.knxCouplerService == knxCouplerService) {
			this.knxCouplerService = null;
		}
	}

	/**
	 * Without this service, manageCreateSimulationData cannot post its START event.
	 */
	protected void bindEa(EventAdmin ea) {
		this.ea = ea;
	}

	protected void unbindEa(EventAdmin ea) {
		if (this.ea == ea) {
			this.ea = null;
		}
	}

}
