/*
 * Acts as the KNX communicator for media type TP by forwarding each call unchanged to one of four
 * injected communicators: broadcast, point-to-point, point-to-point connected, and multicast. It
 * keeps no state besides these references and the media type. No method adds checks, retries or
 * error translation, so a delegate's exception reaches the caller as thrown. Each reference is set
 * by its bind method and cleared by its unbind method only when the same instance leaves. A call
 * made while the needed reference is null fails with NullPointerException.
 */
package com.welvera.easy.knx.communicator.impl;

import com.welvera.easy.address.DD0;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.exceptions.KnxCommunicatorException;
import com.welvera.easy.knx.communicator.BroadcastCommunicator;
import com.welvera.easy.knx.communicator.MulticastCommunicator;
import com.welvera.easy.knx.communicator.P2PCommunicator;
import com.welvera.easy.knx.communicator.P2PConnectedCommunicator;

import java.util.Collection;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(KnxCommunicator.class)
public class TpKnxCommunicatorImpl implements KnxCommunicator {

    // //-- Internal Communicators
    @Reference
    private KnxMediaService knxMediaService;

    @Reference
    private BroadcastCommunicator broadcastCommunicator;

    @Reference
    private P2PCommunicator p2pCommunicator;

    @Reference
    private MulticastCommunicator multicastCommunicator;

    @Reference
    private P2PConnectedCommunicator p2pConnectedCommunicator;

    /**
     * Set only by activate; nothing in this class reads it.
     */
    protected MediaType mediaType;

    /**
     * Runs on activation and again on every configuration change. It always sets TP and reads no
     * configuration value.
     */
    @Modified
    @Activate
    protected void activate() {
        this.mediaType = MediaType.TP;
    }

    /**
     * Served by the broadcast communicator. With TpBroadcastCommunicatorImpl bound, this sends one
     * read and waits 520 ms before returning the collected addresses.
     */
    public Collection<IndividualAddress> individualAddressesRead() throws KnxCommunicatorException {
        return broadcastCommunicator.individualAddressesRead();
    }

    /**
     * Point-to-point read addressed to the single device at addr, which may return several serial
     * numbers.
     */
    public Collection<SerialNumber> readProductSerialNumbers(IndividualAddress addr) throws KnxCommunicatorException {
        return p2pCommunicator.readSerialNumbers(addr);
    }

    /**
     * Broadcast write with no serial number or target address in the call; which devices take it
     * on is decided on the bus side.
     */
    public void individualAddressWrite(IndividualAddress newAddress) throws KnxCommunicatorException {
        broadcastCommunicator.individualAddressWrite(newAddress);

    }

    /**
     * Broadcast write that the serial number narrows to one product.
     */
    public void individualAddressSerialNumberWrite(SerialNumber sn, IndividualAddress newAddress) throws KnxCommunicatorException {
        broadcastCommunicator.individualAddressSerialNumberWrite(sn, newAddress);
    }

    /**
     * Broadcast read by serial number. It fails with an exception rather than returning null when
     * no answer comes.
     */
    public IndividualAddress individualAddressSerialNumberRead(SerialNumber sn) throws KnxCommunicatorException {
        return broadcastCommunicator.individualAddressSerialNumberRead(sn);

    }

    /**
     * Uses the point-to-point communicator's default timeout.
     */
    public DD0 readDD0(IndividualAddress individualAddress) throws KnxCommunicatorException {
        return p2pCommunicator.readDD0(individualAddress);

    }

    /**
     * Same read with a caller-given timeout. The unit and the handling of negative values are left
     * to the point-to-point communicator.
     */
    public DD0 readDD0(IndividualAddress individualAddress, long timeOut) throws KnxCommunicatorException {

        return p2pCommunicator.readDD0(individualAddress, timeOut);

    }

    /**
     * Returns the raw bytes from the point-to-point communicator without decoding them.
     */
    public byte[] readDD2(IndividualAddress individualAddress) throws KnxCommunicatorException {
        return p2pCommunicator.readDD2(individualAddress);

    }

    @Override
    public void functionPropertyCommand(IndividualAddress individualAddress, int objectIndex, int propertyId, byte[] data) throws KnxCommunicatorException {

        // All function property calls go to the point-to-point communicator, with every argument
        // passed through.
        p2pCommunicator.functionPropertyCommand(individualAddress, objectIndex, propertyId, data);

    }

    @Override
    public byte[] functionPropertyStateRead(IndividualAddress individualAddress, int objectIndex, int propertyId, byte[] data)
            throws KnxCommunicatorException {

        return p2pCommunicator.functionPropertyStateRead(individualAddress, objectIndex, propertyId, data);
    }

    @Override
    public void propertyWrite(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex, byte[] data)
            throws KnxCommunicatorException {

        // Uses the point-to-point communicator's propertyWrite, unlike the next method, which
        // calls its separate propertyWriteWithoutResponse.
        p2pCommunicator.propertyWrite(individualAddress, objectIndex, propertyId, count, startIndex, data);
    }

    public void propertyWriteWithoutResponse(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex, byte[] data)
            throws KnxCommunicatorException {
        p2pCommunicator.propertyWriteWithoutResponse(individualAddress, objectIndex, propertyId, count, startIndex, data);

    }

    @Override
    public byte[] propertyRead(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex)
            throws KnxCommunicatorException {

        // propertyRead and propertyReadStandardFrame take identical arguments but map to different
        // point-to-point methods.
        return p2pCommunicator.propertyRead(individualAddress, objectIndex, propertyId, count, startIndex);
    }

    @Override
    public byte[] propertyReadStandardFrame(IndividualAddress individualAddress, int objectIndex, int propertyId, int count, int startIndex)
            throws KnxCommunicatorException {
        return p2pCommunicator.propertyReadStandardFrame(individualAddress, objectIndex, propertyId, count, startIndex);

    }

    public void linkWrite(IndividualAddress individualAddress, int dptNumber, GroupAddress groupAddress, LinkCommand cmd, boolean transmit)
            throws KnxCommunicatorException {
        // The link command and transmit flag are passed unchanged; this class puts no limits on
        // them.
        p2pCommunicator.linkWrite(individualAddress, dptNumber, groupAddress, cmd, transmit);

    }

    public void factoryReset(IndividualAddress addr) throws KnxCommunicatorException {
        // factoryReset and restart both go to the plain point-to-point communicator.
        p2pCommunicator.factoryReset(addr);

    }

    public void restart(IndividualAddress addr) throws KnxCommunicatorException {
        p2pCommunicator.restart(addr);

    }

    public void restartInConnectedMode(IndividualAddress addr) throws KnxCommunicatorException {
        // Goes to the connected point-to-point communicator, unlike restart, which uses the plain
        // one for the same address.
        p2pConnectedCommunicator.restart(addr);
    }

    public void networkParameterWriteP2P(IndividualAddress address, int objectType, int pID, byte[] data) throws KnxCommunicatorException {
        // Point-to-point network parameter write, as opposed to the broadcast variant below, which
        // takes no address.
        p2pCommunicator.networkParameterWrite(address, objectType, pID, data);
    }

    public void networkParameterWriteBroadcast(int objectType, int pID, byte[] data) throws KnxCommunicatorException {
        broadcastCommunicator.networkParameterWrite(objectType, pID, data);
    }

    public void networkParameterReadP2P(IndividualAddress address, int objectType, int pID, byte[] data) throws KnxCommunicatorException {
        // The method returns void, so any result from the point-to-point read is not passed back;
        // callers see only success or an exception.
        p2pCommunicator.networkParameterRead(address, objectType, pID, data);
    }

    @Override
    public void networkParameterReadBroadcast(int objectType, int pID, byte[] data) throws KnxCommunicatorException {
        // The bytes returned by the broadcast read are discarded here, so callers get only success
        // or an exception.
        broadcastCommunicator.networkParameterRead(objectType, pID, data);

    }

    public void groupValueWrite(GroupAddress groupAddress, int data) throws KnxCommunicatorException {
        // The int and byte[] overloads map to the matching multicast overloads.
        multicastCommunicator.groupValueWrite(groupAddress, data);

    }

    public void groupValueWrite(GroupAddress groupAddress, byte[] data) throws KnxCommunicatorException {
        multicastCommunicator.groupValueWrite(groupAddress, data);

    }

    public byte[] groupValueRead(GroupAddress groupAddress) throws KnxCommunicatorException {
        // Reads the group value through the multicast communicator and returns its bytes
        // unchanged.
        return multicastCommunicator.groupValueRead(groupAddress);

    }

    @Override
    public void domainAddressSerialNumberWrite(SerialNumber sn, byte[] domainAddress) throws KnxCommunicatorException {
        // Broadcast write by serial number; only the local send is checked when
        // TpBroadcastCommunicatorImpl is bound.
        broadcastCommunicator.domainAddressSerialNumberWrite(sn, domainAddress);

    }

    public byte[] domainAddressSerialNumberRead(SerialNumber sn) throws KnxCommunicatorException {

        // Unlike the network parameter broadcast read, this one returns the answer's bytes to the
        // caller.
        return broadcastCommunicator.domainAddressSerialNumberRead(sn);

    }

    public byte[] linkRead(IndividualAddress individualAddress, int absoluteDptNumber, int startIndex) throws KnxCommunicatorException {

        // absoluteDptNumber and startIndex are passed through without range checks.
        return p2pCommunicator.linkRead(individualAddress, absoluteDptNumber, startIndex);

    }

    // //-- Binding/Unbound

    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    /**
     * Each unbind clears its reference only if the departing instance is the one held, so a
     * replacement bound first is kept. The same rule holds for all the unbind methods below.
     */
    protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
        if (this.knxMediaService == knxMediaService) {
            this.knxMediaService = null;
        }
    }

    protected void bindBroadcastCommunicator(BroadcastCommunicator broadcastCommunicator) {
        this.broadcastCommunicator = broadcastCommunicator;
    }

    protected void unbindBroadcastCommunicator(BroadcastCommunicator broadcastCommunicator) {
        if (this.broadcastCommunicator == broadcastCommunicator) {
            this.broadcastCommunicator = null;
        }
    }

    protected void bindP2pCommunicator(P2PCommunicator p2pCommunicator) {
        this.p2pCommunicator = p2pCommunicator;
    }

    protected void unbindP2pCommunicator(P2PCommunicator p2pCommunicator) {
        if (this.p2pCommunicator == p2pCommunicator) {
            this.p2pCommunicator = null;
        }
    }

    protected void bindMulticastCommunicator(MulticastCommunicator multicastCommunicator) {
        this.multicastCommunicator = multicastCommunicator;
    }

    protected void unbindMulticastCommunicator(MulticastCommunicator multicastCommunicator) {
        if (this.multicastCommunicator == multicastCommunicator) {
            this.multicastCommunicator = null;
        }
    }

    protected void bindP2pConnectedCommunicator(P2PConnectedCommunicator p2pConnectedCommunicator) {
        this.p2pConnectedCommunicator = p2pConnectedCommunicator;
    }

    protected void unbindP2pConnectedCommunicator(P2PConnectedCommunicator p2pConnectedCommunicator) {
        if (this.p2pConnectedCommunicator == p2pConnectedCommunicator) {
            this.p2pConnectedCommunicator = null;
        }
    }

}
