/*
 * Declares the contract for the component that consumes queued requests. Callers can pause and
 * resume it and read its RunningState. It consumes single requests, flushes collections and runs
 * workflow requests with or without a timeout. It also exposes the request processing mode and the
 * consumer pool size.
 */
package com.welvera.knxng.services.requestresponse;

import com.welvera.knxng.services.requestresponse.constants.RunningState;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.Collection;

public interface ConsumerManager {

	public abstract void pauseRequesting();

	public abstract void resumeRequesting();

	public abstract RunningState getRunningState();
	
	/**
	 * Checked failures surface as RequestResponseException, whereas the consumeWorkflow variants
	 * report through a boolean instead.
	 */
	public abstract void consume(Request request) throws RequestResponseException;

	/**
	 * @param requestProcessingMode the request processing mode to set
	 */
	public abstract void setRequestProcessingMode(
			RequestProcessingMode requestProcessingMode)
			throws RequestResponseException;

	/**
	 * @return the request processing mode
	 */
	public abstract RequestProcessingMode getRequestProcessingMode();

	/**
	 * The timeout is a boxed Integer, so callers can pass null; how null is treated is left to the
	 * implementation.
	 */
	public abstract boolean consumeWorkflow(Request request,Integer timeout);

	public abstract boolean consumeWorkflow(Request request);

	public abstract boolean isBusy();

	public abstract void flush(Collection<Request> requests)
			throws RequestResponseException;

	public abstract void setConsumerPoolSize(int consumerPoolSize);

	/**
	 * @return the consumerPoolSize
	 */
	public abstract int getConsumerPoolSize();

}
