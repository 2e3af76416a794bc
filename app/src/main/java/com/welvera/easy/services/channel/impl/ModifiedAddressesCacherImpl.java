/*
 * Keeps an in-memory, editable copy of datapoint group addresses and address translations, loaded
 * once from the channel DAO and the KNX coupler service in the constructor. Addresses sit in two
 * maps keyed by datapoint id: one for every datapoint that has addresses, and one for output
 * datapoints only. For an output datapoint both maps hold the same Set instance, so an edit
 * through either map shows in both. Most public methods are synchronized, which serializes access
 * to the HashSet values, and translation lookups go to the coupler service with the cached
 * translation map passed in.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.channel.ModifiedAddressesCacher;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifiedAddressesCacherImpl implements ModifiedAddressesCacher {

    Logger logger = LoggerFactory.getLogger(this.getClass());

    private ChannelDAO channelDao;

    private KnxCouplerService knxCouplerService;

    /**
     * Maps a datapoint id to its current address set; an entry is dropped as soon as its set
     * becomes empty.
     */
    private Map<Long, Set<GroupAddress>> modifiedDatapointAddresses;

    /**
     * Holds only output datapoints and shares the very same Set objects as the datapoint map;
     * getTransmittersWithAddress scans only this map.
     */
    private Map<Long, Set<GroupAddress>> modifiedTransmitterAddresses;

    /**
     * Translations keyed by extended address; it starts as a copy of the coupler service's
     * translations and then changes only through putTranslation and removeTranslation.
     */
    private Map<ExtendedGroupAddress, GroupAddress> modifiedTranslations;

    /**
     * Standard constructor.
     *
     * @param channelDao
     * @param knxCouplerService
     */
    public ModifiedAddressesCacherImpl(ChannelDAO channelDao, KnxCouplerService knxCouplerService) {
        this.channelDao = channelDao;
        this.knxCouplerService = knxCouplerService;

        initAddressesAndTranslationsFromConfig(channelDao, knxCouplerService);
    }

    @Override
    public void clean() {
        // Empties the cache without reloading the configuration, so afterwards lookups behave as
        // if no datapoint had addresses and no translation existed.
        modifiedDatapointAddresses.clear();
        modifiedTransmitterAddresses.clear();
        modifiedTranslations.clear();
    }

    private void initAddressesAndTranslationsFromConfig(ChannelDAO channelDao, KnxCouplerService knxCouplerService) {
        modifiedDatapointAddresses = new ConcurrentHashMap<>();
        modifiedTransmitterAddresses = new ConcurrentHashMap<>();
        modifiedTranslations = new ConcurrentHashMap<>();

        // Each non-empty address set is copied into a fresh HashSet, so later edits here do not
        // touch the set held by the datapoint.
        for (Channel channel : channelDao.getChannels(null)) {
            for (DataPoint dataPoint : channel.getDatapointList()) {
                if (!CollectionUtils.isNullOrEmpty(dataPoint.getAddressSet())) {
                    addAddressesToDatapoint(new HashSet<>(dataPoint.getAddressSet()), dataPoint);
                }
            }
        }
        // putAll copies the entries, so later puts and removes on this map do not reach the
        // coupler service's map.
        modifiedTranslations.putAll(knxCouplerService.getTranslations());
    }

    @Override
    public synchronized boolean addAddressToDatapoint(Long datapointId, GroupAddress address) {
        if (datapointId == null) {
            return false;
        }
        Set<GroupAddress> addresses = modifiedDatapointAddresses.get(datapointId);
        // First edit for an uncached datapoint: the new set starts empty, is registered under the
        // id, and is also registered as a transmitter set when the DAO reports the datapoint as an
        // output; if the DAO returns null, only the datapoint map gets it.
        if (addresses == null) {
            addresses = new HashSet<>();
            modifiedDatapointAddresses.put(datapointId, addresses);
            addAddressesToDatapoint(addresses, channelDao.getDatapointById(datapointId));
        }
        // Returns false when the address was already present.
        return addresses.add(address);
    }

    @Override
    public synchronized boolean removeAddressToDatapoint(Long datapointId, GroupAddress address) {
        if (datapointId == null) {
            return false;
        }
        boolean addressRemoved = false;
        if (modifiedDatapointAddresses.containsKey(datapointId)) {
            Collection<GroupAddress> addresses = modifiedDatapointAddresses.get(datapointId);
            addressRemoved = addresses.remove(address);
            // When the last address goes, the id is removed from both maps, so the shared set of
            // an output datapoint leaves no empty transmitter entry behind.
            if (CollectionUtils.isNullOrEmpty(addresses)) {
                modifiedDatapointAddresses.remove(datapointId);
                modifiedTransmitterAddresses.remove(datapointId);
            }
        }
        return addressRemoved;
    }

    private Collection<GroupAddress> getDatapointAddresses(Long datapointId) {
        Set<GroupAddress> addresses = modifiedDatapointAddresses.get(datapointId);
        if (addresses == null) {
            addresses = new HashSet<>();
            modifiedDatapointAddresses.put(datapointId, addresses);

            DataPoint datapoint = channelDao.getDatapointById(datapointId);
            if (datapoint != null && datapoint.isOutput()) {
                modifiedTransmitterAddresses.put(datapointId, addresses);
            }
        }
        return addresses;
    }

    /**
     * Stores the given set itself, not a copy, under the datapoint's id; a null datapoint leaves
     * both maps untouched.
     */
    private void addAddressesToDatapoint(Set<GroupAddress> addresses, DataPoint datapoint) {
        if (datapoint != null) {
            modifiedDatapointAddresses.put(datapoint.getId(), addresses);

            if (datapoint.isOutput()) {
                modifiedTransmitterAddresses.put(datapoint.getId(), addresses);
            }
        }
    }

    @Override
    public synchronized Collection<GroupAddress> getAddresses(Long datapointId) {
        // Returns a copy, either an ArrayList of the cached addresses or an empty HashSet for an
        // unknown id, so callers cannot alter the cache through the result.
        return modifiedDatapointAddresses.get(datapointId) != null ? new ArrayList<>(getDatapointAddresses(datapointId)) : new HashSet<>();
    }

    @Override
    public synchronized GroupAddress getFirstTranslation(GroupAddress address) {
        // Looks up in the cached translations, not in the coupler service's own.
        return knxCouplerService.getFirstTranslation(modifiedTranslations, address);
    }

    @Override
    public synchronized GroupAddress putTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) {
        return modifiedTranslations.put(rfAddress, tpAddress);
    }

    @Override
    public synchronized GroupAddress removeTranslation(GroupAddress address) {
        // The entry is removed only when the cached first translation equals the coupler service's
        // own first translation for the address; otherwise nothing changes and null is returned.
        // An extended address is itself a key and is removed directly, while for a plain address
        // the found translation is used as the key.
        GroupAddress translation = getFirstTranslation(address);
        if (translation != null && translation.equals(knxCouplerService.getFirstTranslation(address))) {
            if (address instanceof ExtendedGroupAddress) {
                modifiedTranslations.remove(address);
            } else {
                modifiedTranslations.remove(translation);
            }
            return translation;
        } else {
            return null;
        }
    }

    @Override
    public synchronized Collection<DataPoint> getTransmittersWithAddress(GroupAddress address) {
        Collection<DataPoint> transmittersWithAddress = new HashSet<>();
        // The candidates are the address itself plus its cached translations, each kept only if it
        // may belong to a transmitter. Each transmitter's set is intersected with them on a copy,
        // so the cache is unchanged, and a non-empty intersection adds the datapoint. Example:
        // candidates {A, B} and a transmitter holding {B, C} leave {B}, so that transmitter is
        // included.
        Collection<GroupAddress> transmitterAddresses = getTransmitterAddresses(address);
        for (Map.Entry<Long, Set<GroupAddress>> transmitterAndAddresses : modifiedTransmitterAddresses.entrySet()) {
            Collection<GroupAddress> addresses = new ArrayList<>(transmitterAndAddresses.getValue());
            addresses.retainAll(transmitterAddresses);
            if (!CollectionUtils.isNullOrEmpty(addresses)) {
                transmittersWithAddress.add(channelDao.getDatapointById(transmitterAndAddresses.getKey()));
            }
        }
        return transmittersWithAddress;
    }

    private Collection<GroupAddress> getTransmitterAddresses(GroupAddress address) {
        Collection<GroupAddress> transmitterAddresses = new HashSet<>();
        if (isPossiblyTransmitterAddress(address)) {
            transmitterAddresses.add(address);
        }
        // Translations come from the cached map, so changes made through putTranslation and
        // removeTranslation count here.
        Collection<GroupAddress> translations = CollectionUtils.getMappings(modifiedTranslations, address);
        for (GroupAddress translation : translations) {
            if (isPossiblyTransmitterAddress(translation)) {
                transmitterAddresses.add(translation);
            }
        }
        return transmitterAddresses;
    }

    private boolean isPossiblyTransmitterAddress(GroupAddress address) {
        // A plain GroupAddress always qualifies; an ExtendedGroupAddress qualifies only when the
        // coupler service accepts it in isRfTpAddress.
        return !(address instanceof ExtendedGroupAddress) || knxCouplerService.isRfTpAddress((ExtendedGroupAddress) address ) ;
    }
}
