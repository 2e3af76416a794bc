package com.welvera.easy.knx.communication;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.P2PConnectedService;

/**
 * KNX Media Service interface.
 *
 * @category API
 */
public interface KnxMediaService {
    /**
     * Connects to KNX network.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    void connect() throws KnxMediaServiceException;

    /**
     * Disconnects from KNX network.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    void disconnect() throws KnxMediaServiceException;

    /**
     * Verify if the connection state is ready.
     *
     * @return true if the connection state is ready.
     */
    boolean isConnected();

    /**
     * reset KNX Media service
     *
     * @throws KnxMediaServiceException
     *             KNX media service exception
     */
    void reset() throws KnxMediaServiceException;

    /**
     * Set the IndividualAddress value.
     *
     * @param address
     *            : new Individual Address.
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    void setPhysicalAddress(IndividualAddress address) throws KnxMediaServiceException;

    /**
     * Set the knx connection state
     * .
     *
     * @param connectionState
     *            on KNX connection state
     * @throws KnxMediaServiceException
     *             exception
     */
    void setKnxConnectionState(boolean connectionState) throws KnxMediaServiceException;

    /**
     * get the IndividualAddress value of media services.
     *
     * @return current media service IA.
     */
    IndividualAddress getPhysicalAddress();

    /**
     * DataRequest operation of KNX media services.
     *
     * @param dataRequest
     *            L_Data_cEMI to send.
     * @return true if transmition to KNX success.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    boolean dataRequestOnDataLink(L_Data_cEMI dataRequest) throws KnxMediaServiceException;

    /**
     * DataRequest operation of KNX media services.
     *
     * @param dataRequest
     *            L_Data_cEMI to send.
     * @return true if transmition to KNX success.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    boolean rawDataRequestOnDataLink(L_Data_cEMI dataRequest) throws KnxMediaServiceException;

    /**
     * DataRequest Operation from KNX media services with request-response.
     *
     * @param frame
     *            L_Data_cEMI frame.
     * @return L_Data_cEMI response.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame) throws KnxMediaServiceException;

    /**
     * DataRequest Operation from KNX media services with request-response.
     *
     * @param frame
     *            L_Data_cEMI frame.
     * @param timeout
     *            milli second to wait for frame response
     * @return L_Data_cEMI response.
     *
     * @throws KnxMediaServiceException
     *             KNX Media Service exception
     */
    L_Data_cEMI dataRequestOnResquestResponseService(L_Data_cEMI frame, long timeout) throws KnxMediaServiceException;

    /**
     * Get the P2PConnectedService
     *
     * @return P2PConnectedService the P2PConnectedService initialized or not
     */
    P2PConnectedService getP2pConnectedService();

    /**
     * Check if the KNX Bus state is ok
     * 
     * @return true if the KNX bus state is ok
     */
    boolean checkKnxBusState();
}
