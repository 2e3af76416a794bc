package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A parameter type of the catalog: its size and its values, either listed or a range.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameterCatalog", propOrder = { "enumValue", "hexValue" })
public class ParameterCatalog {

	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "size")
	protected int size;
	@XmlAttribute(name = "isMAMC")
	protected Boolean isMAMC;
	@XmlElement(name = "enumValue")
	protected List<ParameterEnumValues> enumValue;
	@XmlElement(name = "hexValue")
	protected ParameterCatalog.HexValue hexValue;

	/**
	 * The name of the parameter type.
	 *
	 * @return the name of the parameter type
	 */
	public String getName() {
		return name;
	}

	/**
	 * The size of the parameter in bits.
	 *
	 * @return the size of the parameter in bits
	 */
	public int getSize() {
		return size;
	}

	/**
	 * True for a MAMC parameter, or null.
	 *
	 * @return true for a MAMC parameter, or null
	 */
	public Boolean isIsMAMC() {
		return isMAMC;
	}

	/**
	 * The values of the parameter.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the enumValue list
	 */
	public List<ParameterEnumValues> getEnumValue() {
		if (enumValue == null) {
			enumValue = new ArrayList<ParameterEnumValues>();
		}
		return this.enumValue;
	}

	/**
	 * The range of the parameter when its values are not listed, or null.
	 *
	 * @return the range of the parameter when its values are not listed, or null
	 */
	public ParameterCatalog.HexValue getHexValue() {
		return hexValue;
	}

	/**
	 * The range of a parameter, bounds included.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {})
	public static class HexValue {

		@XmlAttribute(name = "min")
		@XmlJavaTypeAdapter(HexBinaryAdapter.class)
		@XmlSchemaType(name = "hexBinary")
		protected byte[] min;
		@XmlAttribute(name = "max")
		@XmlJavaTypeAdapter(HexBinaryAdapter.class)
		@XmlSchemaType(name = "hexBinary")
		protected byte[] max;

		/**
		 * The lowest value.
		 *
		 * @return the lowest value
		 */
		public byte[] getMin() {
			return min;
		}

		/**
		 * The highest value.
		 *
		 * @return the highest value
		 */
		public byte[] getMax() {
			return max;
		}
	}
}
