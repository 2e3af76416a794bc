/*
 * Carries out KNX broadcast services: reading and writing individual addresses, doing the same by
 * serial number, and handling network parameters and domain addresses. Each method builds a frame
 * with BroadcastService and sends it through the inherited knxMediaService. Write methods send the
 * frame and check only the local send result, through dataRequestFailed. Read methods that expect
 * one answer use the media service's request/response path and fail when no frame comes back.
 * Reading all individual addresses works differently: it sends the request, sleeps a fixed time,
 * and then returns whatever answers the injected IndividualAddressApciEventHandler has gathered.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.easy.knx.communicator.AbstractDatalinkConnectable;
import com.welvera.easy.knx.communicator.BroadcastCommunicator;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.BroadcastService;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(BroadcastCommunicator.class)
public class TpBroadcastCommunicatorImpl extends AbstractDatalinkConnectable implements BroadcastCommunicator {

    /**
     * Prefix for send errors; dataRequestFailed appends the frame's toString directly, with no
     * separator in between.
     */
    private static final String DATA_REQUEST_FAILED_MESSAGE = "Unable to get Local confirmation of frame request";

    // //-- LOGGER
    Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Fixed pause in milliseconds after the broadcast read, during which device answers reach the
     * handler. Answers that come later are not waited for.
     */
    private static final long INDIVIDUAL_ADDRESS_READ_WAITING_TIME = 520L;

    /*
     * Handler for Individual address APDUs : individualAddressRead After sending
     * a A_IndividualAddress_Read on the bus the answers from the devices using
     * this IA are caught here.
     */
    @Reference
    private IndividualAddressApciEventHandler handler;

    @Override
    public Collection<IndividualAddress> individualAddressesRead() throws KnxCommunicatorException {

        // //-- Create the frame
        L_Data_cEMI frame = BroadcastService.A_IndividualAddress_Read(1, true);
        try {
            // The frame is declared as L_Data_cEMI, so this test fails only for null. In that case
            // nothing is sent, but the pause still happens.
            if (frame instanceof L_Data_cEMI) {
                // Uses the raw send rather than the request/response path, since the answers are
                // gathered by the handler rather than matched to this one request.
                if (!knxMediaService.rawDataRequestOnDataLink(frame)) {
                    throw new KnxCommunicatorException("Could not send the frame {0}, dataRequest returned false",
                            KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
                }
            }
            // //-- Give the devices time to answer
            Thread.sleep(INDIVIDUAL_ADDRESS_READ_WAITING_TIME);
        } catch (KnxMediaServiceException e) {
            // A media failure keeps its own exception code, while an interrupted sleep is reported
            // as OTHER_ERROR.
            throw new KnxCommunicatorException("Datalink exception while reading IA from product in Prog Mode", e, e.getExceptionCode());
        } catch (InterruptedException e) {
            throw new KnxCommunicatorException("Datalink exception while waitingg IA from product in Prog Mode", e,
                    KnxCommunicationExceptionCode.OTHER_ERROR);
        }
        // //-- Get all individual addresses received
        Collection<IndividualAddress> addresses = handler.getIndividualAddresses();
        return addresses;

    }

    @Override
    public void individualAddressWrite(IndividualAddress newAddress) throws KnxCommunicatorException {
        L_Data_cEMI frameOnSource = null;
        // Only the local send result is checked; no device answer is awaited.
        frameOnSource = BroadcastService.A_IndividualAddress_Write(1, newAddress.getAddress(), true);
        dataRequestFailed(frameOnSource, DATA_REQUEST_FAILED_MESSAGE);
    }

    @Override
    public IndividualAddress individualAddressSerialNumberRead(SerialNumber sn) throws KnxCommunicatorException {

        // Now let's try to send the request on the medium,
        // if it fails throw an exception. If it works, then
        // try to read the response. It is either null or a valid frame.
        L_Data_cEMI responseL_Data = null;

        try {
            // If the builder returns null, nothing is sent and the method fails below as having no
            // response.
            L_Data_cEMI requestFrame = BroadcastService.A_IndividualAddressSerialNumber_Read(1,
                    sn.getBytes(), true);
            if (requestFrame != null) {
                responseL_Data = knxMediaService.dataRequestOnResquestResponseService(requestFrame);
            }

        } catch (KnxMediaServiceException e) {
            throw new KnxCommunicatorException("Datalink exception while reading IA from product with SN:" + sn.toString(), e,
                    KnxCommunicationExceptionCode.ERROR_MEDIA);
        }
        // Check response frame
        if (responseL_Data == null) {
            throw new KnxCommunicatorException("Unable to get IndividualAddress from Product SN: " + sn.toString(),
                    KnxCommunicationExceptionCode.ERROR_MEDIA);
        }

        // The address comes from the answering frame's source field, not from its payload.
        return new IndividualAddress(responseL_Data.getSource());
    }

    @Override
    public void individualAddressSerialNumberWrite(SerialNumber sn, IndividualAddress newAddress) throws KnxCommunicatorException {

        L_Data_cEMI frameOnSource = null;
        frameOnSource = BroadcastService.A_IndividualAddressSerialNumber_Write(1, sn.getBytes(),
                newAddress.getAddress(), true);
        // As with the plain address write, success means only that the frame was sent.
        dataRequestFailed(frameOnSource, DATA_REQUEST_FAILED_MESSAGE);

    }

    @Override
    public void networkParameterWrite(int objectType, int pID, byte[] testInfo) throws KnxCommunicatorException {
        L_Data_cEMI frame = null;
        frame = BroadcastService.A_NetworkParameter_Write(1, objectType, pID, testInfo, true);
        // This is a broadcast write; the overload taking an IndividualAddress can aim the same
        // frame at one device.
        dataRequestFailed(frame, DATA_REQUEST_FAILED_MESSAGE);

    }

    @Override
    public byte[] networkParameterRead(int objectType, int pID, byte[] data) throws KnxCommunicatorException {

        L_Data_cEMI responseL_Data = null;

        try {
            L_Data_cEMI requestFrame = BroadcastService.A_NetworkParameter_Read(1, objectType, pID, data,
                    true);
            if (requestFrame != null) {
                // Blocks in the media service until a matching answer or its timeout; a null
                // result is turned into ERROR_MEDIA below.
                responseL_Data = knxMediaService.dataRequestOnResquestResponseService(requestFrame);
            }
        } catch (KnxMediaServiceException e) {
            throw new KnxCommunicatorException("Datalink exception while reading network parameter", e, KnxCommunicationExceptionCode.ERROR_MEDIA);

        }

        if (responseL_Data == null) {
            throw new KnxCommunicatorException("Unable to get network parameter", KnxCommunicationExceptionCode.ERROR_MEDIA);
        }
        // Returns the answer's data bytes as given by getDataLong.
        return responseL_Data.getDataLong();
    }

    /**
     * Send a frame on the medium and check if it succeeded. If it failed, throw
     * an exception.
     * 
     * @param request
     * @param message
     *            In case of error, the exception will have a detail message
     *            which will be this string followed by request.toString()
     * @throws KnxCommunicatorException
     */
    private void dataRequestFailed(L_Data_cEMI request, String message) throws KnxCommunicatorException {
        // Both a false return and a media exception end in KnxCommunicatorException. A false
        // return uses ERROR_MEDIA, while a media exception is logged first and keeps its own code.
        // In both cases the message is the prefix followed directly by the frame's text.
        boolean dataRequestExecuted;
        try {
            dataRequestExecuted = knxMediaService.dataRequestOnDataLink(request);
            if (!dataRequestExecuted) {
                throw new KnxCommunicatorException(message + request.toString(), KnxCommunicationExceptionCode.ERROR_MEDIA);
            }
        } catch (KnxMediaServiceException e) {
            logger.error("A frame could not be sent : {}", request, e);
            throw new KnxCommunicatorException(message + request.toString(), e, e.getExceptionCode());

        }

    }

    // Bind / Unbind ////////////////

    protected void bindHandler(IndividualAddressApciEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Clears the reference only when the departing handler is the one currently held.
     */
    protected void unbindHandler(IndividualAddressApciEventHandler handler) {
        if (this.handler == handler) {
            this.handler = null;
        }
    }

    @Override
    public void networkParameterWrite(IndividualAddress address, int objectType, int pID, byte[] testInfo) throws KnxCommunicatorException {
        L_Data_cEMI frame = null;
        frame = BroadcastService.A_NetworkParameter_Write(1, objectType, pID, testInfo, true);
        // An address value of 0 keeps the frame as a system broadcast. Any other value turns it
        // into a frame sent to that one device, with the system broadcast flag cleared.
        if (address.getAddress() != 0) {
            frame.setDestination(address.getAddress());
            frame.setSystemBroadcast(false);
        }

        dataRequestFailed(frame, DATA_REQUEST_FAILED_MESSAGE);

    }

    @Override
    public void domainAddressSerialNumberWrite(SerialNumber sn, byte[] domainAddress) throws KnxCommunicatorException {
        L_Data_cEMI frame = null;
        // The write is confirmed only by the local send; the device is not asked to answer.
        frame = BroadcastService.A_DomainAddressSerialNumber_Write(1, sn.getBytes(), domainAddress, true);
        dataRequestFailed(frame, DATA_REQUEST_FAILED_MESSAGE);
    }

    @Override
    public byte[] domainAddressSerialNumberRead(SerialNumber sn) throws KnxCommunicatorException {
        L_Data_cEMI responseL_Data = null;

        try {
            L_Data_cEMI requestFrame = BroadcastService.A_DomainAddressSerialNumber_Read(1, sn.getBytes(),
                    true);
            if (requestFrame != null) {
                // Uses the same request/response path as the serial number address read, so a
                // missing answer is reported as ERROR_MEDIA.
                responseL_Data = knxMediaService.dataRequestOnResquestResponseService(requestFrame);
            }
        } catch (KnxMediaServiceException e) {
            throw new KnxCommunicatorException("Datalink exception while reading DomainAddress from product with SN:" + sn.toString(), e,
                    KnxCommunicationExceptionCode.ERROR_MEDIA);

        }

        if (responseL_Data == null) {
            throw new KnxCommunicatorException("Unable to get DomainAddress from Product SN: " + sn.toString(),
                    KnxCommunicationExceptionCode.ERROR_MEDIA);
        }
        // Returns the answer's data bytes unchanged; no length or content check is made here.
        return responseL_Data.getDataLong();

    }

}
