/*
 * Names a Persister for channel addresses and adds no methods beyond persist.
 */
package com.welvera.easy.services.channel;

public interface ChannelAddressPersister extends Persister {
}
