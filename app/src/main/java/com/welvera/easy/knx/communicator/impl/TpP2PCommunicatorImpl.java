/*
 * Carries out point-to-point KNX requests to one device, chosen by individual address: device
 * descriptor reads, property and function property access, link reads and writes, network
 * parameters, restart, master reset and a serial number poll. Most methods build a frame with
 * P2PService and send it through the inherited knxMediaService's request/response call. They then
 * check the reply and throw KnxCommunicatorException when it is missing or too short. Requests
 * that expect no reply go through dataRequestFailed instead. readSerialNumbers depends on the
 * bundle context stored by activate, and the readDD0 overload without a timeout depends on the
 * bound SyncRequestResponseService.
 */
package com.welvera.easy.knx.communicator.impl;

import com.google.common.primitives.Bytes;
import com.welvera.easy.address.DD0;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.easy.knx.communicator.AbstractDatalinkConnectable;
import com.welvera.easy.knx.communicator.P2PCommunicator;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = P2PCommunicator.class)
public class TpP2PCommunicatorImpl extends AbstractDatalinkConnectable implements P2PCommunicator {

	Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Time in milliseconds that readSerialNumbers sleeps while its handler collects replies.
	 */
	private static final long SN_READ_WAITING_TIME = 240L;
	/**
	 * Index of the return code in a function property reply, so the reply data must be longer than
	 * this.
	 */
	private static final int POSITION_RETURN_CODE_FP = 2;
	/**
	 * Index that link read replies must contain, so their data needs at least two bytes.
	 */
	private static final int POSITION_RETURN_CODE_LINK_READ = 1;
	/**
	 * Set in activate and used to register the serial number handler, so readSerialNumbers must
	 * not run before activation.
	 */
	private BundleContext bundleContext;

	/**
	 * Gives the default timeout for readDD0. It is set and cleared through
	 * bindRequestResponseService and unbindRequestResponseService.
	 */
	@Reference
	private SyncRequestResponseService requestResponseService;

	/**
	 * OSGi activate method.
	 */
	@Activate
	protected void activate(ComponentContext ctxt) {
		bundleContext = ctxt.getBundleContext();
	}


	@Override
	public DD0 readDD0(IndividualAddress individualAddress, long timeout) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			// Requests descriptor type 0; readDD2 makes the same call with type 2.
			L_Data_cEMI frame = P2PService.A_DeviceDescriptor_Read(individualAddress.getAddress(), 1, 0, true);
			if (frame != null) {
				// Uses the caller's timeout, while readDD2 uses a fixed 1000 and the other
				// requests use the service's own call without a timeout.
				response = knxMediaService.dataRequestOnResquestResponseService(frame, timeout);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while reading DD0 from product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (response == null) {
			// A missing reply is reported as ERROR_MEDIA here, whereas readDD2 reports the same
			// case as ERROR_PRODUCT.
			throw new KnxCommunicatorException("Unable to get DD0 from Product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		return new DD0(response.getDataLong());
	}

	@Override
	public DD0 readDD0(IndividualAddress individualAddress) throws KnxCommunicatorException {		
		// Requires requestResponseService to be bound, because its timeout is read on every call.
		return readDD0(individualAddress, requestResponseService.getWaitForResponseTimeout());
	}

	@Override
	public byte[] readDD2(IndividualAddress individualAddress) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_DeviceDescriptor_Read(individualAddress.getAddress(), 1, 2, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame, 1000);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while reading DD2 from product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException("Unable to get DD2 from Product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	@Override
	public void functionPropertyCommand(IndividualAddress individualAddress, int objectIndex, int propertyId, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_FunctionPropertyCommand(individualAddress.getAddress(), 1, objectIndex, propertyId, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while function property command to product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		// A null response, including the case where the builder returned null and nothing was
		// sent, is rejected inside analyzeFPCResponse.
		analyzeFPCResponse(individualAddress, response);

	}

	/**
	 * Accepts a reply only when its data has a byte at index 2 and that byte is zero. A return
	 * code of 0xFF becomes ERROR_PRODUCT_FULL. Any other nonzero value becomes ERROR_PRODUCT and
	 * the message shows the signed byte, so 0x03 appears as 3 and 0x80 appears as -128.
	 */
	private void analyzeFPCResponse(IndividualAddress individualAddress, L_Data_cEMI response) throws KnxCommunicatorException {
		if (isNotCorrectResponse(response, POSITION_RETURN_CODE_FP)) {
			throw new KnxCommunicatorException("Unable to get property function response from Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		byte returnCode = response.getDataLong()[2]; // 2 reprsent whe return
														// code is set
		if (returnCode != 0) {
			// The mask is needed because Java bytes are signed: 0xFF is held as -1 and would never
			// equal 255 without it.
			if ((returnCode & 0xFF) == 255) {
				throw new KnxCommunicatorException("Unable to add more group addresses to Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT_FULL);
			} else {
				throw new KnxCommunicatorException("Error Code " + returnCode + " on  get property function response from Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
			}
		}
	}

	/**
	 * True for a null reply, for null data, or for data too short to hold returnCodeLocation. With
	 * location 2 the data needs at least three bytes, so a two-byte reply fails.
	 */
	private boolean isNotCorrectResponse(L_Data_cEMI response, int returnCodeLocation) {
		return response == null || response.getDataLong() == null || response.getDataLong().length <= returnCodeLocation;
	}

	@Override
	public byte[] functionPropertyStateRead(IndividualAddress individualAddress, int objectIndex, int propertyId, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_FunctionPropertyState_Read(individualAddress.getAddress(), 1, objectIndex, propertyId, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while function property state read command to product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (isNotCorrectResponse(response, POSITION_RETURN_CODE_FP)) {
			throw new KnxCommunicatorException("Unable to get property function property state read :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		// Returns the whole reply data, return code included; the value of the return code is not
		// checked here.
		return response.getDataLong();
	}

	@Override
	public void propertyWrite(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_PropertyValue_Write(individualAddress.getAddress(), 1, objectIndex, propertyId, count, startIndex, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while writing property from product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		// Only the presence of a reply is checked; its content is not inspected.
		if (response == null) {
			throw new KnxCommunicatorException("Unable to get response property from Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}

	}

	@Override
	public void propertyWriteWithoutResponse(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex, byte[] data) throws KnxCommunicatorException {
		// Builds the same frame as propertyWrite but sends it without waiting for a reply, so only
		// a failure to send locally is detected.
		L_Data_cEMI frame = P2PService.A_PropertyValue_Write(individualAddress.getAddress(), 1, objectIndex, propertyId, count, startIndex, data, true);
		dataRequestFailed(frame, "Unable to write property.");
	}

	@Override
	public byte[] propertyRead(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_PropertyValue_Read(individualAddress.getAddress(), 1, objectIndex, propertyId, count, startIndex, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while reading property from product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException("Unable to read property from Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	@Override
	public void linkWrite(IndividualAddress individualAddress, int dptNumber, GroupAddress groupAddress, LinkCommand cmd, boolean transmit) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			// The delete flag is true only for LinkCommand.DELETE; every other command sends a
			// link write that does not delete.
			L_Data_cEMI frame = P2PService.A_Link_Write(individualAddress.getAddress(), 1, dptNumber, cmd == LinkCommand.DELETE, transmit, groupAddress.getAddress(), true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Exception while writing link to product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		if (response == null) {
			throw new KnxCommunicatorException("Unable to get response property from Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}

		// A reply that has no data passes without any return-code check.
		if (response.getDataLong() != null) {
			// Only the low four bits of this byte are tested, and only for ADD. For example, 0x10
			// or 0x00 is reported as a full device, while 0x01 passes. For any other command,
			// every value passes.
			byte returnCode = response.getDataLong()[1]; // 1 reprsent whe return
															// code is set
			if ((returnCode & 0xF) == 0 && (LinkCommand.ADD.equals(cmd))) {
				throw new KnxCommunicatorException("Unable to add more group addresses to Product :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT_FULL);
			}
		}
	}

	@Override
	public byte[] linkRead(IndividualAddress individualAddress, int dptNumber, int startIndex) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_Link_Read(individualAddress.getAddress(), 1, dptNumber, startIndex, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Exception while writing link to product with IndividualAddress:" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), e, e.getExceptionCode());
		}
		// The reply data must have at least two bytes and is returned whole.
		if (isNotCorrectResponse(response, POSITION_RETURN_CODE_LINK_READ)) {
			throw new KnxCommunicatorException("Unable to get link read :" + KnxUtil.toString(individualAddress.getAddress(), 3, '.', false), KnxCommunicationExceptionCode.ERROR_PRODUCT);
		}
		return response.getDataLong();
	}

	@Override
	public void factoryReset(IndividualAddress addr) throws KnxCommunicatorException {
		L_Data_cEMI request = null;
		request = P2PService.A_Master_Reset(addr.getAddress(), 1, true, (byte) 2, (byte) 0);
		// Only the local send confirmation is checked; no reply from the device is awaited.
		dataRequestFailed(request, "Unable to Factory Reset Local confirmation of frame request ");
	}

	@Override
	public void restart(IndividualAddress addr) throws KnxCommunicatorException {
		L_Data_cEMI request = null;
		request = P2PService.A_Restart(addr.getAddress(), 1, true);
		// As with factoryReset, success means only that the frame was sent.
		dataRequestFailed(request, "Unable to Restart Local confirmation of frame request ");
	}

	@Override
	public void networkParameterWrite(IndividualAddress address, int objectType, int pID, byte[] testInfo) throws KnxCommunicatorException {
		L_Data_cEMI request = null;
		request = P2PService.A_NetworkParameter_Write(address.getAddress(), 1, objectType, pID, testInfo, true);
		// A write that expects no reply: only a failed local send raises an error.
		dataRequestFailed(request, "Unable to write network parameter");
	}

	@Override
	public byte[] networkParameterRead(IndividualAddress address, int objectType, int pID, byte[] data) throws KnxCommunicatorException {
		L_Data_cEMI response = null;
		try {
			L_Data_cEMI frame = P2PService.A_NetworkParameter_Read(address.getAddress(), 1, objectType, pID, data, true);
			if (frame != null) {
				response = knxMediaService.dataRequestOnResquestResponseService(frame);
			}
		} catch (KnxMediaServiceException e) {
			// Unlike the other reads, this discards the media exception's own code and uses
			// ERROR_MEDIA; a missing reply is also reported as ERROR_MEDIA.
			throw new KnxCommunicatorException("Datalink exception while reading network parameter with individual address" + address.toString(), e, KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		if (response == null) {
			throw new KnxCommunicatorException("Unable to get network parameter", KnxCommunicationExceptionCode.ERROR_MEDIA);
		}
		return response.getDataLong();
	}

	/**
	 * A false return from dataRequestOnDataLink becomes ERROR_MEDIA, and a
	 * KnxMediaServiceException keeps its own code. In both cases the frame's text is appended to
	 * the message.
	 */
	private void dataRequestFailed(L_Data_cEMI request, String message) throws KnxCommunicatorException {
		try {
			if (!knxMediaService.dataRequestOnDataLink(request))
				throw new KnxCommunicatorException(message + request.toString(), KnxCommunicationExceptionCode.ERROR_MEDIA);
		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException(message + request.toString(), e, e.getExceptionCode());
		}
	}

	/**
	 * Reads count elements through propertyRead in chunks of at most 10, adding 10 to startIndex
	 * after each full chunk, then reads the remainder. Each reply contributes length bytes
	 * starting at offset 4. For count 25 this makes reads of 10 at startIndex, 10 at startIndex+10
	 * and 5 at startIndex+20, which gives 25 bytes. For count 0 no request is made and an empty
	 * array is returned.
	 */
	@Override
	public byte[] propertyReadStandardFrame(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex) throws KnxCommunicatorException {
		List<Byte> byteArray = new ArrayList<Byte>();
		for (int i = 0; i < count / 10; i++) {
			int length = 10;
			byte[] results = propertyRead(individualAddress, objectIndex, propertyId, length, startIndex);
			// If a reply has at least 4 bytes but fewer than 4 + length, Arrays.copyOfRange pads
			// the copy with zero bytes.
			byteArray.addAll(Bytes.asList(Arrays.copyOfRange(results, 4, 4 + length)));
			startIndex += length;
		}
		if (count % 10 > 0) {
			int length = count % 10;
			byte[] results = propertyRead(individualAddress, objectIndex, propertyId, length, startIndex);
			byteArray.addAll(Bytes.asList(Arrays.copyOfRange(results, 4, 4 + length)));
		}
		return Bytes.toArray(byteArray);
	}
	
	/**
	 * Sends a property read for object 0, property 0x0B, count 1 and start 1, then collects
	 * replies through a SerialNumberByAddressApciEventHandler for a fixed 240 ms. It returns
	 * whatever the handler gathered in that time.
	 */
	@Override
	public Collection<SerialNumber> readSerialNumbers(IndividualAddress individualAddress) throws KnxCommunicatorException {
		L_Data_cEMI frame = P2PService.A_PropertyValue_Read(individualAddress.getAddress(), 1, 0x0, 0x0B, 0x01, 0x01, true);
		SerialNumberByAddressApciEventHandler handler = new SerialNumberByAddressApciEventHandler(this.bundleContext, individualAddress);
		// The handler is registered before sending, so replies that arrive right after the frame
		// goes out are still caught.
		handler.register();
		try {
			// instanceof is false for null, so a null frame skips the send, but the method still
			// waits and returns what the handler holds.
			if (frame instanceof L_Data_cEMI) {
				// Uses the raw send. A false return is only logged, so the method still waits and
				// returns normally.
				if (!knxMediaService.rawDataRequestOnDataLink(frame)) {
					logger.error("Could not send the frame {}, dataRequest returned false", frame);
				}
			}
			Thread.sleep(SN_READ_WAITING_TIME);

		} catch (KnxMediaServiceException e) {
			throw new KnxCommunicatorException("Datalink exception while reading IA from product in Prog Mode", e, e.getExceptionCode());
		} catch (InterruptedException e) {
			// An interrupted wait is reported as OTHER_ERROR.
			throw new KnxCommunicatorException("Datalink exception while waitingg IA from product in Prog Mode", e, KnxCommunicationExceptionCode.OTHER_ERROR);
		} finally {
			// Unregistering in finally means the handler never stays registered after an error or
			// interruption.
			handler.unregister();
		}
		return handler.getSerialNumbers();
	}

	protected void bindRequestResponseService(SyncRequestResponseService requestResponseService) {
		this.requestResponseService = requestResponseService;
	}

	protected void unbindRequestResponseService(SyncRequestResponseService requestResponseService) {
		// Clears the field only when the unbound instance is the current one, so unbinding a
		// replaced service does not drop the service that replaced it.
		if (this.requestResponseService == requestResponseService) {
			this.requestResponseService = null;
		}
	}

}
