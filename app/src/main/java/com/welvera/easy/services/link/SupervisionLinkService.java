/*
 * Declares the supervision checks and updates for channels: whether a group address is a
 * supervision address, adding or removing a channel's exportable flag or exportable information,
 * and whether a channel is supervised according to its group addresses. Only
 * addOrRemoveExportableInfos declares AddressingException.
 */
package com.welvera.easy.services.link;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;

public interface SupervisionLinkService {

    boolean isASupervisionGroupAddress(GroupAddress groupAddress);

    void addOrRemoveExportableInfos(Channel channel) throws AddressingException;

    void addExportableFlag(Channel channel);

    void removeExportableFlag(Channel channel, boolean isTransmission);

    Boolean isSupervisedAccordingToGroupAddress(Channel channel);


}
