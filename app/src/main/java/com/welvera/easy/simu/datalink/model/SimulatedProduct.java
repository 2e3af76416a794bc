/*
 * Holds the state of one simulated device: serial number, individual address, DD2, a connected
 * flag, property values and group addresses. Properties live in a two-level table from Key(object
 * index, property id) to element index to bytes, and group addresses in a table from Key(object
 * index, datapoint number) to an ordered list. Setters and the add, get and remove methods edit
 * these tables in place, and toMap and fromMap convert the whole state to and from nested
 * string-keyed maps whose node names are "objectIndex.secondNumber". Equality, hash and ordering
 * depend on the serial number alone, so instances with the same serial count as the same product
 * whatever their tables hold.
 */
package com.welvera.easy.simu.datalink.model;

import static com.welvera.osgi.fw.utils.collection.CollectionUtils.isMapNullOrEmpty;
import static com.welvera.osgi.fw.utils.collection.CollectionUtils.isNullOrEmpty;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

/**
 * This class contains the properties od a simulated product :
 * <ul>
 * <li>the serial number (common to all versions of the same product)</li>
 * <li>the individual address of the product and his application</li>
 * </ul>
 *
 */
public class SimulatedProduct implements MappableEntity, Comparable<SimulatedProduct> {
    
    /** dot separator */
    private static final String NODE_NAME_SEPARATOR = ".";
    private static final long serialVersionUID = 1L;

    /**
     * Caps how many addresses a single getGroupAddresses call returns.
     */
    private static final byte MAX_NUMBER_GA_IN_SEC_RESPONSE = 6;
    
    private final static String PROPERTIES_NODE_NAME = "properties";
    private final static String GROUP_ADDRESSES_NODE_NAME = "groupAddresses";
    private final static String DD2_NODE_NAME = "DD2";
    /**
     * Key of the connected flag in the persisted map; when it is absent, fromMap falls back to
     * true.
     */
    private final static String CONNECTED = "CONNECTED";

    /**
     * The serialNumber.
     */
    private SerialNumber serialNumber;
    
    /**
     * The individualAddress.
     */
    private IndividualAddress individualAddress;
    
    /**
     * The DD2.
     */
    private DD2 dd2;
    
    /**
     * The properties.
     * The key sis Interface object number and index.
     */
    private Map<Key,Map<Integer, byte[]>> properties = new HashMap<Key,Map<Integer, byte[]>>();
    
    /** The group addresses. The key is datapoint number */
    private Map<Key,List<GroupAddress>> groupAddresses = new HashMap<Key,List<GroupAddress>>();
    
    /**
     * Is product connected and response to the FDs
     */
    private boolean connected = true;

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    /**
     * Also stores the serial bytes as the single element of property 0x0b of object 0 at index 1,
     * because Arrays.asList on one byte[] yields a one-item list; getProperty(0, 0x0b, 1, 1) then
     * returns them. The serial number must not be null, since its bytes are read here.
     */
    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
        addProperty(0, 0x0b, 1, Arrays.asList(serialNumber.getBytes()));
    }

    public IndividualAddress getIndividualAddress() {
        return individualAddress;
    }

    public void setIndividualAddress(IndividualAddress individualAddress) {
        this.individualAddress = individualAddress;
    }

    public DD2 getDd2() {
        return dd2;
    }

    public void setDd2(DD2 dd2) {
        this.dd2 = dd2;
    }
    
    /**
     * Walks indices startIndex to startIndex + count - 1 and keeps only values that exist and are
     * non-empty, so the result can hold fewer than count items and gaps close up: with indices 1,
     * 2 and 4 stored, startIndex 1 and count 4 give three arrays. An unknown key, or a count of
     * zero or less, yields an empty list.
     */
    public List<byte[]> getProperty(int objectIndex, int propertyId, int count, int startIndex) {
        List<byte[]> returnedProperties = new ArrayList<>();
        Map<Integer, byte[]> propertiesOfId = properties.get(new Key(objectIndex,propertyId));
        if (isMapNullOrEmpty(propertiesOfId)) {
            return returnedProperties;
        }
        for (int index = startIndex; index < startIndex + count; index += 1) {
            byte[] propertyOfIndex = propertiesOfId.get(index);
            if (propertyOfIndex != null && propertyOfIndex.length > 0) {
                returnedProperties.add(propertyOfIndex);
            }
        }
        return returnedProperties;
    }

    /**
     * A list with no non-null element is ignored entirely, so no empty inner map is created for
     * the key; otherwise values overwrite any already stored at the same indices.
     */
    public void addProperty(int objectIndex, int propertyId, int startIndex, List<byte[]> propertyList) {
        if (!containsOneProperty(propertyList)) {
            return;
        }
        Map<Integer, byte[]> propertiesOfId = getPropertiesOfId(new Key(objectIndex, propertyId));
        setProperties(startIndex, propertyList, propertiesOfId);
    }

    private boolean containsOneProperty(List<byte[]> propertyList) {
        if (propertyList == null) {
            return false;
        }
        for (byte[] property : propertyList) {
            if (property != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The index counter advances only for non-null entries, so nulls are dropped and later values
     * move down: [a, null, b] at startIndex 3 is stored as 3 to a and 4 to b.
     */
    private void setProperties(int startIndex, List<byte[]> propertyList, Map<Integer, byte[]> propertiesOfId) {
        int index = 0;
        for (byte[] property : propertyList) {
            if (property != null) {
                propertiesOfId.put(startIndex + (index++), property);
            }
        }
    }

    /**
     * Creates and registers the inner map on first use, so the caller can always write into the
     * map it gets back.
     */
    private Map<Integer, byte[]> getPropertiesOfId(Key key) {
        Map<Integer, byte[]> propertiesOfId = null;
        if (properties.containsKey(key)) {
            propertiesOfId = properties.get(key);
        } else {
            propertiesOfId = new HashMap<Integer, byte[]>();
            properties.put(key, propertiesOfId);
        }
        return propertiesOfId;
    }
    
    /**
     * Returns at most MAX_NUMBER_GA_IN_SEC_RESPONSE addresses starting at list position startIndex
     * and stops at the end of the list: with ten addresses and startIndex 6, positions 6 to 9 come
     * back. A start past the end, or an unknown key, gives an empty list.
     */
    public List<GroupAddress> getGroupAddresses(int objectIndex, int datapointNumber, int startIndex) {
        List<GroupAddress> datapointReturnedGA = new ArrayList<GroupAddress>();
        List<GroupAddress> datapointAllGA = groupAddresses.get(new Key(objectIndex, datapointNumber));
        if (isNullOrEmpty(datapointAllGA)) {
            return datapointReturnedGA;
        }
        for (int index = startIndex; index < startIndex + MAX_NUMBER_GA_IN_SEC_RESPONSE && datapointAllGA.size() > index; index += 1) {
            datapointReturnedGA.add(datapointAllGA.get(index));
        }
        return datapointReturnedGA;
    }
    
    /**
     * Null stands both for an unknown key and for an index at or beyond the list size.
     */
    public GroupAddress getGroupAddress(int objectIndex, int datapointNumber, int index) {
        List<GroupAddress> datapointAllGA = groupAddresses.get(new Key(objectIndex, datapointNumber));
        if (isNullOrEmpty(datapointAllGA) || !(datapointAllGA.size() > index)) {
            return null;
        }
        return datapointAllGA.get(index);
    }
    
    /**
     * Numbers all addresses of the object in one sequence and returns a one-entry map from
     * datapoint number to the address at position iterator: with datapoint 1 holding [a, b] and
     * datapoint 3 holding [c], iterator 2 gives {3: c}. An iterator beyond the total gives an
     * empty map, and the matched address must be an ExtendedGroupAddress because of the cast.
     */
    public Map<Integer, ExtendedGroupAddress> getGroupAddress(int objectIndex, int iterator) {
        return getGroupAddressByIndex(getGroupAddressesByObjectIndex(objectIndex),iterator);
    }

    private Map<Integer, ExtendedGroupAddress> getGroupAddressByIndex(Map<Integer, List<GroupAddress>> groupAddressesWithObjectIndex,
            int iterator) {
        Map<Integer, ExtendedGroupAddress> groupAddress = new HashMap<Integer, ExtendedGroupAddress>();
        ArrayList<Integer> sortedDataPointNumber = new ArrayList<Integer>(groupAddressesWithObjectIndex.keySet());
        // The HashMap has no key order, so without this sort the numbering across datapoints would
        // depend on hashing.
        Collections.sort(sortedDataPointNumber);
        int groupAddressPosition = 0;
        for (Integer datapointNumber : sortedDataPointNumber) {
            List<GroupAddress> groupAddressesWithDataPointList = groupAddressesWithObjectIndex.get(datapointNumber);
            for (GroupAddress extendedGroupAddress : groupAddressesWithDataPointList) {
                if (groupAddressPosition++ == iterator) {
                    groupAddress.put(datapointNumber,(ExtendedGroupAddress) extendedGroupAddress);
                    return groupAddress;
                }
            }
        }
        return groupAddress;
    }

    /**
     * For group-address keys, Key.startIndex holds the datapoint number, so the result maps each
     * datapoint number to that datapoint's own stored list.
     */
    private Map<Integer, List<GroupAddress>> getGroupAddressesByObjectIndex(int objectIndex) {
        Map<Integer, List<GroupAddress>> groupAddressesWithObjectIndex = new HashMap<>();
        for (Entry<Key, List<GroupAddress>> groupAddressEntry : groupAddresses.entrySet()) {
            if (groupAddressEntry.getKey().objectIndex == objectIndex) {
                groupAddressesWithObjectIndex.put(groupAddressEntry.getKey().startIndex, groupAddressEntry.getValue());

            }
        }
        return groupAddressesWithObjectIndex;
    }
    
    /**
     * An address already present by equals is rejected with false. A new key gets an ArrayList
     * copy because the list from Arrays.asList is fixed-size, and a later add to it would throw
     * UnsupportedOperationException.
     */
    public boolean addGroupAddress(int objectIndex, int datapointNumber, GroupAddress groupAddress) {
        Key key = new Key(objectIndex, datapointNumber);
        if (groupAddresses.containsKey(key)) {
            if (!groupAddresses.get(key).contains(groupAddress)) {
                return groupAddresses.get(key).add(groupAddress);
            }
            return false;
        }
        groupAddresses.put(key, new ArrayList<GroupAddress>(Arrays.asList(groupAddress)));
        return true;
     }
    
    /**
     * Returns false for an unknown key; removing the last address leaves an empty list under the
     * key, which toMap still writes out.
     */
    public boolean removeGroupAddress(int objectIndex, int datapointNumber, GroupAddress groupAddress) {
        if (groupAddresses.containsKey(new Key(objectIndex, datapointNumber))) {
            return groupAddresses.get(new Key(objectIndex, datapointNumber)).remove(groupAddress);
        }
        return false;
     }
    
    public void removeAllGroupAddresses() {
        groupAddresses.clear();
    }
    
    /**
     * Key of both tables: the second number is a property id in properties and a datapoint number
     * in groupAddresses. equals and hashCode compare both numbers, which is what lets a freshly
     * built Key find a stored entry.
     */
    private class Key {
        
        private int objectIndex;
        private int startIndex;
        
        private Key(int objectIndex, int startIndex) {
            this.objectIndex = objectIndex;
            this.startIndex = startIndex;
        }
        
        /**
         * Inverse of getNodeName: "3.12" gives object index 3 and second number 12. The dot is
         * escaped because split takes a regular expression in which a bare dot matches any
         * character; a non-numeric part throws NumberFormatException.
         */
        private Key(String nodeName) {
            String[] split = nodeName.split("\\" + NODE_NAME_SEPARATOR);
            this.objectIndex = Integer.valueOf(split[0]);
            this.startIndex = Integer.valueOf(split[1]);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + objectIndex;
            result = prime * result + startIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equals = false;
            if (this == obj) {
                equals = true;
            } else if (obj instanceof Key) {
                Key other = (Key) obj;
                if (objectIndex == other.objectIndex && startIndex == other.startIndex) {
                    equals = true;
                }
            }
            return equals;
        }
        
        protected String getNodeName() {
            StringBuilder sb = new StringBuilder();
            sb.append(String.valueOf(objectIndex));
            sb.append(SimulatedProduct.NODE_NAME_SEPARATOR);
            sb.append(String.valueOf(startIndex));

            return sb.toString();
        }
    }
    
    /**
     * Serial number and individual address entries are merged into the top level rather than
     * nested; serialNumber, individualAddress and dd2 must all be set, because each is
     * dereferenced here.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        Map<String, Object> toMap = new HashMap<String, Object>();
        
        toMap.putAll(serialNumber.toMap());
        toMap.putAll(individualAddress.toMap());
        toMap.put(DD2_NODE_NAME, dd2.getBytes());
        toMap.put(CONNECTED, connected);
        toMap.put(PROPERTIES_NODE_NAME, mapProperties(properties));
        toMap.put(GROUP_ADDRESSES_NODE_NAME, mapGroupAddresses(groupAddresses));

        return toMap;
    }
    
    /**
     * Inner keys are list positions as strings, "0", "1" and so on, found with indexOf, and
     * loadGroupAddresses sorts them numerically to rebuild the order. A key with an empty list
     * still produces an entry holding an empty map.
     */
    private Map<String, Object> mapGroupAddresses(Map<Key, List<GroupAddress>> data) {
        Map<String, Object> mappedData = new HashMap<String, Object>();
        for (Entry<Key, List<GroupAddress>> dataEntry : data.entrySet()) {
            Map<String, Object> confGroupAddressesForKey = new HashMap<String, Object>();
            List<GroupAddress> dataEntryValue = dataEntry.getValue();
            for (GroupAddress groupAddress : dataEntryValue) {
                confGroupAddressesForKey.put(String.valueOf(dataEntryValue.indexOf(groupAddress)), groupAddress.getBytes());
            }
            mappedData.put(dataEntry.getKey().getNodeName(), confGroupAddressesForKey);
        }
        return mappedData;
    }
    
    /**
     * Null values are skipped, and a key left with no values is omitted, so empty tables never
     * reach the stored map.
     */
    private Map<String, Object> mapProperties(Map<Key, Map<Integer, byte[]>> data) {
        Map<String, Object> mappedData = new HashMap<String, Object>();
        for (Entry<Key, Map<Integer, byte[]>> dataEntry : data.entrySet()) {
            Map<String, Object> confGroupAddressesForKey = new HashMap<String, Object>();
            for (Entry<Integer, byte[]> groupAddressForKey : dataEntry.getValue().entrySet()) {
                if (groupAddressForKey.getValue() != null) {
                    confGroupAddressesForKey.put(String.valueOf(groupAddressForKey.getKey()), groupAddressForKey.getValue());
                }
            }
            if (!isMapNullOrEmpty(confGroupAddressesForKey)) {
                mappedData.put(dataEntry.getKey().getNodeName(), confGroupAddressesForKey);
            }
        }
        return mappedData;
    }

    @SuppressWarnings({
        "unchecked", "rawtypes"
    })
    @Override
    public void fromMap(Map<String, Object> paramMap) throws PersistenceException {
        serialNumber = new SerialNumber();
        serialNumber.fromMap(paramMap);
        individualAddress = new IndividualAddress();
        individualAddress.fromMap(paramMap);
        connected = true;
        // A map without the flag loads as connected, the same default a new instance has.
        if (paramMap.get(CONNECTED) != null) {
            connected = (Boolean) paramMap.get(CONNECTED);
        }
        dd2 = new DD2((byte[]) paramMap.get(DD2_NODE_NAME));
        loadProperties((Map<String, Object>) paramMap.get(PROPERTIES_NODE_NAME));
        loadGroupAddresses((Map<String, Object>) paramMap.get(GROUP_ADDRESSES_NODE_NAME));
    }

    /**
     * Reverses mapProperties: inner string keys become integer indices, and keys whose inner map
     * is empty are not added.
     */
    private void loadProperties(Map<String, Object> mapProperties) {
        if (mapProperties == null) {
            return;
        }
        for (Entry<String, Object> mapPropertiesEntry : mapProperties.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, byte[]> mapPropertiesEntryValue = (Map<String, byte[]>) mapPropertiesEntry.getValue();
            Map<Integer, byte[]> propertiesForKey = new HashMap<Integer, byte[]>();
            for (Entry<String, byte[]> mapPropertiesEntryValueEntry : mapPropertiesEntryValue.entrySet()) {
                propertiesForKey.put(Integer.valueOf(mapPropertiesEntryValueEntry.getKey()),
                    mapPropertiesEntryValueEntry.getValue());
            }
            if (!isMapNullOrEmpty(propertiesForKey)) {
                properties.put(new Key(mapPropertiesEntry.getKey()), propertiesForKey);
            }
        }
    }
    
    /**
     * Reverses mapGroupAddresses, choosing the address type from the stored byte length.
     */
    private void loadGroupAddresses(Map<String, Object> mapGroupAddresses) {
        if (mapGroupAddresses == null) {
            return;
        }
        for (Entry<String, Object> mapGroupAddressesEntry : mapGroupAddresses.entrySet()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> mapGroupAddressesEntryValue = (Map<String, Object>) mapGroupAddressesEntry.getValue();
            List<GroupAddress> propertiesForKey = new ArrayList<GroupAddress>(mapGroupAddressesEntryValue.size());
            // keys are list positions, so they are ordered numerically
            TreeSet<String> sortedKeys = new TreeSet<String>(Comparator.comparingInt(Integer::parseInt));
            // A plain string order would put "10" before "2", so positions above nine would come
            // back out of place.
            sortedKeys.addAll(mapGroupAddressesEntryValue.keySet());
            for (String mapGroupAddressesEntryValueKey : sortedKeys) {
                byte[] groupAddressBytes = (byte[]) mapGroupAddressesEntryValue.get(mapGroupAddressesEntryValueKey);
                // Two bytes make a GroupAddress, eight an ExtendedGroupAddress, and any other
                // length a Translation, which reads ten bytes.
                if (groupAddressBytes.length == 2) {
                    propertiesForKey.add(new GroupAddress(groupAddressBytes));
                } else if (groupAddressBytes.length == 8) {
                    propertiesForKey.add(new ExtendedGroupAddress(groupAddressBytes));
                } else {
                    propertiesForKey.add(new Translation(groupAddressBytes));
                }
            }
            // An empty inner map still stores an empty list under its key.
            groupAddresses.put(new Key(mapGroupAddressesEntry.getKey()), propertiesForKey);
        }
    }

    @Override
    public String getConfigurable() {
        // Matches the type under which SimulatedProductConfigurable is registered.
        return SimulatedProductConfigurable.SIMULATED_CONFIGURABLE_TYPE;
    }

    @Override
    public String getNodeName() {
        // The node name is the serial string, so each serial number maps to one stored node.
        return serialNumber.toString();
    }

    public boolean getConnected() {
        return connected;
    }
    
    public void setConnected(boolean value) {
        this.connected = value;
    }

    /**
     * Uses only the serial number, matching equals, so a product stays findable in hash
     * collections while its tables change.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SimulatedProduct other = (SimulatedProduct) obj;
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(SimulatedProduct o) {
        return serialNumber.toString().compareTo(o.getSerialNumber().toString());
    }
}
