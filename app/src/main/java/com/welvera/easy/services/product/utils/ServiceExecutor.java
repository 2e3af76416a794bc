package com.welvera.easy.services.product.utils;

import com.welvera.easy.services.product.ProductWorker;

/**
 * Encapsulate the execution of a process
 */
public interface ServiceExecutor {

	/**
	 * Execute the runnable except if an equivalent runnable is already in the queue and waiting to be executed or running.
	 * 
	 * @param runnable
	 * @return true if the product worker could be scheduled
	 */
	boolean start(ProductWorker runnable);

	/**
	 * Releases the runnable's exclusive key so that an equivalent runnable can be started again.
	 */
	void remove(ProductWorker runnable);
	
	/**
	 * Stop the current process and remove all processes in the queue
	 */
	void stop();
	
	/**
	 * 
	 * @param runnable
	 * @return true if the process is already in the queue or running
	 */
	boolean contains(ProductWorker runnable);

}
