/*
 * Assigns and verifies the addresses of RF devices, identified by serial number, through a KNX
 * coupler. It is published as an OSGi service component. Each device operation first starts and
 * locks coupler filters built with RfFilterBuilder, then releases them in a finally block, so the
 * lock is freed on both success and failure. Writes and checks share one send path,
 * writeDoACommand, and a byte code picks the variant. Checks then read the DoA responses and match
 * a record by serial number plus either the individual address or the coupler's domain address.
 * KNX failures are wrapped in RfException with a code that tells the caller which step failed.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.GroupAddressConstants;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.address.exception.RfException;
import com.welvera.easy.address.exception.RfExceptionCode;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.coupler.CouplerFiltersControllerService;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.knx.coupler.RfFilterBuilder;
import com.welvera.easy.services.address.RfAddressingService;
import com.welvera.knxng.common.AbstractKnxException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class RfAddressingServiceImpl implements RfAddressingService {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    KnxCommunicator communicator;

    @Reference
    KnxCouplerService couplerService;

    @Reference
    CouplerFiltersControllerService couplerFiltersControllerService;

    private static final String ACTION_WRITE = "write";
    private static final String ACTION_CHECK = "check";
    /**
     * MessageFormat fills {0} with the action, {1} with the address and {2} with the serial
     * number, and prints null arguments as "null", e.g. "The write of an address null on sn …".
     */
    private static final String MESSAGE_ERROR = "The {0} of an address {1} on sn {2} failed";
    
    @Override
    public void configureCouplerStart(SerialNumber sn) throws RfException {

        // Validation runs before the try, so a null serial number never starts or unlocks the
        // filters.
        if (sn == null) {
            throw new RfException("The coupler could not be configured, parameter null",
                    RfExceptionCode.COUPLER_ERROR);
        }

        try {
        	// Unlike the address operations, this filter set also allows system broadcast. The
        	// same serial bytes then go first to configureCouplerDomainAddress and then to
        	// configureCouplerFilter with 83.
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withSystemBroadcastAllowed().withP2pBroadcastRouted().withLocalizationMode().build());
            couplerService.configureCouplerDomainAddress(sn.getBytes());
            couplerService.configureCouplerFilter(83, sn.getBytes());
        } catch (AbstractKnxException e) {
            throw new RfException("The coupler could not be configured", e, RfExceptionCode.COUPLER_ERROR);
        }
        finally {
            // Runs whether the coupler calls succeed or the wrapped RfException is thrown, so the
            // lock taken above is always released.
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    @Override
    public void writeDoA(SerialNumber serialNumber, IndividualAddress doa) throws RfException {
        // writeDoA and writeIndividualAddress differ only in this code byte; -18 also makes
        // writeAddress refresh the coupler domain address before sending.
        writeAddress((byte) -18, serialNumber, doa);
    }

    @Override
    public void writeIndividualAddress(SerialNumber serialNumber, IndividualAddress individualAddress)
            throws RfException {
    	writeAddress((byte) -34, serialNumber, individualAddress);
    }

    private void writeAddress(
    						byte daaOrDoaCode,
    						SerialNumber serialNumber,
    						IndividualAddress individualAddress)throws RfException {

        // A null argument is reported as MEDIA_ERROR before any filter is started.
        if ((serialNumber == null) || individualAddress == null) {
            throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_WRITE, individualAddress, serialNumber),
                    RfExceptionCode.MEDIA_ERROR);
        }
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        	//For DoA command, configure coupler domain address before sending commands
        	if(daaOrDoaCode == -18){
        		// The value getDomainAddress returns is written back through
        		// configureCouplerDomainAddress, the same pair configureCouplerEnd uses, before
        		// the command goes out.
        		byte[] dom = couplerService.getDomainAddress();
        		couplerService.configureCouplerDomainAddress(dom);
        	}
            couplerService.writeDoACommand(
            		daaOrDoaCode, serialNumber, individualAddress);
        } catch (AbstractKnxException e) {
            // Write failures map to MEDIA_ERROR, while the same failure during a check maps to
            // CHECK_FAILED.
            throw new RfException(
                    MessageFormat.format(MESSAGE_ERROR, ACTION_WRITE, individualAddress, serialNumber), e,
                    RfExceptionCode.MEDIA_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }

    }
    
    /**
     * Sends the check command and reads the responses in one locked filter window. It returns
     * false when nothing matches or when the code is neither -36 nor -20.
     */
    private boolean checkDoAResponse(
            byte daxxCode,
            SerialNumber sn,
            IndividualAddress individualAddress) throws RfException {

        if ((sn == null) || individualAddress == null) {
            throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_CHECK, individualAddress, sn),
                    RfExceptionCode.MEDIA_ERROR);
        }
        // Stays false for an empty response list and for any code other than the two checked
        // below.
        boolean isVerified = false;
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        		couplerService.writeDoACommand(daxxCode, sn, individualAddress);
            // Read right after the command, while the filters are still locked.
            List<DoaResponse> records = couplerService.readDoAResponse();

            //Check sn+address in the DoA Response
            if(daxxCode == -36){
            	isVerified = isRecordsContainsSnAndIA(sn, individualAddress, records);

            //Check sn+domain address in the DoA Response
            }else if(daxxCode == -20){
                // The individual address is not used in this branch, but the null check above
                // still requires it.
                isVerified = isRecordsContainsSnAndDoA(sn, records);
            }
        } catch (AbstractKnxException e) {
            throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_CHECK, individualAddress, sn), e,
                    RfExceptionCode.CHECK_FAILED);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return isVerified;
    }

    @Override
    public boolean checkIndividualAddress(SerialNumber sn, IndividualAddress individualAddress) throws RfException {
        return checkDoAResponse((byte) -36, sn, individualAddress);
    }

    /**
     * Both values must match in the same record, and the first such record ends the loop. For
     * example, a record with the right address but another serial number does not count.
     */
    private boolean isRecordsContainsSnAndIA(
                            SerialNumber sn,
                            IndividualAddress individualAddress,
                            List<DoaResponse> records) {

        for (DoaResponse doaResponse : records) {
            if ((doaResponse.getIndividualAddress().equals(individualAddress)) &&
                    (doaResponse.getSerialNumber().equals(sn))) {
                return true; // return true if found
            }
        }
        return false; // return false when not found
    }


    /**
     * Domain addresses are byte arrays, so they are compared by content with Arrays.equals;
     * getDomainAddress is called again for every record.
     */
    private boolean isRecordsContainsSnAndDoA(
            SerialNumber sn,
            List<DoaResponse> records) {

        for (DoaResponse doaResponse : records) {
            if ((Arrays.equals(doaResponse.getDomainAddress(), couplerService.getDomainAddress())) &&
                    (doaResponse.getSerialNumber().equals(sn))) {
                return true; // Found
            }
        }
        return false; // Not found
    }

    @Override
    public boolean checkDoA(SerialNumber sn, IndividualAddress individualAddress) throws RfException {
        return checkDoAResponse((byte) -20, sn, individualAddress);
    }

    @Override
    public void configureCouplerEnd() throws RfException {
        // No filter lock is taken here; only availability is checked before configuring.
        if (!couplerService.isCouplerAvailable()) {
            throw new RfException("The coupler doesn't exist.", RfExceptionCode.NO_COUPLER);
        }
        try {
            couplerService.configureCouplerDomainAddress(couplerService.getDomainAddress());
            // Passes the same 83 that configureCouplerStart uses, with EMPTY_SERIAL_NUMBER in
            // place of a device serial.
            couplerService.configureCouplerFilter(83,
                    GroupAddressConstants.EMPTY_SERIAL_NUMBER);
        } catch (AbstractKnxException e) {
            throw new RfException("The coupler could not be configured", e, RfExceptionCode.COUPLER_ERROR);
        }

    }

    @Override
    public void setRfProductConfigType(IndividualAddress address) throws RfException {

        if (address == null) {
            throw new RfException("Theset of product in Mode TX100 failed : parameter null",
                    RfExceptionCode.MEDIA_ERROR);
        }
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        	// Sends PID_CONFIG_TYPE_TX100 as one element starting at element 1, addressed directly
        	// to the product.
        	communicator.propertyWrite(address, // Product addr
                    0x01, 238, // Configuration property id
                    0x01, 0x01, // nbelem & startElem
                    KnxCommunicationConstants.PID_CONFIG_TYPE_TX100);
        } catch (AbstractKnxException e) {
            // A failed write is reported to the caller as MEDIA_ERROR.
            throw new RfException("Can't Configure Product on address " + address, e,
                    RfExceptionCode.MEDIA_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    @Override
    public SerialNumber readSerialNumber(IndividualAddress address) throws RfException {
        byte[] serial2 = null;
        SerialNumber serial = null;
        try {
        	couplerFiltersControllerService.startAndLockFilters(
        			new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // The null check comes after the filters are locked, so the finally block still
            // unlocks them when this returns null.
            if (address == null) {
                return null;
            }
            serial2 = communicator.propertyRead(address, // productAddress
                    0x00, 11, // Serial number property id
                    0x01, 0x01 // nbelem & startElem
                    );
            // Keeps reply bytes 4 to 9 as a 6-byte serial. A reply shorter than 4 bytes makes
            // copyOfRange throw ArrayIndexOutOfBoundsException, which is caught below; a reply of
            // 4 to 9 bytes is zero-padded to 6.
            serial = new SerialNumber(Arrays.copyOfRange(serial2, 4, 10));

        } catch (AbstractKnxException | ArrayIndexOutOfBoundsException e) {
            throw new RfException("Can't read serial number on address " + address, e,
                    RfExceptionCode.MEDIA_ERROR);
        }
        finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return serial;
    }

    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    protected void unbindCommunicator(KnxCommunicator communicator) {
        // Clears the field only if it still holds the instance being unbound, so a late unbind of
        // a replaced service leaves the new one in place.
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

    protected void bindCouplerService(KnxCouplerService service) {
        this.couplerService = service;
    }

    protected void unbindCouplerService(KnxCouplerService service) {
        if (this.couplerService == service) {
            this.couplerService = null;
        }
    }

    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
        this.couplerFiltersControllerService = service;
    }

    protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
        if (this.couplerFiltersControllerService == service) {
            this.couplerFiltersControllerService = null;
        }
    }

}
