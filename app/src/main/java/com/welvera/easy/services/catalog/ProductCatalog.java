package com.welvera.easy.services.catalog;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;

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
 * A product of the catalog. Its id is the 10 hexadecimal digits of the product catalog reference
 * (manufacturer, device type, application version) followed by 2 digits that tell apart the
 * variants sharing that reference: an id ending in "00" matches on the reference alone, any
 * other one also on the channel info of the DD2 (see ProductCatalogByIdPredicate).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "productCatalog", propOrder = { "channels", "deviceChannels" })
public class ProductCatalog {

	@XmlAttribute(name = "id")
	protected String id;
	@XmlAttribute(name = "commercialReference")
	protected String commercialReference;
	@XmlAttribute(name = "profile")
	protected ProductProfile profile;
	@XmlAttribute(name = "mediatype")
	protected MediaType mediatype;
	@XmlAttribute(name = "maskVersion")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] maskVersion;
	@XmlAttribute(name = "eModeDeviceObjectIndex")
	protected String eModeDeviceObjectIndex;
	@XmlAttribute(name = "maxAssociation")
	protected Integer maxAssociation;
	@XmlAttribute(name = "maxGroupAddress")
	protected Integer maxGroupAddress;
	@XmlAttribute(name = "maxSerialNumber")
	protected Integer maxSerialNumber;
	@XmlAttribute(name = "useRunStateControl")
	protected boolean useRunStateControl;
	@XmlAttribute(name = "restartAfterDwldRequired")
	protected boolean restartAfterDwldRequired;
	@XmlAttribute(name = "isRepeater")
	protected boolean isRepeater;
	@XmlAttribute(name = "isRfMixte")
	protected boolean isRfMixte;
	@XmlElement(name = "channels")
	protected ProductCatalog.Channels channels;
	@XmlElement(name = "deviceChannels")
	protected ProductCatalog.DeviceChannels deviceChannels;

	/**
	 * The catalog id of the product (12 hexadecimal digits).
	 *
	 * @return the catalog id of the product (12 hexadecimal digits)
	 */
	public String getId() {
		return id;
	}

	/**
	 * The commercial reference of the product.
	 *
	 * @return the commercial reference of the product
	 */
	public String getCommercialReference() {
		return commercialReference;
	}

	/**
	 * The profile of the product (SEC or FEC).
	 *
	 * @return the profile of the product (SEC or FEC)
	 */
	public ProductProfile getProfile() {
		return profile;
	}

	/**
	 * The medium of the product (TP or RF).
	 *
	 * @return the medium of the product (TP or RF)
	 */
	public MediaType getMediatype() {
		return mediatype;
	}

	/**
	 * The mask version of the product (DD0).
	 *
	 * @return the mask version of the product (DD0)
	 */
	public byte[] getMaskVersion() {
		return maskVersion;
	}

	/**
	 * The object index of the E-mode device object, as a decimal string, or null.
	 *
	 * @return the object index of the E-mode device object, as a decimal string, or null
	 */
	public String getEModeDeviceObjectIndex() {
		return eModeDeviceObjectIndex;
	}

	/**
	 * The size of the association table of the product.
	 *
	 * @return the size of the association table of the product
	 */
	public Integer getMaxAssociation() {
		return maxAssociation;
	}

	/**
	 * The size of the group address table of the product.
	 *
	 * @return the size of the group address table of the product
	 */
	public Integer getMaxGroupAddress() {
		return maxGroupAddress;
	}

	/**
	 * The number of serial numbers (RF) the product can hold.
	 *
	 * @return the number of serial numbers (RF) the product can hold
	 */
	public Integer getMaxSerialNumber() {
		return maxSerialNumber;
	}

	/**
	 * True if the product is stopped and started again (run state control) around a download.
	 *
	 * @return true if the product is stopped and started again (run state control) around a download
	 */
	public boolean isUseRunStateControl() {
		return useRunStateControl;
	}

	/**
	 * True if the product needs a restart after a download.
	 *
	 * @return true if the product needs a restart after a download
	 */
	public boolean isRestartAfterDwldRequired() {
		return restartAfterDwldRequired;
	}

	/**
	 * True if the product repeats RF frames.
	 *
	 * @return true if the product repeats RF frames
	 */
	public boolean isIsRepeater() {
		return isRepeater;
	}

	/**
	 * True if the product is an RF product that also talks TP.
	 *
	 * @return true if the product is an RF product that also talks TP
	 */
	public boolean isIsRfMixte() {
		return isRfMixte;
	}

	/**
	 * The channels of the product.
	 *
	 * @return the channels of the product
	 */
	public ProductCatalog.Channels getChannels() {
		return channels;
	}

	/**
	 * The device channels of the product, or null.
	 *
	 * @return the device channels of the product, or null
	 */
	public ProductCatalog.DeviceChannels getDeviceChannels() {
		return deviceChannels;
	}

	/**
	 * The {@code channels} list of a product.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "channel" })
	public static class Channels {

		@XmlElement(name = "channel")
		protected List<ChannelOfProduct> channel;

		/**
		 * The channels.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the channel list
		 */
		public List<ChannelOfProduct> getChannel() {
			if (channel == null) {
				channel = new ArrayList<ChannelOfProduct>();
			}
			return this.channel;
		}
	}

	/**
	 * The {@code deviceChannels} list of a product.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "deviceChannel" })
	public static class DeviceChannels {

		@XmlElement(name = "deviceChannel")
		protected List<DeviceChannelOfProduct> deviceChannel;

		/**
		 * The device channels.
		 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
		 * change the catalog.</p>
		 *
		 * @return the deviceChannel list
		 */
		public List<DeviceChannelOfProduct> getDeviceChannel() {
			if (deviceChannel == null) {
				deviceChannel = new ArrayList<DeviceChannelOfProduct>();
			}
			return this.deviceChannel;
		}
	}
}
