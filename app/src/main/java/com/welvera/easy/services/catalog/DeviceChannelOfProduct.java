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
 * A device channel of a catalog product: a channel for the product itself, described in full here
 * rather than by a channel type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceChannelOfProduct", propOrder = { "functions" })
public class DeviceChannelOfProduct {

	@XmlAttribute(name = "index")
	protected int index;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "containerSize")
	protected int containerSize;
	@XmlAttribute(name = "objectIndex")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] objectIndex;
	@XmlAttribute(name = "propertyId")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] propertyId;
	@XmlElement(name = "functions")
	protected DeviceChannelOfProduct.Functions functions;

	/**
	 * The index of the device channel.
	 *
	 * @return the index of the device channel
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * The name of the device channel.
	 *
	 * @return the name of the device channel
	 */
	public String getName() {
		return name;
	}

	/**
	 * The container size of its parameters.
	 *
	 * @return the container size of its parameters
	 */
	public int getContainerSize() {
		return containerSize;
	}

	/**
	 * The object index of the device channel.
	 *
	 * @return the object index of the device channel
	 */
	public byte[] getObjectIndex() {
		return objectIndex;
	}

	/**
	 * The property id of the device channel.
	 *
	 * @return the property id of the device channel
	 */
	public byte[] getPropertyId() {
		return propertyId;
	}

	/**
	 * The functions of the device channel.
	 *
	 * @return the functions of the device channel
	 */
	public DeviceChannelOfProduct.Functions getFunctions() {
		return functions;
	}

	/**
	 * The functions of a device channel.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "function" })
	public static class Functions {

		@XmlElement(name = "function")
		protected List<FunctionOfChannel> function;

		/**
		 * The functions.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the function list
		 */
		public List<FunctionOfChannel> getFunction() {
			if (function == null) {
				function = new ArrayList<FunctionOfChannel>();
			}
			return this.function;
		}
	}
}
