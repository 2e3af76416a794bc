/*
 * Handles factory reset and restart of TP devices with the SEC profile through direct communicator
 * calls, with no coupler filters or DoA exchanges. restart picks a plain or connected-mode restart
 * from the configuration object index, then hands a deadline built from getRestartTimeoutTime to
 * the inherited waitForRestartToFinish. Resetting unknown products is not supported on this
 * medium.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.services.address.MasterResetService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * Implementation of the master reset service for devices supporting the SEC
 * Profile and the TP media.
 */
@Component(label = "TP SEC master reset service", metatype = true)
@Service({ MasterResetService.class })
@Properties({
		@Property(label = "Profile", name = "Profile", value = "SEC"),
		@Property(label = "Media", name = "Media", value = "TP"),
		@Property(label = "restart.timeout", description = "Product restart timeout, in seconds", name = "restart.timeout", intValue = 20000) })
public class MasterResetServiceTPSECImpl extends AbstractMasterResetServiceSECImpl {

	// Writes value 1 to property 252 of the given configuration object without awaiting a reply;
	// the index is passed as given, so callers must supply one.
	@Override
	public void factoryReset(IndividualAddress addr, SerialNumber serialNumber, Integer configurationObjectIndex)
			throws MasterResetException {

		try {
			communicator.propertyWriteWithoutResponse(addr, configurationObjectIndex,
					252, 1, 1, new byte[] { 0x01 });
		} catch (final KnxCommunicatorException e) {
			throw new MasterResetException("Error while Factory Reset for : " + addr.getAddress(), e);
		}
	}

	@Override
	public void restart(final IndividualAddress addr, Integer configurationObjectIndex, SerialNumber serialNumber) throws MasterResetException {
		final int timeout = 300;
		// Absolute deadline in epoch milliseconds; for example, a restart timeout of 20000 gives
		// now plus 20 seconds.
		final long maximumTime = DateTime.now().plusMillis(getRestartTimeoutTime()).getMillis();

		try {
			if (!shouldExecuteRestartInConnectedMode(configurationObjectIndex)) {
				communicator.restart(addr);
			} else {
				communicator.restartInConnectedMode(addr);
			}
			// 300 is passed as the per-request timeout alongside the absolute deadline.
			waitForRestartToFinish(addr, timeout, maximumTime);
		} catch (KnxCommunicatorException e) {
			throw new MasterResetException("Error while restarting : " + addr.getAddress(), e);
		}
	}

	@Override
	public String getProfileProperty() {
		return "SEC";
	}

	@Override
	public String getMediaTypeProperty() {
		return "TP";
	}

	/**
	 * Checks whether the restart has to be done in connected mode.
	 * 
	 * @param configurationObjectIndex
	 * @return <code>true</code> if connected restart is mandatory,
	 *         <code>false</code> otherwise
	 */
	private boolean shouldExecuteRestartInConnectedMode(Integer configurationObjectIndex) {
		// A null index selects the plain restart; switching on a null Integer would otherwise
		// throw NullPointerException when it is unboxed.
		if (configurationObjectIndex == null) {
			return false;
		}

		// Objects 1 and 5 need the connected-mode restart, and any other index uses the plain one.
		switch (configurationObjectIndex) {
		case 1:
		case 5:
			return true;

		default:
			return false;
		}
	}

	// Not available for TP: callers get UnsupportedOperationException, whereas the RF
	// implementation runs a workflow.
	@Override
	public void factoryResetUnknownProducts() throws MasterResetException {
		throw new UnsupportedOperationException("Not implemented.");
	}
}
