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
 * A channel of a catalog product: its index in the product, the reference of its channel type
 * ({@link ChannelCatalog}) and what the product adds to that type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "channelOfProduct", propOrder = { "availableFunctionsIds", "functionObjectIndexes", "mamcParameterRef", "initParameterFrames", "privateDatapoints", "privateParameters", "defaultLinks" })
public class ChannelOfProduct {

	@XmlAttribute(name = "index")
	protected int index;
	@XmlAttribute(name = "channelref")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] channelref;
	@XmlAttribute(name = "objectIndex")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] objectIndex;
	@XmlAttribute(name = "localizationIndex")
	protected Integer localizationIndex;
	@XmlAttribute(name = "displayIndex")
	protected Integer displayIndex;
	@XmlAttribute(name = "picture")
	protected String picture;
	@XmlAttribute(name = "asciiCode")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] asciiCode;
	@XmlAttribute(name = "isFpl")
	protected Boolean isFpl;
	@XmlAttribute(name = "isSensor")
	protected Boolean isSensor;
	@XmlAttribute(name = "battery")
	protected Boolean battery;
	@XmlAttribute(name = "logical")
	protected Boolean logical;
	@XmlAttribute(name = "ledcontrol")
	protected Boolean ledcontrol;
	@XmlAttribute(name = "masterslave")
	protected Boolean masterslave;
	@XmlAttribute(name = "infrared")
	protected Boolean infrared;
	@XmlAttribute(name = "isNoRocker")
	protected Boolean isNoRocker;
	@XmlElement(name = "availableFunctionsIds")
	protected ChannelOfProduct.AvailableFunctionsIds availableFunctionsIds;
	@XmlElement(name = "functionObjectIndexes")
	protected FunctionObjectIndex functionObjectIndexes;
	@XmlElement(name = "MAMCParameterRef")
	protected MAMCCatalog mamcParameterRef;
	@XmlElement(name = "initParameterFrames")
	protected ChannelOfProduct.InitParameterFrames initParameterFrames;
	@XmlElement(name = "privateDatapoints")
	protected PrivateDatapoints privateDatapoints;
	@XmlElement(name = "privateParameters")
	protected PrivateParameters privateParameters;
	@XmlElement(name = "defaultLinks")
	protected DefaultLinks defaultLinks;

	/**
	 * The index of the channel in the product (1 based).
	 *
	 * @return the index of the channel in the product (1 based)
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * The channel catalog reference of the channel type (6 bytes).
	 *
	 * @return the channel catalog reference of the channel type (6 bytes)
	 */
	public byte[] getChannelref() {
		return channelref;
	}

	/**
	 * The object index of the channel (FEC products).
	 *
	 * @return the object index of the channel (FEC products)
	 */
	public byte[] getObjectIndex() {
		return objectIndex;
	}

	/**
	 * The index used to localize the channel, or null for the channel index.
	 *
	 * @return the index used to localize the channel, or null for the channel index
	 */
	public Integer getLocalizationIndex() {
		return localizationIndex;
	}

	/**
	 * The index shown to the user, or null.
	 *
	 * @return the index shown to the user, or null
	 */
	public Integer getDisplayIndex() {
		return displayIndex;
	}

	/**
	 * The picture of the channel, or null for the one of its type.
	 *
	 * @return the picture of the channel, or null for the one of its type
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * The icon code of the channel, or null for the one of its type.
	 *
	 * @return the icon code of the channel, or null for the one of its type
	 */
	public byte[] getAsciiCode() {
		return asciiCode;
	}

	/**
	 * The FPL flag, or null.
	 *
	 * @return the FPL flag, or null
	 */
	public Boolean isIsFpl() {
		return isFpl;
	}

	/**
	 * The sensor flag, or null.
	 *
	 * @return the sensor flag, or null
	 */
	public Boolean isIsSensor() {
		return isSensor;
	}

	/**
	 * The battery flag, or null.
	 *
	 * @return the battery flag, or null
	 */
	public Boolean isBattery() {
		return battery;
	}

	/**
	 * The logical channel flag, or null.
	 *
	 * @return the logical channel flag, or null
	 */
	public Boolean isLogical() {
		return logical;
	}

	/**
	 * The LED control flag, or null.
	 *
	 * @return the LED control flag, or null
	 */
	public Boolean isLedcontrol() {
		return ledcontrol;
	}

	/**
	 * The master/slave flag, or null.
	 *
	 * @return the master/slave flag, or null
	 */
	public Boolean isMasterslave() {
		return masterslave;
	}

	/**
	 * The infrared flag, or null.
	 *
	 * @return the infrared flag, or null
	 */
	public Boolean isInfrared() {
		return infrared;
	}

	/**
	 * The no rocker flag, or null.
	 *
	 * @return the no rocker flag, or null
	 */
	public Boolean isIsNoRocker() {
		return isNoRocker;
	}

	/**
	 * The ids of the user functions the channel offers, or null for all of them.
	 *
	 * @return the ids of the user functions the channel offers, or null for all of them
	 */
	public ChannelOfProduct.AvailableFunctionsIds getAvailableFunctionsIds() {
		return availableFunctionsIds;
	}

	/**
	 * The object index of each function (AJS) of the channel, or null.
	 *
	 * @return the object index of each function (AJS) of the channel, or null
	 */
	public FunctionObjectIndex getFunctionObjectIndexes() {
		return functionObjectIndexes;
	}

	/**
	 * The MAMC parameter that shows or hides the channel, or null.
	 *
	 * @return the MAMC parameter that shows or hides the channel, or null
	 */
	public MAMCCatalog getMAMCParameterRef() {
		return mamcParameterRef;
	}

	/**
	 * The frames written to initialize the parameters of the channel, or null.
	 *
	 * @return the frames written to initialize the parameters of the channel, or null
	 */
	public ChannelOfProduct.InitParameterFrames getInitParameterFrames() {
		return initParameterFrames;
	}

	/**
	 * The private datapoints of the channel, or null.
	 *
	 * @return the private datapoints of the channel, or null
	 */
	public PrivateDatapoints getPrivateDatapoints() {
		return privateDatapoints;
	}

	/**
	 * The private parameters of the channel, or null.
	 *
	 * @return the private parameters of the channel, or null
	 */
	public PrivateParameters getPrivateParameters() {
		return privateParameters;
	}

	/**
	 * The default links of the channel, or null.
	 *
	 * @return the default links of the channel, or null
	 */
	public DefaultLinks getDefaultLinks() {
		return defaultLinks;
	}

	/**
	 * The ids of the user functions that a channel offers.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "functionId" })
	public static class AvailableFunctionsIds {

		@XmlElement(name = "functionId")
		protected List<Integer> functionId;

		/**
		 * The user function ids.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the functionId list
		 */
		public List<Integer> getFunctionId() {
			if (functionId == null) {
				functionId = new ArrayList<Integer>();
			}
			return this.functionId;
		}
	}

	/**
	 * The frames that initialize the parameters of a channel.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "initParameterFrame" })
	public static class InitParameterFrames {

		@XmlElement(name = "initParameterFrame")
		protected List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrame;

		/**
		 * The frames.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the initParameterFrame list
		 */
		public List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> getInitParameterFrame() {
			if (initParameterFrame == null) {
				initParameterFrame = new ArrayList<ChannelOfProduct.InitParameterFrames.InitParameterFrame>();
			}
			return this.initParameterFrame;
		}

		/**
		 * One property write: object index, property id, number of elements, start index and data.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = {})
		public static class InitParameterFrame {

			@XmlAttribute(name = "objectIndex")
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] objectIndex;
			@XmlAttribute(name = "propertyId")
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] propertyId;
			@XmlAttribute(name = "nbElement")
			protected Integer nbElement;
			@XmlAttribute(name = "startIndex")
			protected Integer startIndex;
			@XmlAttribute(name = "data")
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] data;

			/**
			 * The object index.
			 *
			 * @return the object index
			 */
			public byte[] getObjectIndex() {
				return objectIndex;
			}

			/**
			 * The property id.
			 *
			 * @return the property id
			 */
			public byte[] getPropertyId() {
				return propertyId;
			}

			/**
			 * The number of elements written.
			 *
			 * @return the number of elements written
			 */
			public Integer getNbElement() {
				return nbElement;
			}

			/**
			 * The start index.
			 *
			 * @return the start index
			 */
			public Integer getStartIndex() {
				return startIndex;
			}

			/**
			 * The data written.
			 *
			 * @return the data written
			 */
			public byte[] getData() {
				return data;
			}
		}
	}
}
