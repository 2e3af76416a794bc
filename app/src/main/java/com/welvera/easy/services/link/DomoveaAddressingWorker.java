/*
 * Declares adding and removing RfRf link supervision, either for one push-button channel's data
 * point or for a whole collection of automatic links. Every method may throw AddressingException.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.link.Link;

import java.util.Collection;

public interface DomoveaAddressingWorker {
    
    public void removeRfRfLinksSupervision(Channel pushButtonChannel, DataPoint dataPoint) throws AddressingException ;
    
    public void addRfRfLinksSupervision(Channel pushButtonChannel, DataPoint dataPoint) throws AddressingException ;

    public void addRfRfLinksSupervision(Collection<Link> autoLinks) throws AddressingException ;

    public void removeRfRfLinksSupervision(Collection<Link> removeAutoLinksOfKnxChannel) throws AddressingException;


}
