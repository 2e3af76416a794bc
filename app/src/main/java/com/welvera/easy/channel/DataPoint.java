/*
 * Models one data point of a channel: a name, DPT number, catalog id, flags and a concurrent set
 * of group addresses. toMap and fromMap turn it into and out of a string-keyed map under the
 * DATAPOINT_ keys, nesting each group address under its address number written as text. Only name,
 * DPT number, supervisable, catalog id and the addresses make that round trip; subUnit, type,
 * connection codes and the input, output and other flags stay in memory. Equality and hash rest
 * solely on id, which mergePersistenceToCatalog overwrites together with the addresses and DPT
 * number when stored data is laid over a catalog-built instance.
 */
package com.welvera.easy.channel;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.TypeGroupAddress;
import com.welvera.easy.common.PropertiesProcessor;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DataPoint implements MappableEntity {
	/**
	 * Backed by a ConcurrentHashMap, so iterating in getGroupAddressesMap while another thread
	 * adds or removes does not throw ConcurrentModificationException; adding null throws
	 * NullPointerException.
	 */
	private final Set<GroupAddress> groupAddressSet = Collections.newSetFromMap(new ConcurrentHashMap<GroupAddress, Boolean>());

	/**
	 * Random 64 bits from a fresh UUID, possibly negative; fromMap reads no id, so a loaded point
	 * keeps this value until setId or mergePersistenceToCatalog replaces it.
	 */
	private Long id = UUID.randomUUID().getMostSignificantBits();
	private String name;
	private int subUnit;
	private Collection<ConnectionCode> connectionCodeList;
	private Integer dptNumber;
	private Integer catalogId;
	/**
	 * Boxed so an unset direction stays null; isInput and isOutput read null as false.
	 */
	private Boolean input;
	private Boolean output;
	private int type;
	private boolean adaptative;
	private boolean localisation;
	private boolean localisationActuator;
	private boolean oneConnection;
	private boolean oneConnectionWithState;
	private boolean visualisation;
	private boolean supervisable;

	public Collection<ConnectionCode> getConnectionCodes() {
		return connectionCodeList;
	}

	/**
	 * Keeps the caller's collection itself, so later changes to it show through
	 * getConnectionCodes.
	 */
	public void setConnectionCodes(final Collection<ConnectionCode> connectionCodes) {
		this.connectionCodeList = connectionCodes;
	}

	public DataPoint() {
	}

	public DataPoint(String name) {
		this();
		this.name = name;
	}

	public int getSubUnit() {
		return subUnit;
	}

	public void setSubUnit(int subUnit) {
		this.subUnit = subUnit;
	}

	public Integer getDptNumber() {
		return dptNumber;
	}

	public void setDptNumber(Integer dptNumber) {
		this.dptNumber = dptNumber;
	}

	public boolean isInput() {
		return input != null && input.booleanValue();
	}

	public void setInput(boolean input) {
		this.input = Boolean.valueOf(input);
	}

	public boolean isOutput() {
		return output != null && output.booleanValue();
	}

	public void setOutput(boolean output) {
		this.output = Boolean.valueOf(output);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
    public final int hashCode() {
        // Only id counts, so changing id through setId or mergePersistenceToCatalog while the
        // point sits in a hash-based collection makes it unreachable there.
        return Objects.hash(id);
    }
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DataPoint)) {
			return false;
		}
		DataPoint other = (DataPoint) obj;

		return Objects.equals(id, other.id);
	}

	public String getName() {
		return name;
	}

	public Set<GroupAddress> getAddressSet() {
		// Read-only live view: it follows later add, remove and clear calls, and all writes must
		// go through those methods.
		return Collections.unmodifiableSet(groupAddressSet);
	}

	public void setAddressSet(Collection<GroupAddress> addressSet) {
		// Clear then add is two steps, so a concurrent reader can see the set empty or
		// half-filled; a null argument throws after the clear and leaves the set empty.
		this.groupAddressSet.clear();
		this.groupAddressSet.addAll(addressSet);
	}
	public boolean isAdaptative() {
		return adaptative;
	}

	public void setAdaptative(boolean adaptative) {
		this.adaptative = adaptative;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public boolean isLocalisation() {
		return localisation;
	}

	public void setLocalisation(boolean localisation) {
		this.localisation = localisation;
	}

	public boolean isLocalisationActuator() {
		return localisationActuator;
	}

	public void setLocalisationActuator(boolean localisationActuator) {
		this.localisationActuator = localisationActuator;
	}

	public boolean isOneConnection() {
		return oneConnection;
	}

	public void setOneConnection(boolean oneConnection) {
		this.oneConnection = oneConnection;
	}



	public boolean isOneConnectionWithState() {
		return oneConnectionWithState;
	}

	public void setOneConnectionWithState(boolean oneConnectionWithState) {
		this.oneConnectionWithState = oneConnectionWithState;
	}

	public boolean isVisualisation() {
		return visualisation;
	}

	public void setVisualisation(boolean visualisation) {
		this.visualisation = visualisation;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Object> toMap() {
		final Map<String, Object> attributesMap = new HashMap<String, Object>();

        attributesMap.put(ChannelConstants.DATAPOINT_NAME, name);
        attributesMap.put(ChannelConstants.DATAPOINT_DPTNUMBER, dptNumber);

        attributesMap.put(ChannelConstants.DATAPOINT_SUPERVISABLE, supervisable);
        attributesMap.put(ChannelConstants.DATAPOINT_CATALOG_ID, catalogId);


        final Map<String, Object> groupAddressMap = getGroupAddressesMap();
        attributesMap.put(ChannelConstants.DATAPOINT_GROUPADDRESS, groupAddressMap);

		return attributesMap;
	}

	public Map<String, Object> getGroupAddressesMap() {
		final Map<String, Object> groupAddressMap = new HashMap<String, Object>();

        for (GroupAddress groupAddress : groupAddressSet) {
            // The key is the address number as decimal text, for example 2305 becomes "2305",
            // which fromMap turns back with Integer.parseInt; two set entries reporting the same
            // number keep only the one put last.
            groupAddressMap.put(String.valueOf(groupAddress.getAddress()), groupAddress.toMap(groupAddress));
        }
		return groupAddressMap;
	}

	public static boolean isValidProperties(Map<String, Object> properties) {

		boolean valid = true;

		if (properties == null) {
			return false;
		}

		// A value of another type, such as a Long, fails this cast with ClassCastException instead
		// of returning false.
		final Integer dptNumberRef = (Integer) properties.get(ChannelConstants.DATAPOINT_DPTNUMBER);
		valid &= dptNumberRef != null;

		return valid;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {

		// Checked before any field changes, so an invalid map leaves the object as it was.
		if (!isValidProperties(properties)) {
			throw new PersistenceException("The map is not valid.");
		}

		this.dptNumber = (Integer) properties.get(ChannelConstants.DATAPOINT_DPTNUMBER);
		this.name = (String) properties.get(ChannelConstants.DATAPOINT_NAME);
		// A missing or non-Boolean value gives false rather than an exception.
		this.supervisable = Boolean.TRUE.equals(properties.get(ChannelConstants.DATAPOINT_SUPERVISABLE));
		this.catalogId = (Integer) properties.get(ChannelConstants.DATAPOINT_CATALOG_ID);

        // The old addresses are dropped before the nested map is read; if that map is absent the
        // loop throws NullPointerException, leaving the scalar fields updated and the set empty.
        groupAddressSet.clear();

		final Map<String, Object> groupAddressMap = (Map<String, Object>) properties.get(ChannelConstants.DATAPOINT_GROUPADDRESS);

        for (Map.Entry<String, Object> entry : groupAddressMap.entrySet()) {

            Map<String, Object> groupAddressProperties = (Map<String, Object>) entry.getValue();

			GroupAddress groupAddress;

            // A serialNumber entry selects ExtendedGroupAddress, with the entry converted into a
            // SerialNumber through PropertiesProcessor; otherwise a plain GroupAddress is built
            // from the parsed key.
            if ( (groupAddressProperties.get("serialNumber")) != null) {
				SerialNumber sn = new PropertiesProcessor().process(SerialNumber.class, groupAddressProperties.get("serialNumber"));
                groupAddress = new ExtendedGroupAddress(Integer.parseInt(entry.getKey()), sn);
            } else {
                groupAddress = new GroupAddress(Integer.parseInt(entry.getKey()));
            }

            if (groupAddressProperties.get("type") != null) {
                groupAddress.setType(TypeGroupAddress.valueOf((String) groupAddressProperties.get("type")));
            } else {
                // Legacy backport : for backward compatibility --> old groupAddress has no type value
                groupAddress.setType(TypeGroupAddress.LINK);
            }

            groupAddressSet.add(groupAddress);
        }
	}

	public String getConfigurable() {
		// Returns the channel configurable type, so a data point reports Channels as its
		// configurable type.
		return ChannelConstants.CHANNEL_CONFIGURABLE_TYPE;
	}

	public String getNodeName() {
		// Decimal text of id; throws NullPointerException after setId(null).
		return id.toString();
	}

	/**
	 * Merge a persistence dataPoint to a catalog dataPoint
	 *
	 * @param persistenceDataPoint
	 */
	public void mergePersistenceToCatalog(DataPoint persistenceDataPoint) {
		// Copies the stored addresses into this set, then takes the stored id and DPT number;
		// name, catalog id and supervisable keep their catalog values, and the id change alters
		// hashCode.
		this.setAddressSet(persistenceDataPoint.getAddressSet());
		this.setId(persistenceDataPoint.getId());
		this.setDptNumber(persistenceDataPoint.getDptNumber());
	}

    public boolean isSupervisable() {
	    return supervisable;
    }

    public void setSupervisable(boolean supervisable) {
	    this.supervisable = supervisable;
    }

    public Integer getCatalogId() {
	    return catalogId;
    }

    public void setCatalogId(Integer catalogId) {
	    this.catalogId = catalogId;
    }

    @Override
    public String toString() {
        return "DataPoint [id=" + id + "]";
    }

	public boolean add(GroupAddress groupAddress) {
		// Returns false when an equal address is already present.
		return groupAddressSet.add(groupAddress);
	}

	public boolean remove(GroupAddress groupAddress) {
		return groupAddressSet.remove(groupAddress);
	}

	public void clear() {
		groupAddressSet.clear();
	}

	public boolean addAll(Collection<GroupAddress> addressSet) {
		return groupAddressSet.addAll(addressSet);
	}
}
