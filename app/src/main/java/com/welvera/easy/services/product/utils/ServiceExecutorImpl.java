/*
 * Runs product workers one at a time on a lazily created single-thread executor. It refuses a
 * worker whose exclusive operation key is already registered. start checks the KNX bus state,
 * submits the worker and records it under its key. The entry stays until remove or stop clears it,
 * so contains is true whether the worker is queued, running or done. All public methods
 * synchronize on this object, so start, remove, contains and stop never interleave.
 */
package com.welvera.easy.services.product.utils;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.services.product.ProductWorker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ServiceExecutor.class)
public class ServiceExecutorImpl implements ServiceExecutor {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Length of each wait round in stop; rounds repeat until the executor terminates.
	 */
	private static final int STOPPING_TIMEOUT_S = 2;

	@Reference
	private KnxMediaService knxMediaService;
	
	private ExecutorService executorService;

	private Map<String, ProductWorker> mapOfProcess = new ConcurrentHashMap<String, ProductWorker>();

	@Deactivate
	protected void deactivate() {
		stop();
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ServiceExecutor#stop()
	 */
	@Override
	public synchronized void stop() {
		// Workers are signalled before shutdownNow interrupts the thread, and both steps are
		// repeated in every round where the executor is still running. If the waiting thread is
		// interrupted, the error is logged and the executor is dropped anyway; the next start then
		// creates a new one.
		stopAllWorkers();
		if (executorService != null) {
			executorService.shutdownNow();
			try {
				while (!executorService.awaitTermination(STOPPING_TIMEOUT_S, TimeUnit.SECONDS)) {
					logger.info("executor can not stop after {} seconds. Trying again ...", STOPPING_TIMEOUT_S);
					stopAllWorkers();
					executorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				logger.error("Error during termination of executorService", e);
			}
			executorService = null;
		}
		mapOfProcess.clear();
	}

	private void stopAllWorkers() {
		for (ProductWorker runnable : mapOfProcess.values()) {
			runnable.stop();
		}
	}

	private void execute(Runnable runnable) {
		// A stopped or missing executor is replaced, which lets start work again after stop.
		if (executorService == null || executorService.isShutdown() || executorService.isTerminated()) {
			executorService = Executors.newSingleThreadExecutor();
		}
		executorService.execute(runnable);

	}
	
	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ServiceExecutor#start(com.welvera.easy.services.product.ProductWorker)
	 */
	@Override
	public synchronized boolean start(ProductWorker runnable) {
	    if(!knxMediaService.checkKnxBusState()){
	        logger.error("process aborting because we could not connect to the knx bus.");
	        return false;
	    }
	    
		// The worker is submitted before its key is recorded. A null worker or a duplicate key
		// returns false without submitting anything.
		if (runnable != null && !contains(runnable)) {
			execute(runnable);
			mapOfProcess.put(runnable.getExclusiveOperationKey(), runnable);
			return true;
		} else {
			logger.debug("process is already in queue or running...");
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ServiceExecutor#remove(com.welvera.easy.services.product.ProductWorker)
	 */
	@Override
	public synchronized void remove(ProductWorker runnable) {
		if (runnable != null) {
			mapOfProcess.remove(runnable.getExclusiveOperationKey());
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.easy.services.product.utils.ServiceExecutor#contains(com.welvera.easy.services.product.ProductWorker)
	 */
	@Override
	public synchronized boolean contains(ProductWorker runnable) {
		return runnable != null && mapOfProcess.containsKey(runnable.getExclusiveOperationKey());
	}
	
	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    protected void unbindKnxMediaService(KnxMediaService service) {
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }
}
