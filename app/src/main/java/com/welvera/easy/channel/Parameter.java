package com.welvera.easy.channel;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;

import java.math.BigDecimal;

/**
 * Parameter of a functional block: where it lives in the product memory (object index, property
 * id, start index, bit offset, size), its decimal value and the catalog attributes that go with
 * it.
 */
public interface Parameter extends MappableEntity {

	Long getId();

	String getName();

	void setName(String name);

	/**
	 * @return the catalog reference of the parameter name
	 */
	String getNameRef();

	void setNameRef(String nameRef);

	Integer getBitOffset();

	void setBitOffset(Integer bitOffset);

	Integer getObjectIndex();

	void setObjectIndex(Integer objectIndex);

	Integer getPropertyID();

	void setPropertyID(Integer propertyID);

	Integer getStartIndex();

	void setStartIndex(Integer startIndex);

	Integer getContainerSize();

	void setContainerSize(Integer containerSize);

	Integer getState();

	void setState(Integer state);

	BigDecimal getValue();

	void setValue(BigDecimal value);

	/**
	 * @param value
	 *            the decimal text of the value
	 */
	void setValue(String value);

	/**
	 * @return the decimal text of the value, or null when there is none
	 */
	String getStringValue();

	/**
	 * Copies the attributes defined by the catalog from the given parameter.
	 */
	void mergeCatalogInParameter(Parameter value);

	Parameter clone() throws CloneNotSupportedException;

	RestartType getRestartType();

	void setRestartType(RestartType restartType);

	void setMamc(boolean isMamc);

	boolean isMamc();

	Integer getSize();

	void setSize(Integer size);

	void setPrivate(boolean isPrivate);

	boolean isPrivate();

	boolean isVisibile();

	void setVisibile(boolean visibile);

	void setDisplayOrder(int displayOrder);

	int getDisplayOrder();
}
