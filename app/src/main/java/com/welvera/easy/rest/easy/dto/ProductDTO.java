/*
 * Carries a product's descriptive data, configuration, radio and status flags, and channel id
 * lists between JSON and the app, using the Gson key names given. Most members are plain
 * accessors, while the two id lists are copied in and out. Identity rests on id alone: equals and
 * hashCode ignore every other field, so DTOs built separately for the same id compare equal.
 * getEditableProperties exposes a fixed subset as a keyed map, and getMappableEntityClass links
 * the DTO to MappableProductImpl.
 */
package com.welvera.easy.rest.easy.dto;

import com.google.gson.annotations.SerializedName;
import com.welvera.easy.common.BatteryLevel;
import com.welvera.easy.common.ConfigurationVersion;
import com.welvera.easy.common.Health;
import com.welvera.easy.product.MappableProductImpl;
import com.welvera.knxng.common.HasLinkedMappableEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ProductDTO implements Serializable, HasLinkedMappableEntity
{

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * Boxed, so it stays null when the JSON omits index, unlike the primitive fields.
	 */
	private Integer index;

	private String name;

	@SerializedName(value = "catalogid")
	private String catalogId;

	private String description;

	@SerializedName(value = "devicetype")
	private String deviceType;

	private String use;

	private String landmark;

	@SerializedName(value = "locationid")
	private String locationId;

	@SerializedName(value = "creationdate")
	private String creationDate;

	@SerializedName(value = "configurationversion")
	private ConfigurationVersion configurationVersion;

	/**
	 * Boxed Integer here, whereas DiscoveryDTO and RelearningDTO keep state as a primitive int
	 * that defaults to 0.
	 */
	private Integer state;

	@SerializedName(value = "batterylevel")
	private BatteryLevel batteryLevel;

	private Health health;

	/**
	 * Set and read only through copies. A null list makes either accessor throw
	 * NullPointerException, and so does channelDeviceId below.
	 */
	@SerializedName(value = "channelids")
	private List<String> channelsID;

	@SerializedName(value = "serialnumber")
	private String serialNumber;

	/**
	 * A primitive int, so it reads 0 when the JSON lacks mediatype; the boolean flags below read
	 * false when absent.
	 */
	@SerializedName(value = "mediatype")
	private int mediaType;

	@SerializedName(value = "productprofile")
	private Integer productProfile;

	@SerializedName(value = "channeldeviceids")
	private List<String> channelDeviceId;

	@SerializedName(value = "version")
	private String version;

	@SerializedName(value = "isnew")
	private boolean isNew;

	@SerializedName(value = "isrepeatable")
	private boolean isRepeatable;

	@SerializedName(value = "isrepeater")
	private boolean isRepeater;

	/**
	 * Unlike most keys here, these two are camelCase. Gson matches keys case-sensitively, so the
	 * JSON must spell them exactly.
	 */
	@SerializedName(value = "canBeReplaced")
	private boolean canBeReplaced;

	@SerializedName(value = "canDuplicate")
	private boolean canDuplicate;

	@SerializedName(value = "readonlyname")
	private String readonlyname;

	@SerializedName(value = "shortreadonlyname")
	private String shortReadonlyname;

	@SerializedName(value = "isunidir")
	private boolean isRfUnidir;

	@SerializedName(value = "isrfmixte")
	private boolean isRfMixte;

	@SerializedName(value = "individualaddress")
	private String individualAddress;

	/**
	 * Kept as the string received; nothing in this class parses it into a number.
	 */
	@SerializedName(value = "linkoccupationratio")
	private String linkOccupationRatio;

	// Getters & setters.
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public Integer getIndex()
	{
		return index;
	}

	public void setIndex(Integer index)
	{
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCatalogId()
	{
		return catalogId;
	}

	public void setCatalogId(String catalogId)
	{
		this.catalogId = catalogId;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}

	public String getUse()
	{
		return use;
	}

	public void setUse(String use)
	{
		this.use = use;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public void setLocationId(String locationId)
	{
		this.locationId = locationId;
	}

	public String getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(String creationDate)
	{
		this.creationDate = creationDate;
	}

	public ConfigurationVersion getConfigurationVersion()
	{
		return configurationVersion;
	}

	public void setConfigurationVersion(ConfigurationVersion configurationVersion)
	{
		this.configurationVersion = configurationVersion;
	}

	public Integer getState()
	{
		return state;
	}

	public void setState(Integer state)
	{
		this.state = state;
	}

	public BatteryLevel getBatteryLevel()
	{
		return batteryLevel;
	}

	public void setBatteryLevel(BatteryLevel batteryLevel)
	{
		this.batteryLevel = batteryLevel;
	}

	public Health getHealth()
	{
		return health;
	}

	public void setHealth(Health health)
	{
		this.health = health;
	}

	/**
	 * Returns a new list on each call, so a caller's changes never reach the DTO.
	 */
	public List<String> getChannelsID()
	{
		return new ArrayList<>(channelsID);
	}

	public void setChannelsID(List<String> channelsID)
	{
		this.channelsID = new ArrayList<>(channelsID);
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public Integer getProductProfile()
	{
		return productProfile;
	}

	public void setProductProfile(Integer productProfile)
	{
		this.productProfile = productProfile;
	}

	/**
	 * Hashes only id, which keeps it consistent with equals. A null id hashes to 31, since
	 * Objects.hash of one null gives 31 * 1 + 0.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(id);
	}

	@Override
	public boolean equals(Object obj)
	{
		// The same reference short-circuits to true before any field is read.
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// The instanceof test would also admit subclasses, but the class is final, so only
		// ProductDTO instances pass.
		if (!(obj instanceof ProductDTO))
		{
			return false;
		}
		final ProductDTO other = (ProductDTO) obj;
		// Only ids are compared: two products with id "7" are equal whatever their names, and two
		// with null ids are equal too.
		return Objects.equals(this.id, other.id);
	}

	/**
	 * Builds a fresh HashMap on every call with five fixed keys: name, usage from use, landmark,
	 * location from locationId, and repeater from the isRepeater flag boxed to Boolean. Unset
	 * string fields still appear as keys with null values, since HashMap accepts them.
	 */
	public Map<String, Object> getEditableProperties()
	{
		final Map<String, Object> attributesMap = new HashMap<>();
		attributesMap.put("product.name", name);
		attributesMap.put("product.usage", use);
		attributesMap.put("product.landmark", landmark);
		attributesMap.put("product.location", locationId);
		attributesMap.put("product.repeater", isRepeater);
		return attributesMap;
	}

	/**
	 * Follows the same copy-in, copy-out rule as the channel id list.
	 */
	public List<String> getChannelDeviceId()
	{
		return new ArrayList<>(channelDeviceId);
	}

	public void setChannelDeviceId(List<String> channelDeviceId)
	{
		this.channelDeviceId = new ArrayList<>(channelDeviceId);
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String newVersion)
	{
		this.version = newVersion;
	}

	/**
	 * The accessor names drop the is or can prefixes unevenly, as in isNew and isCanBeReplaced.
	 * Gson serializes the fields under their keys, not through these names.
	 */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isRepeatable()
	{
		return isRepeatable;
	}

	public void setRepeatable(boolean isRepeatable)
	{
		this.isRepeatable = isRepeatable;
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public boolean isCanBeReplaced()
	{
		return canBeReplaced;
	}

	public void setCanBeReplaced(boolean canBeReplaced)
	{
		this.canBeReplaced = canBeReplaced;
	}

	public boolean isCanDuplicate()
	{
		return canDuplicate;
	}

	public void setCanDuplicate(boolean canDuplicate)
	{
		this.canDuplicate = canDuplicate;
	}

	/**
	 * Names MappableProductImpl as the entity class tied to this DTO through
	 * HasLinkedMappableEntity.
	 */
	@Override
	public Class<?> getMappableEntityClass()
	{
		return MappableProductImpl.class;
	}

	public String getReadonlyname()
	{
		return readonlyname;
	}

	public void setReadonlyname(String readonlyname)
	{
		this.readonlyname = readonlyname;
	}

	public String getShortReadonlyname()
	{
		return shortReadonlyname;
	}

	public void setShortReadonlyname(String shortReadonlyname)
	{
		this.shortReadonlyname = shortReadonlyname;
	}

	public boolean isRfUnidir()
	{
		return isRfUnidir;
	}

	public void setRfUnidir(boolean isRfUnidir)
	{
		this.isRfUnidir = isRfUnidir;
	}

	public boolean isRfMixte()
	{
		return isRfMixte;
	}

	public void setRfMixte(boolean isRfMixte)
	{
		this.isRfMixte = isRfMixte;
	}

	public String getIndividualAddress()
	{
		return individualAddress;
	}

	public void setIndividualAddress(String individualAddress)
	{
		this.individualAddress = individualAddress;
	}

	public String getLinkOccupationRatio()
	{
		return linkOccupationRatio;
	}

	public void setLinkOccupationRatio(String linkOccupationRatio)
	{
		this.linkOccupationRatio = linkOccupationRatio;
	}
}
