/*
 * Links supervision group addresses to the supervisable datapoints of a channel, extending an
 * abstract supervision service. For each such datapoint, the address extracted from it decides the
 * path. A null address leads to generating a new one and registering it with its translation
 * through the link request manager. An existing address on an RF channel only gets a translation
 * added. Failures are logged and do not stop the loop, but a failed generation also marks the
 * channel as not exportable. Both dependencies are injected by the component runtime through the
 * bind and unbind methods.
 */
package com.welvera.easy.services.link.impl;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.address.impl.LinkRequestManagerWithChannelPersistence;
import com.welvera.easy.services.link.SupervisionLinkServiceWithoutOptimization;

import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * 
 * Methods to link supervison address and device on a channel
 * 
 *
 */
@Component(immediate=true)
@Service(SupervisionLinkServiceWithoutOptimization.class)
public class SupervisionLinkServiceWithoutOptimizationImpl  extends AbstractSupervisionAddressService implements SupervisionLinkServiceWithoutOptimization {

    @Reference
    private LinkRequestManagerWithChannelPersistence linkRequestManager;


    @Reference
    private ChannelDAO channelDao;

    

    /**
     * @see com.welvera.easy.services.link.SupervisionLinkServiceWithoutOptimization#addSupervisionAddresses
     * */
    @Override
    public void addSupervisionAddresses(Channel channel) {

        // A null channel is a no-op rather than an error.
        if(channel != null) {       
            for(DataPoint dp : channel.getDatapointList()) {
                
                // Non-supervisable datapoints are skipped and left as they are.
                if(dp.isSupervisable()) {
                    addSupervisionAddressToDatapoint(channel, dp,extractSupervisionAddress(dp));
                }
            }
        }
    }

    private void addSupervisionAddressToDatapoint(Channel channel, DataPoint dp, GroupAddress supervisionAddress) {
        // A null extracted address means the datapoint has none yet, so one is generated and
        // registered together with its translation.
        if (null == supervisionAddress) {
            addSupervisionAddressAndTranslation(channel, dp);
        } else if (MediaType.RF.equals(channel.getMediaType())) {

            // Reached only for RF channels that already have an address; a non-RF channel with an
            // existing address falls through both branches and nothing is done.
            try {
                linkRequestManager.addTranslation(channel, dp, supervisionAddress);
            }  catch (AddressingException e) {
                // The error is logged and the caller's loop continues with the next datapoint;
                // unlike a generation failure, the channel keeps its exportable flag.
                logger.error("Error when setting supervision group address in the translation for the channel {}",channel.getId(),e);
            }
        }
    }



    @Override
    protected Collection<GroupAddress> getAddresses(Long datapointId) {
        // Overrides the base class hook by reading the datapoint's group addresses straight from
        // the channel DAO.
        return channelDao.getGroupAddresses(datapointId);
    }

    @Override
    protected void addSupervisionAddressAndTranslation(Channel channel, DataPoint datapoint) {
        try {
            // Generation and registration share one try block, so a failure in either one ends up
            // in the same handler.
            GroupAddress generatedSupervisionGroupAddress = generateGroupAddressForSupervision(channel,datapoint);
            linkRequestManager.addAddressToDatapointWithTranslation(channel, datapoint, generatedSupervisionGroupAddress, "addGroupAddressSupervision");
        }  catch (AddressingException e1) {
            logger.error("Impossible to add supervision groupaddress to the requestManager",e1);
            // The channel is flagged as not exportable because its supervision address could not
            // be set up.
            channel.setExportable(false);
        }
    }

    /**
     * DM. Service dependency (declarative and annotated)
     * 
     * @param linkRequestManager service instance
     */
    protected void bindLinkRequestManager(LinkRequestManagerWithChannelPersistence linkRequestManager) {
        this.linkRequestManager = linkRequestManager;
    }

    protected void unbindLinkRequestManager(LinkRequestManagerWithChannelPersistence persistence) { 
        // Clears the field only when the instance being unbound is the one held, so a late unbind
        // after a rebind does not drop the new reference.
        if(linkRequestManager==persistence) {
            this.linkRequestManager = null;
        }
    }  


    /**
     * DM. Service dependency (declarative and annotated)
     * 
     * @param channelDao service instance
     */
    protected void bindChannelDao(ChannelDAO channelDao) {
        this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO dao) { 
        // Same identity check as for the link request manager: only the currently held DAO is
        // cleared.
        if(channelDao==dao) {
            this.channelDao = null;
        }
    }  

}
