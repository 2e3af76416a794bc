/*
 * Mutable implementation of Parameter holding a channel parameter's addressing data (bit offset,
 * object index, property id, start index, state), its decimal value and display flags, under an
 * identifier fixed at construction. Values arrive through setters, through fromMap when read from
 * persistence, or through mergeCatalogInParameter, which overlays catalog attributes but keeps the
 * id, current value and size. toMap and fromMap are paired by key names, so a field written under
 * one key must be read back under the same key. Equality and hashing use only addressing fields,
 * names and value, never the id.
 */
package com.welvera.easy.channel.impl;

import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.RestartType;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ParameterImpl implements Parameter, Cloneable {

	private Integer bitOffset;
	/**
	 * Final and never part of equals or hashCode, so two parameters with different ids but the
	 * same addressing, names and value compare equal.
	 */
	private final Long id;
	private String name;
	private Integer objectIndex;
	private Integer propertyID;
	private Integer startIndex;
	private Integer state;
	/**
	 * Compared with BigDecimal.equals, which is scale-sensitive: a value of 1.0 and one of 1.00
	 * make two parameters unequal.
	 */
	private BigDecimal value;
	private String nameRef;
	private Integer containerSize;
	private RestartType restartType;
	private boolean mamc;
	private Integer size;
	private boolean isPrivate;
	/**
	 * visibile and displayOrder are neither written by toMap nor read by fromMap, so after a
	 * reload they keep their constructor defaults (true, 0) unless a catalog merge sets them.
	 */
	private boolean visibile;
	private Integer displayOrder;

	/**
	 * Instantiates a new parameter with a random id.
	 */
	public ParameterImpl() {
		// The high 64 bits of a random UUID give a random long, which can be negative; collisions
		// are not checked.
		this(UUID.randomUUID().getMostSignificantBits());
	}

	/**
	 * Instantiates a new parameter.
	 * 
	 * @param id
	 *            the id
	 */
	public ParameterImpl(final Long id) {
		// These are the same defaults fromMap falls back to when the map lacks restartType, mamc
		// or isPrivate.
		restartType = RestartType.NONE;
		mamc = false;
		isPrivate = false;
		visibile = true;
		displayOrder = 0;
		// getNodeName requires a non-null id.
		this.id = id;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getBitOffset().
	 * 
	 * @return the bitOffset parameter
	 */
	@Override
	public Integer getBitOffset() {
		return bitOffset;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setBitOffset(java.lang.Integer).
	 * 
	 * @param bitOffset
	 *            the bitOffset to set
	 */
	@Override
	public void setBitOffset(final Integer bitOffset) {
		this.bitOffset = bitOffset;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.channel.Parameter#getId()
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getObjectIndex().
	 * 
	 * @return the objectIndex parameter
	 */
	@Override
	public Integer getObjectIndex() {
		return objectIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setObjectIndex(java.lang.Integer).
	 * 
	 * @param objectIndex
	 *            the objectIndex to set
	 */
	@Override
	public void setObjectIndex(final Integer objectIndex) {
		this.objectIndex = objectIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getPropertyID().
	 * 
	 * @return the propertyID parameter
	 */
	@Override
	public Integer getPropertyID() {
		return propertyID;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setPropertyID(java.lang.Integer).
	 * 
	 * @param propertyID
	 *            the propertyID to set
	 */
	@Override
	public void setPropertyID(final Integer propertyID) {
		this.propertyID = propertyID;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getStartIndex().
	 * 
	 * @return the startIndex parameter
	 */
	@Override
	public Integer getStartIndex() {
		return startIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setStartIndex(java.lang.Integer).
	 *
	 * @param startIndex
	 *            the startIndex to set
	 */
	@Override
	public void setStartIndex(final Integer startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getContainerSize().
	 */
	@Override
	public Integer getContainerSize() {
		return containerSize;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setContainerSize(java.lang.Integer).
	 */
	@Override
	public void setContainerSize(final Integer containerSize) {
		this.containerSize = containerSize;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getState().
	 * 
	 * @return the state parameter
	 */
	@Override
	public Integer getState() {
		return state;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setState(java.lang.Integer).
	 * 
	 * @param state
	 *            the state to set
	 */
	@Override
	public void setState(final Integer state) {
		this.state = state;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getValue().
	 * 
	 * @return the value
	 */
	@Override
	public BigDecimal getValue() {
		return value;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setValue(java.math.BigDecimal).
	 * 
	 * @param value
	 *            the value to set
	 */
	@Override
	public void setValue(final BigDecimal value) {
		this.value = value;
	}

	/**
	 * Parses the object.
	 * 
	 * @param valueToParse
	 *            the value to parse
	 * @return the byte[]
	 */
	protected byte[] parseObject(final String valueToParse) {
		// Converts decimal text to big-endian two's-complement bytes; "255" gives {0x00, 0xFF},
		// because a leading zero byte keeps the sign positive, and "-1" gives {0xFF}; non-numeric
		// text throws NumberFormatException.
		return new BigInteger(valueToParse, 10).toByteArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.channel.Parameter#setValue(java.lang.String)
	 */
	@Override
	public void setValue(final String value) {
		// Throws NumberFormatException for non-numeric text and NullPointerException for null; the
		// scale is kept as written, so "2.50" and "2.5" differ in equals.
		this.value = new BigDecimal(value);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same eight fields as equals, so equal parameters hash alike; name and nameRef
		// go through their getters here and in equals, so an override affects both consistently.
		return Objects.hash(bitOffset, objectIndex, propertyID, startIndex, state, getName(), getNameRef(), value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		final boolean sameABC = this == obj;
		if (sameABC) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof ParameterImpl)) {
			return false;
		}
		final ParameterImpl other = (ParameterImpl) obj;
		// Every field is AND-ed in without short-circuiting, and Objects.equals treats two nulls
		// as equal.
		boolean result = Objects.equals(this.bitOffset, other.bitOffset);
		result &= Objects.equals(this.objectIndex, other.objectIndex);
		result &= Objects.equals(this.propertyID, other.propertyID);
		result &= Objects.equals(this.startIndex, other.startIndex);
		result &= Objects.equals(this.state, other.state);
		result &= Objects.equals(this.getName(), other.getName());
		result &= Objects.equals(this.getNameRef(), other.getNameRef());
		result &= Objects.equals(this.value, other.value);

		return result;
	}

	@Override
	public String getStringValue() {
		// BigDecimal.toString can use exponent notation; a value parsed from "1E+3" comes back as
		// "1E+3".
		return value == null ? null : value.toString();
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getNameRef().
	 */
	@Override
	public String getNameRef() {
		return nameRef;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setNameRef(java.lang.String).
	 */
	@Override
	public void setNameRef(final String nameRef) {
		this.nameRef = nameRef;
	}

	@Override
	public Map<String, Object> toMap() {
		// Some keys differ from field names (propertyId, parameterContainerSize), and fromMap must
		// read these exact keys.
		final Map<String, Object> attributesMap = new HashMap<String, Object>();
		attributesMap.put("name", name);
		attributesMap.put("bitOffset", bitOffset);
		attributesMap.put("objectIndex", objectIndex);
		attributesMap.put("propertyId", propertyID);
		attributesMap.put("startIndex", startIndex);
		attributesMap.put("state", state);
		attributesMap.put("nameRef", nameRef);
		attributesMap.put("parameterContainerSize", containerSize);
		// A null value is left out of the map, so fromMap skips setValue for it.
		if (value != null) {
			attributesMap.put("value", value.toString());
		}
		// Requires a non-null restartType; fromMap reads it back with valueOf, so the round trip
		// depends on toString yielding the constant name.
		attributesMap.put("restartType", restartType.toString());
		attributesMap.put("mamc", mamc);
		attributesMap.put("size", size);
		attributesMap.put("isPrivate", isPrivate);

		return attributesMap;
	}

	@Override
	public void fromMap(final Map<String, Object> properties) throws PersistenceException {
		// Each cast throws ClassCastException if the map holds another type under the key; an
		// absent key sets the field to null.
		setName((String) properties.get("name"));
		setBitOffset((Integer) properties.get("bitOffset"));
		setObjectIndex((Integer) properties.get("objectIndex"));
		setPropertyID((Integer) properties.get("propertyId"));
		setStartIndex((Integer) properties.get("startIndex"));
		setState((Integer) properties.get("state"));
		setNameRef((String) properties.get("nameRef"));
		setContainerSize((Integer) properties.get("parameterContainerSize"));
		// With no value key the current value is kept, unlike the other Integer and String fields,
		// which are overwritten with null.
		if (properties.get("value") != null) {
			setValue(new BigDecimal((String) properties.get("value")));
		}
		setSize((Integer) properties.get("size"));
		if ((String) properties.get("restartType") != null) {
			// valueOf throws IllegalArgumentException for a name that is not a RestartType
			// constant.
			setRestartType(RestartType.valueOf((String) properties.get("restartType")));
		} else {
			setRestartType(RestartType.NONE);
		}
		if (((Boolean) properties.get("mamc")) != null) {
			setMamc(((Boolean) properties.get("mamc")));
		} else {
			setMamc(false);
		}
		if (((Boolean) properties.get("isPrivate")) != null) {
			setPrivate(((Boolean) properties.get("isPrivate")));
		} else {
			setPrivate(false);
		}

	}

	public String getConfigurable() {
		return "Parameters";
	}

	public String getNodeName() {
		// The node name is the id in decimal; an id of -42 gives "-42".
		return id.toString();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Copies catalog-defined attributes and leaves id, value and size untouched, so a merged
	 * parameter keeps its current value.
	 */
	@Override
	public void mergeCatalogInParameter(final Parameter value) {
		// Parameter common attributes
		this.bitOffset = value.getBitOffset();
		this.name = value.getName();
		this.nameRef = value.getNameRef();

		// ObjectRefParameter attributes
		this.objectIndex = value.getObjectIndex();
		this.propertyID = value.getPropertyID();
		this.startIndex = value.getStartIndex();
		this.state = value.getState();
		this.containerSize = value.getContainerSize();
		this.restartType = value.getRestartType();

		// MAMC
		this.mamc = value.isMamc();

		// isPrivate
		this.isPrivate = value.isPrivate();

		// Visibility
		this.visibile = value.isVisibile();

		// Display order
		this.displayOrder = value.getDisplayOrder();

	}

	/**
	 * @see java.lang.Object#clone().
	 */
	@Override
	public Parameter clone() throws CloneNotSupportedException {
		// Shallow copy through Object.clone; each field is a primitive, an enum or an immutable
		// type (Long, Integer, String, BigDecimal), so the copy shares no mutable state and keeps
		// the same id.
		return (ParameterImpl) super.clone();
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#getRestartType().
	 */
	@Override
	public RestartType getRestartType() {
		return restartType;
	}

	/**
	 * @see com.welvera.easy.channel.Parameter#setRestartType(com.welvera.easy.channel.RestartType).
	 */
	@Override
	public void setRestartType(final RestartType restartType) {
		this.restartType = restartType;
	}

	@Override
	public void setMamc(final boolean isMamc) {
		mamc = isMamc;

	}

	@Override
	public boolean isMamc() {

		return mamc;
	}

	@Override
	public Integer getSize() {
		return size;
	}

	@Override
	public void setSize(final Integer size) {
		this.size = size;
	}

	@Override
	public void setPrivate(final boolean isPrivate) {
		this.isPrivate = isPrivate;

	}

	@Override
	public boolean isPrivate() {
		return isPrivate;
	}

	@Override
	public boolean isVisibile() {
		return visibile;
	}

	@Override
	public void setVisibile(final boolean visibile) {
		this.visibile = visibile;
	}

	@Override
	public void setDisplayOrder(final int displayOrder) {
		this.displayOrder = displayOrder;
	}

	@Override
	public int getDisplayOrder() {
		return this.displayOrder;
	}

}
