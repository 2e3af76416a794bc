/*
 * Shared base for master reset services. It holds the configurable restart timeout and polls a
 * product's DD0 over the KNX communicator until the product answers again after a restart or a
 * deadline passes. The RF-specific operations of the interface get defaults that only log an error
 * and return null or nothing, so non-RF subclasses need not implement them. Configuration is read
 * on activation and again on each modification.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.MasterResetService;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that wraps up common functionality of the {@link MasterResetService} implementations.
 * 
 */
@Component
public abstract class AbstractMasterResetService implements MasterResetService {

	protected ComponentContext ctxt;

	@Reference
	protected KnxCommunicator communicator;

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Restart timeout in milliseconds, 20 000 by default. The "restart.timeout" configuration
	 * value replaces it when present.
	 */
	private int restartTimeoutTime = 20*1000;

	@Activate
	@Modified
	protected void activate(ComponentContext ctxt, Map<String, Object> map) {
		// Runs on both activation and modification. Keys missing from a later update keep their
		// previous value rather than going back to the default.
		loadConfigurationProperties(map);
		this.ctxt = ctxt;
	}

	protected void loadConfigurationProperties(Map<String, Object> map) {
		if (map == null)
			return;
		// RESTART TIMEOUT
		if (map.containsKey("restart.timeout")) {
			// The value must be stored as an Integer; any other type fails the cast with
			// ClassCastException.
			restartTimeoutTime = (Integer) map.get("restart.timeout");
		}
	}

	public int getRestartTimeoutTime() {
		return restartTimeoutTime;
	}

	protected void waitForRestartToFinish(IndividualAddress addr, int timeout, long maximumTime)
			throws MasterResetException {

		DD0 dd0 = null;
		DateTime dd0readTime = null;

		// The deadline is tested against the start time of the previous attempt, not the current
		// time. A null start time lets the first attempt always run, and each failed read only
		// logs and loops again.
		while (dd0 == null && dd0ReadTimeIsBeforeMaxTime(dd0readTime, maximumTime)) {

			try {
				dd0readTime = DateTime.now();
				dd0 = communicator.readDD0(addr, timeout);
			} catch (KnxCommunicatorException e) {
				logger.debug("Tried to wait {} ms for a product to be restarted, but was interrupted while checking the DD0",
						timeout, e);
			}

		}

		// Rejects a DD0 read whose attempt began after the deadline. Example: with deadline T, an
		// attempt at T-100 ms fails after a 500 ms timeout. The loop still runs because T-100 is
		// before T, the next attempt starts at T+400 and succeeds, and this check throws because
		// T+400 is after T.
		if (dd0 == null || dd0readTime.isAfter(maximumTime))
			throw new MasterResetException("Timeout while restarting the product with " + "address : " + addr
					+ ", or could not wait long enough to check the address.");

	}

	protected boolean dd0ReadTimeIsBeforeMaxTime(DateTime dd0readTime, long maximumTime) {
		// The limit is inclusive: a read time equal to maximumTime, compared as epoch
		// milliseconds, still counts as within it.
		return dd0readTime == null || dd0readTime.isBefore(maximumTime) || dd0readTime.isEqual(maximumTime);
	}

	/********************************************************************************************************************
	 * RF IMPLEMENTATION ***********************************************
	 ********************************************************************************************************************/
	@Override
	public Map<String, Object> readProductInformation() throws RfException {
		// Default for non-RF media: logs and returns null without contacting any product.
		logger.error("readProductInformation is an rf Only method should not been called otherwise");
		return null;
	}

	@Override
	public DoaResponse getDoARecord(byte[] pinCode, IndividualAddress ia, SerialNumber serialNumber)
			throws MasterResetException {
		logger.error("getDoARecord is an rf Only method should not been called otherwise");
		return null;
	}

	@Override
	public void sendResetToFactoryRequest(DoaResponse doaResponse) throws MasterResetException {
		logger.error("sendResetToFactoryRequest is an rf Only method should not been called otherwise");

	}

	@Override
	public IndividualAddress checkProductReset(SerialNumber serialNumber) throws MasterResetException {
		logger.error("checkProductReset is an rf Only method should not been called otherwise");
		return null;
	}

	@Override
	public void wrapUpRfResetUnknownProducts() throws MasterResetException {
		logger.error("wrapUpRfResetUnknownProducts is an rf Only method should not been called otherwise");

	}

	protected void bindCommunicator(KnxCommunicator communicator) {
		this.communicator = communicator;
	}
	
	protected void unbindCommunicator(KnxCommunicator communicator) {
		// Clears the field only for the instance being unbound, so a late unbind after a rebind
		// keeps the newer communicator.
		if(this.communicator == communicator){
			this.communicator = null;
		}
	}

}
