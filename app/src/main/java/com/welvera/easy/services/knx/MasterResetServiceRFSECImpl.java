/*
 * Drives the master reset of RF devices with the SEC profile through the KNX coupler, as an OSGi
 * component registered as MasterResetService. Most bus operations wrap their work in
 * couplerFiltersControllerService.startAndLockFilters and release the filters in a finally block,
 * so they are released even when a step throws. readProductInformation collects pin-code reply
 * frames through knxFrameEventHandler, which exists only between activate and deactivate, and then
 * looks up the serial number in a coupler table. getDoARecord and checkProductReset switch the
 * coupler's domain address, and factory resets themselves are delegated to rfWorkflowService.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.services.address.MasterResetService;
import com.welvera.easy.services.rf.RfWorkflowService;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;

/**
 * Implementation of the master reset service for devices supporting the SEC
 * Profile and RF media.
 */
@Component(label = "RF SEC master reset service", metatype = true)
@Service({ MasterResetService.class })
@Properties({
		// These Profile and Media values match what getProfileProperty and getMediaTypeProperty
		// return, so both must change together.
		@Property(label = "Profile", name = "Profile", value = "SEC"),
		@Property(label = "Media", name = "Media", value = "RF"),
		@Property(label = "restart.timeout", description = "Product restart timeout, in seconds", name = "restart.timeout", intValue = 20000) })
public class MasterResetServiceRFSECImpl extends AbstractMasterResetServiceSECImpl {
	// Length in bytes of one record in the coupler table read by readSerialNumber; only bytes 0 to
	// 7 of each record are used there, and the last two are skipped.
	public static final int PIN_CODE_READ_RECORD_LENGTH = 10;

	// Collects bus frames while listening; it is created in activate and stopped and dropped in
	// deactivate, so readProductInformation must only run while the component is active.
	private KnxFrameEventHandler knxFrameEventHandler;

	@Reference
	KnxCouplerService couplerService;

	@Reference
	CouplerFiltersControllerService couplerFiltersControllerService;

	@Reference
	RfWorkflowService rfWorkflowService;

	// Passed to Thread.sleep, hence milliseconds; used both to collect pin-code replies and to
	// pause after writing the pin code in getDoARecord.
	private Long maxWaitTimeRf = KnxCommunicationConstants.MAX_WAIT_TIME_RF;

	// Also runs on configuration change through @Modified; the null check keeps the existing frame
	// handler instead of creating a second one.
	@Override
	@Activate
	@Modified
	public void activate(final ComponentContext ctxt, final Map<String, Object> map) {
		super.activate(ctxt, map);
		if (knxFrameEventHandler == null) {
			knxFrameEventHandler = new KnxFrameEventHandler(ctxt.getBundleContext());
		}
	}

	// Stops listening and clears the handler so that the next activate builds a fresh one from the
	// new bundle context.
	@Deactivate
	protected void deactivate() {
		if (knxFrameEventHandler != null) {
			knxFrameEventHandler.stopListening();
			knxFrameEventHandler = null;
		}
	}

	// The result holds "product.address" and "PinCode" when a matching reply was heard, plus
	// "product.serialNumber" if the table lookup succeeded; an empty map means no usable reply. A
	// serial-number failure is only logged, so callers must check for that key.
	@Override
	public Map<String, Object> readProductInformation() throws RfException {
		// Listening starts before the request is written so that replies arriving immediately are
		// not lost.
		knxFrameEventHandler.startListening();
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
					.withSystemBroadcastAllowed()//
					.withP2pBroadcastRouted()//
					.withLocalizationMode()//
					.withGroupMulticastRoute()//
					.build());

			// Sends the pin-code request as a property write to the coupler's own address; answers
			// do not come back from this call but arrive as bus frames seen by the handler.
			communicator.propertyWrite(couplerService.getCoupler().getAddress(), 0x0002, 0x0051, 1, 1,
					KnxCommunicationConstants.DATA_PIN_CODE_ACCESS_ALL);
		} catch (final AbstractKnxException e) {
			// Listening is stopped here because the throw leaves the method before the wait below,
			// which would otherwise stop it.
			knxFrameEventHandler.stopListening();
			throw new RfException("Error while sending the code pin request.", e,
					RfExceptionCode.UNKNOWN_ERROR);
		} finally {
			// Filters are released before the wait, so the reply collection below runs with the
			// filters unlocked.
			couplerFiltersControllerService.unlockAndStopFilters();
		}

		try {
			// The full wait always runs, however many replies arrive; an interrupt ends it early,
			// and the events gathered so far are still processed.
			Thread.sleep(maxWaitTimeRf);
		} catch (final InterruptedException e) {
			logger.error("This thread was supposed to wait fro knx frames in order to reatrieve the pin code, but was interrupted.",
					e);
		} finally {
			knxFrameEventHandler.stopListening();
		}

		if (!knxFrameEventHandler.getEvents().isEmpty()) {
			final Map<String, Object> props = extractPinCodeAndIAFromEvents(knxFrameEventHandler.getEvents());
			// No reply had the expected pin-code shape, so the serial-number lookup is skipped.
			if (props.isEmpty()) {
				return props;
			}
			try {
				readSerialNumber(props);
			} catch (final KnxCommunicatorException e) {
				logger.error("Error while retrieving the ia, pincode and SN of the product.", e);
			}
			return props;
		} else {
			return Collections.emptyMap();
		}
	}

	// Reads the table byte count first, then that many bytes, and stores the serial number of the
	// record whose address equals product.address. Example: a count of 20 gives two records at
	// offsets 0 and 10; if the second one's first two bytes match, its bytes 12 to 17 become the
	// serial number.
	private void readSerialNumber(final Map<String, Object> props) throws KnxCommunicatorException {
		final byte[] nbBytesArrays = communicator.propertyRead(couplerService.getCoupler().getAddress(), 0x0002, 0x0056, 1, 0);
		// The count is taken from the last byte of the first response.
		final int nbBytes = nbBytesArrays[nbBytesArrays.length - 1];
		final byte[] couplerBuffer = communicator.propertyReadStandardFrame(couplerService.getCoupler().getAddress(), 0x0002, 0x0056,
				nbBytes, 1);

		// The table must be a non-empty whole number of records and exactly as long as announced;
		// otherwise nothing is parsed.
		if (nbBytes % MasterResetServiceRFSECImpl.PIN_CODE_READ_RECORD_LENGTH == 0 && couplerBuffer.length == nbBytes
				&& nbBytes != 0) {
			final int nbRecords = nbBytes / MasterResetServiceRFSECImpl.PIN_CODE_READ_RECORD_LENGTH;
			final IndividualAddress ia = (IndividualAddress) props.get("product.address");
			for (int i = 0; i < nbRecords; i++) {
				// each record starts with the 2-byte address followed by the 6-byte serial number
				final int offset = i * MasterResetServiceRFSECImpl.PIN_CODE_READ_RECORD_LENGTH;
				// The first record whose address matches wins, and any later record with the same
				// address is ignored.
				if (ia.equals(new IndividualAddress(Arrays.copyOfRange(couplerBuffer, offset, offset + 2)))) {
					props.put("product.serialNumber",
							new SerialNumber(Arrays.copyOfRange(couplerBuffer, offset + 2, offset + 8)));
					break;
				}
			}
			// No record matched the address heard in the pin-code reply.
			if (props.get("product.serialNumber") == null) {
				throw new KnxCommunicatorException("No serial number could be read for the product with ia " + ia,
						KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
			}
		} else {
			throw new KnxCommunicatorException("Error on data length retrieved from the coupler, was expecting "
					+ couplerBuffer.length + " and received " + nbBytes, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
		}
	}

	// Writes the pin code to the coupler in the same 00, p1, p2, 0x40 layout that
	// extractPinCodeAndIAFromEvents accepts, waits maxWaitTimeRf, sends DoA command 0xEC for the
	// serial number and address, and returns the first response that carries a non-zero domain
	// address.
	@Override
	public DoaResponse getDoARecord(final byte[] pinCode, final IndividualAddress ia, final SerialNumber serialNumber)
			throws MasterResetException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
					.withP2pBroadcastRouted()//
					.withLocalizationMode()//
					.build());

			// pinCode needs at least two bytes; only the first two are sent.
			communicator.propertyWrite(couplerService.getCoupler().getAddress(), 0x0002, 0x0051, 1, 1, new byte[] { 0, pinCode[0],
					pinCode[1], (byte) 0x40 });
			Thread.sleep(maxWaitTimeRf);

			couplerService.writeDoACommand((byte) 0xEC, serialNumber, ia);

			final List<DoaResponse> records = couplerService.readDoAResponse();

			DoaResponse doaResponse = null;
			for (DoaResponse record : records) {
				// The domain address bytes are read as a signed big-endian number and only its low
				// 32 bits are tested, so a record with an all-zero domain address is skipped.
				BigInteger value = new BigInteger(record.getDomainAddress());
				if (value.intValue() != 0) {
					doaResponse = record;
					break;
				}
			}

			if (doaResponse != null) {
				// The coupler is left on the product's domain address after this returns;
				// wrapUpRfResetUnknownProducts sets it back.
				couplerService.configureCouplerDomainAddress(doaResponse.getDomainAddress());
				return doaResponse;
			}

			throw new MasterResetException("Could not get the domain address from a product");
		} catch (AbstractKnxException | InterruptedException e) {
			throw new MasterResetException("Error while asking the coupler for the products of the installation.", e);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	// Writes value 1 to property 252 of object 1 on the product's address without awaiting a
	// reply; the TP implementation makes the same write with a caller-supplied object index.
	@Override
	public void sendResetToFactoryRequest(final DoaResponse doaResponse) throws MasterResetException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
					.withP2pBroadcastRouted()//
					.withLocalizationMode()//
					.build());

			communicator.propertyWriteWithoutResponse(doaResponse.getIndividualAddress(), 1,
					252, 1, 1, new byte[] { 0x01 });
		} catch (final AbstractKnxException e) {
			throw new MasterResetException("Error while sending the rf reset on the knx bus.", e);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	// Sets the coupler's domain address back to the value couplerService reports as its own,
	// undoing the change made by getDoARecord or checkProductReset.
	@Override
	public void wrapUpRfResetUnknownProducts() throws MasterResetException {
		try {
			couplerService.configureCouplerDomainAddress(couplerService.getDomainAddress());
		} catch (KnxCouplerException e) {
			throw new MasterResetException("Error while resetting the filters on the coupler after a rf reset.", e);
		}
	}

	// Uses the serial number bytes as the coupler's domain address, sends DoA command 0xDC for
	// that serial number at RF_FACTORY_ADDRESS, and returns RF_FACTORY_ADDRESS if a response
	// matches both; null means no such response, not an error. The coupler keeps that domain
	// address after this returns.
	@Override
	public IndividualAddress checkProductReset(SerialNumber serialNumber) throws MasterResetException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
					.withP2pBroadcastRouted()//
					.withLocalizationMode()//
					.build());

			couplerService.configureCouplerDomainAddress(serialNumber.getBytes());

			couplerService.writeDoACommand((byte) 0xDC,
					serialNumber, IndividualAddressConstants.RF_FACTORY_ADDRESS);

			final List<DoaResponse> records = couplerService.readDoAResponse();

			for (DoaResponse record : records) {
				if (record.getIndividualAddress().equals(IndividualAddressConstants.RF_FACTORY_ADDRESS)
						&& record.getSerialNumber().equals(serialNumber)) {
					return IndividualAddressConstants.RF_FACTORY_ADDRESS;
				}
			}
			logger.warn("No product found with its address reset to 0x05FF for serial number {}", serialNumber);
			return null;
		} catch (AbstractKnxException e) {
			throw new MasterResetException("Error while checking that the product with the SN " + serialNumber
					+ " has been resetted.", e);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	// Runs the RF reset workflow for products whose address is not known; a failed step becomes a
	// MasterResetException.
	@Override
	public void factoryResetUnknownProducts() throws MasterResetException {
		final boolean allStepsOk = rfWorkflowService.launchRfResetWorkflowUnknownProduct().isSuccess();
		if (!allStepsOk) {
			throw new MasterResetException("factoryResetUnknownProducts - Error in one step of the workflow");
		}
	}

	// Keeps only frames whose payload is exactly the 4 bytes 00, p1, p2, 0x40; the first such
	// frame fixes the pin code and the product address (its source), and later ones must repeat
	// the same pin. Example: 00 12 34 40 from A and then from B gives address A and pin 12 34,
	// while a further 00 56 78 40 throws. No matching frame gives an empty map.
	private Map<String, Object> extractPinCodeAndIAFromEvents(final Collection<Event> events) throws RfException {
		final Map<String, Object> results = new HashMap<>();

		byte[] pinCode = null;
		for (Event event : events) {
			// Each event must carry an L_Data_cEMI under "frame"; any other type fails the cast.
			final L_Data_cEMI frame = (L_Data_cEMI) event.getProperty("frame");

			byte[] eventData = frame.getDataLong();
			byte[] eventPinCode = new byte[2];
			if (eventData.length == 4 && eventData[0] == 0x00 && eventData[3] == 0x40) {
				System.arraycopy(eventData, 1, eventPinCode, 0, 2);
			} else {
				continue;
			}

			if (pinCode == null) {
				pinCode = new byte[2];
				System.arraycopy(eventData, 1, pinCode, 0, 2);
				results.put("product.address", new IndividualAddress(frame.getSource()));
				results.put("PinCode", pinCode);
			} else {
				if (!Arrays.equals(pinCode, eventPinCode)) {
					throw new RfException("We received more than 1 reponse, and they did not contain the same pin code: " + Arrays.toString(pinCode)
							+ " and " + Arrays.toString(eventPinCode) + ".", RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR);
				}
			}
		}

		return results;
	}

	// Delegates to the RF reset workflow with true as its third argument; configurationObjectIndex
	// is not used on RF.
	@Override
	public void factoryReset(IndividualAddress addr, SerialNumber serialNumber, Integer configurationObjectIndex) throws MasterResetException {
		final boolean allStepsOk = rfWorkflowService.launchRfResetWorkflow(addr, serialNumber, true);
		
		if (!allStepsOk) {
			throw new MasterResetException("factoryReset - Error in one step of the workflow");
		}
	}

	@Override
	public String getProfileProperty() {
		return "SEC";
	}

	@Override
	public String getMediaTypeProperty() {
		return "RF";
	}

	// Sends a restart to addr under locked filters, then polls with waitForRestartToFinish; a
	// coupler or communicator error and an unconfirmed restart both become a MasterResetException.
	@Override
	public void restart(final IndividualAddress addr, Integer configurationObjectIndex, final SerialNumber serialNumber) throws MasterResetException {
		try {
			couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
					.withP2pBroadcastRouted()//
					.withLocalizationMode()//
					.build());

			communicator.restart(addr);
			
			if (!waitForRestartToFinish(addr, serialNumber)) {
				throw new MasterResetException("Error while checking restart of address : " + addr.getAddress());
			}
		} catch (KnxCommunicatorException | KnxCouplerException e) {
			throw new MasterResetException("Error while restarting : " + addr.getAddress(), e);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
	}

	// Makes up to five attempts, each sending DoA command 0xDC for the serial number and address
	// and reading responses with 500 and 2000 as request and maximum timeouts. It returns true on
	// the first response matching both and false after the fifth miss. A coupler error only ends
	// that attempt and is logged at debug, and there is no pause between attempts beyond the read
	// timeouts.
	private boolean waitForRestartToFinish(IndividualAddress addr, SerialNumber serialNumber) throws MasterResetException {
		long requestTimeout = 500;
		long maxTimeout = 2000;
		int attempts = 5;

		for (int i = 0; i < attempts; i++) {
			try {
				try {
					couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()//
							.withP2pBroadcastRouted()//
							.withLocalizationMode()//
							.build());
	
					couplerService.writeDoACommand((byte) 0xDC, serialNumber, addr);
					List<DoaResponse> records = couplerService.readDoAResponse(requestTimeout, maxTimeout);
	
					for (DoaResponse record : records) {
						if (record.getIndividualAddress().equals(addr) && record.getSerialNumber().equals(serialNumber)) {
							return true;
						}
					}
				} catch (KnxCouplerException e) {
					logger.debug("Error while checking for restartProduct", e);
				}
			} finally {
				// Runs even when the attempt returns true from inside the try.
				couplerFiltersControllerService.unlockAndStopFilters();
			}
			
		}

		return false;
	}
	
// OSGI INJECTION
	protected void bindCouplerService(final KnxCouplerService couplerService) {
		this.couplerService = couplerService;
	}

	// Clears the field only if it still holds the instance being unbound, so unbinding an old
	// reference after a new one was bound keeps the new one; the other unbind methods follow the
	// same rule.
	protected void unbindCouplerService(final KnxCouplerService couplerService) {
		if (this.couplerService == couplerService) {
			this.couplerService = null;
		}
	}

	protected void bindCouplerFiltersControllerService(final CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}

	protected void unbindCouplerFiltersControllerService(final CouplerFiltersControllerService couplerFiltersControllerService) {
		if (this.couplerFiltersControllerService == couplerFiltersControllerService) {
			this.couplerFiltersControllerService = null;
		}
	}

	protected void bindRfWorkflowService(final RfWorkflowService rfWorkflowService) {
		this.rfWorkflowService = rfWorkflowService;
	}

	protected void unbindRfWorkflowService(final RfWorkflowService rfWorkflowService) {
		if (this.rfWorkflowService == rfWorkflowService) {
			this.rfWorkflowService = null;
		}
	}

}
