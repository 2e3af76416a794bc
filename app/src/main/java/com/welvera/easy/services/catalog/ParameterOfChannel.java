package com.welvera.easy.services.catalog;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A parameter of a channel function: where it stands in the product memory and its default value.
 * Its type is the {@link ParameterCatalog} named by parameterRef.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameterOfChannel", propOrder = {})
public class ParameterOfChannel {

	@XmlAttribute(name = "parameterRef")
	protected String parameterRef;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "startIndex")
	protected Integer startIndex;
	@XmlAttribute(name = "bitOffset")
	protected Integer bitOffset;
	@XmlAttribute(name = "propertyId")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] propertyId;
	@XmlAttribute(name = "defaultValue")
	protected BigInteger defaultValue;
	@XmlAttribute(name = "isVisible")
	protected boolean isVisible;
	@XmlAttribute(name = "restartType")
	protected String restartType;

	/**
	 * The name of the parameter type.
	 *
	 * @return the name of the parameter type
	 */
	public String getParameterRef() {
		return parameterRef;
	}

	/**
	 * The name of the parameter.
	 *
	 * @return the name of the parameter
	 */
	public String getName() {
		return name;
	}

	/**
	 * The start index of the parameter in its property.
	 *
	 * @return the start index of the parameter in its property
	 */
	public Integer getStartIndex() {
		return startIndex;
	}

	/**
	 * The bit offset of the parameter, or null for 0.
	 *
	 * @return the bit offset of the parameter, or null for 0
	 */
	public Integer getBitOffset() {
		return bitOffset;
	}

	/**
	 * The property id of the parameter, or null for the one of the channel.
	 *
	 * @return the property id of the parameter, or null for the one of the channel
	 */
	public byte[] getPropertyId() {
		return propertyId;
	}

	/**
	 * The default value of the parameter.
	 *
	 * @return the default value of the parameter
	 */
	public BigInteger getDefaultValue() {
		return defaultValue;
	}

	/**
	 * True if the parameter is shown to the user.
	 *
	 * @return true if the parameter is shown to the user
	 */
	public boolean isIsVisible() {
		return isVisible;
	}

	/**
	 * The restart needed after writing the parameter (a RestartType name), or null.
	 *
	 * @return the restart needed after writing the parameter (a RestartType name), or null
	 */
	public String getRestartType() {
		return restartType;
	}
}
