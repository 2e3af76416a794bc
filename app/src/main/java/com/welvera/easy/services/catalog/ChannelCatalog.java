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
 * A channel type of the catalog, named by its channel catalog reference: its flags and functions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "channelCatalog", propOrder = { "functions" })
public class ChannelCatalog {

	@XmlAttribute(name = "channelType")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] channelType;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "categoryid")
	protected int categoryid;
	@XmlAttribute(name = "containerSize")
	protected int containerSize;
	@XmlAttribute(name = "nbDatapoint")
	protected int nbDatapoint;
	@XmlAttribute(name = "isInput")
	protected boolean isInput;
	@XmlAttribute(name = "isOutput")
	protected boolean isOutput;
	@XmlAttribute(name = "isDomovea")
	protected boolean isDomovea;
	@XmlAttribute(name = "isExportableDefaultValue")
	protected boolean isExportableDefaultValue;
	@XmlAttribute(name = "isGenericChannel")
	protected boolean isGenericChannel;
	@XmlAttribute(name = "isDeviceChannel")
	protected boolean isDeviceChannel;
	@XmlAttribute(name = "picture")
	protected String picture;
	@XmlAttribute(name = "asciiCode")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] asciiCode;
	@XmlElement(name = "functions")
	protected ChannelCatalog.Functions functions;

	/**
	 * The channel catalog reference of the type (6 bytes).
	 *
	 * @return the channel catalog reference of the type (6 bytes)
	 */
	public byte[] getChannelType() {
		return channelType;
	}

	/**
	 * The name of the channel type.
	 *
	 * @return the name of the channel type
	 */
	public String getName() {
		return name;
	}

	/**
	 * The category id of the channel type (see Category).
	 *
	 * @return the category id of the channel type (see Category)
	 */
	public int getCategoryid() {
		return categoryid;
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
	 * The number of datapoints of the channel type.
	 *
	 * @return the number of datapoints of the channel type
	 */
	public int getNbDatapoint() {
		return nbDatapoint;
	}

	/**
	 * True for an input channel.
	 *
	 * @return true for an input channel
	 */
	public boolean isIsInput() {
		return isInput;
	}

	/**
	 * True for an output channel.
	 *
	 * @return true for an output channel
	 */
	public boolean isIsOutput() {
		return isOutput;
	}

	/**
	 * True if the channel can be supervised.
	 *
	 * @return true if the channel can be supervised
	 */
	public boolean isIsDomovea() {
		return isDomovea;
	}

	/**
	 * True if the channel is exported by default.
	 *
	 * @return true if the channel is exported by default
	 */
	public boolean isIsExportableDefaultValue() {
		return isExportableDefaultValue;
	}

	/**
	 * True for a generic channel, whose function is chosen by the user.
	 *
	 * @return true for a generic channel, whose function is chosen by the user
	 */
	public boolean isIsGenericChannel() {
		return isGenericChannel;
	}

	/**
	 * True for a device channel.
	 *
	 * @return true for a device channel
	 */
	public boolean isIsDeviceChannel() {
		return isDeviceChannel;
	}

	/**
	 * The picture of the channel type.
	 *
	 * @return the picture of the channel type
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * The icon code of the channel type.
	 *
	 * @return the icon code of the channel type
	 */
	public byte[] getAsciiCode() {
		return asciiCode;
	}

	/**
	 * The functions of the channel type.
	 *
	 * @return the functions of the channel type
	 */
	public ChannelCatalog.Functions getFunctions() {
		return functions;
	}

	/**
	 * The functions of a channel type.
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
