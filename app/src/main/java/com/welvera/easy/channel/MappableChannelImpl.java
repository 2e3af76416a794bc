package com.welvera.easy.channel;

import static com.welvera.osgi.fw.persistence.entity.MappedValues.putIfNotNull;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toBoolean;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toInteger;
import static com.welvera.osgi.fw.persistence.entity.MappedValues.toText;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Channel state as stored in persistence, under the configurable "Channels" in the node named after
 * the channel id. The channel is rebuilt from the catalog with its context ("Context"), index
 * ("Index"), selected function ("SelectedFunction"), device flag, catalog reference
 * ("channeltype") and subunit; fromMap then lays the persisted user data over it and
 * mergePersistenceToCatalog the persisted functional blocks ("FunctionalBlocks").
 * <p>
 * The product the channel belongs to is described by its context, the map of product properties
 * given when the channel is created (DD2Utils.createParamEvents).
 */
public abstract class MappableChannelImpl implements MappableChannel, Serializable {

	private static final long serialVersionUID = -5730217046549917244L;

	/* Keys of the creation context. */
	private static final String CONTEXT_PRODUCT_ID = "product.id";
	private static final String CONTEXT_PRODUCT_MEDIA = "product.media";
	private static final String CONTEXT_PRODUCT_PROFILE = "product.profile";
	private static final String CONTEXT_PRODUCT_SERIAL_NUMBER = "product.serialNumber";
	private static final String CONTEXT_PRODUCT_ADDRESS = "product.address";
	private static final String CONTEXT_CONFIGURATION_OBJECT_INDEX = "configurationObjectIndex";

	/** The channel parameters PID of channel 1 (PID.CHANNEL_1_PARAM); channel n uses 100 + n. */
	private static final int CHANNEL_PARAM_PID_BASE = 100;

	/**
	 * New channels get the high 64 bits of a random UUID, as the other entities do.
	 */
	protected Long id;

	/** ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT until a function sets it. */
	protected Integer subunit = ChannelConstants.CHANNEL_UNDEFINED_SUBUNIT;

	/** Live list: the factories and services add and clear blocks through the getter. */
	protected final List<FunctionalBlock> functionalBlocks = new ArrayList<FunctionalBlock>();

	protected boolean device;

	private ChannelCatalogReference channelCatalogReference;
	private Map<String, Object> context = new HashMap<String, Object>();
	private String description;
	private Integer index;
	private String landmark;
	private String location;
	private String name;
	private ChannelState state = ChannelState.OK;
	private DateTime createDate = DateTime.now();
	/** 0 until a user function is chosen, as ChannelManagerImpl reads a missing selected function. */
	private Integer userFunctionId = 0;
	/** The user functions the channel may have; live list. */
	private final List<Integer> userFunctionIds = new ArrayList<Integer>();
	private boolean exportable;
	private boolean supervisable;
	private int objectIndex;
	private Integer baseOffset;
	private String picture;
	private boolean fpl;
	private boolean sensor;
	private boolean battery;
	private boolean ledcontrol;
	private boolean masterslave;
	private boolean logical;
	private boolean infrared;
	private boolean noRocker;

	public MappableChannelImpl() {
		this(null);
	}

	/**
	 * @param id
	 *            the channel id, or null for a new channel (an id is then drawn)
	 */
	public MappableChannelImpl(Long id) {
		this.id = id != null ? id : UUID.randomUUID().getMostSignificantBits();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public ChannelCatalogReference getChannelCatalogReference() {
		return channelCatalogReference;
	}

	@Override
	public void setChannelCatalogReference(ChannelCatalogReference channelCatalogReference) {
		this.channelCatalogReference = channelCatalogReference;
	}

	@Override
	public Map<String, Object> getContext() {
		return context;
	}

	@Override
	public void setContext(Map<String, Object> context) {
		this.context = context == null ? new HashMap<String, Object>() : context;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getIndex() {
		return index;
	}

	@Override
	public void setIndex(Integer i) {
		this.index = i;
	}

	@Override
	public String getLandmark() {
		return landmark;
	}

	@Override
	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public ChannelState getState() {
		return state;
	}

	@Override
	public void setState(ChannelState state) {
		this.state = state;
	}

	@Override
	public void setCreateDate(DateTime createDate) {
		this.createDate = createDate;
	}

	@Override
	public DateTime getCreateDate() {
		return createDate;
	}

	@Override
	public boolean isDevice() {
		return device;
	}

	@Override
	public void setDevice(boolean isDevice) {
		this.device = isDevice;
	}

	@Override
	public void setSubunit(Integer subunit) {
		this.subunit = subunit;
	}

	@Override
	public Integer getSubunit() {
		return subunit;
	}

	/**
	 * The live list of blocks.
	 */
	@Override
	public Collection<FunctionalBlock> getFunctionalBlocks() {
		return functionalBlocks;
	}

	@Override
	public void setFunctionalBlocks(Collection<FunctionalBlock> functionalBlocks) {
		this.functionalBlocks.clear();
		if (functionalBlocks != null) {
			this.functionalBlocks.addAll(functionalBlocks);
		}
	}

	/**
	 * @return the first functional block, or null without any
	 */
	@Override
	public FunctionalBlock getFunctionalBlock() {
		return functionalBlocks.isEmpty() ? null : functionalBlocks.get(0);
	}

	/**
	 * The chosen user function, or the only one of the list: relearning adds the user functions it
	 * finds on the product to the list without choosing one.
	 */
	@Override
	public Integer getUserFunctionId() {
		return userFunctionIds.size() == 1 ? userFunctionIds.get(0) : userFunctionId;
	}

	/**
	 * The live list of the user functions the channel may have; setUserFunctionId makes the chosen
	 * one the only entry.
	 */
	@Override
	public List<Integer> getUserFunctionIds() {
		return userFunctionIds;
	}

	@Override
	public void setUserFunctionId(Integer userFunctionId) {
		this.userFunctionId = userFunctionId;
		this.userFunctionIds.clear();
		if (userFunctionId != null) {
			this.userFunctionIds.add(userFunctionId);
		}
	}

	/**
	 * Applies the user properties present in the map (name, location, landmark, description, use,
	 * exportable and supervisable flags, picture); absent keys leave the channel as it is.
	 */
	@Override
	public void updateProperties(Map<String, Object> properties) {
		if (properties == null) {
			return;
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_NAME)) {
			setName(toText(properties.get(ChannelConstants.CHANNEL_NAME)));
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_LOCATION)) {
			setLocation(toText(properties.get(ChannelConstants.CHANNEL_LOCATION)));
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_LANDMARK)) {
			setLandmark(toText(properties.get(ChannelConstants.CHANNEL_LANDMARK)));
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_DESCRIPTION)) {
			setDescription(toText(properties.get(ChannelConstants.CHANNEL_DESCRIPTION)));
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_USE) && this instanceof Channel) {
			((Channel) this).setUse(toText(properties.get(ChannelConstants.CHANNEL_USE)));
		}
		if (properties.get(ChannelConstants.CHANNEL_EXPORTABLE) != null) {
			setExportable(toBoolean(properties.get(ChannelConstants.CHANNEL_EXPORTABLE)));
		}
		if (properties.get(ChannelConstants.CHANNEL_SUPERVISABLE) != null) {
			setSupervisable(toBoolean(properties.get(ChannelConstants.CHANNEL_SUPERVISABLE)));
		}
		if (properties.containsKey(ChannelConstants.CHANNEL_PICTURE)) {
			setPicture(toText(properties.get(ChannelConstants.CHANNEL_PICTURE)));
		}
	}

	@Override
	public boolean isExportable() {
		return exportable;
	}

	@Override
	public void setExportable(boolean exportable) {
		this.exportable = exportable;
	}

	@Override
	public boolean isSupervisable() {
		return supervisable;
	}

	@Override
	public void setSupervisable(boolean supervisable) {
		this.supervisable = supervisable;
	}

	@Override
	public int getObjectIndex() {
		return objectIndex;
	}

	@Override
	public void setObjectIndex(int i) {
		this.objectIndex = i;
	}

	@Override
	public void setBaseOffset(Integer baseOffset) {
		this.baseOffset = baseOffset;
	}

	@Override
	public Integer getBaseOffset() {
		return baseOffset;
	}

	@Override
	public String getPicture() {
		return picture;
	}

	@Override
	public void setPicture(String icon) {
		this.picture = icon;
	}

	@Override
	public void setFpl(boolean isFpl) {
		this.fpl = isFpl;
	}

	@Override
	public boolean isFpl() {
		return fpl;
	}

	@Override
	public boolean isSensor() {
		return sensor;
	}

	@Override
	public void setSensor(boolean isSensor) {
		this.sensor = isSensor;
	}

	@Override
	public boolean isBattery() {
		return battery;
	}

	@Override
	public void setBattery(boolean isBattery) {
		this.battery = isBattery;
	}

	@Override
	public boolean isLedcontrol() {
		return ledcontrol;
	}

	@Override
	public void setLedcontrol(boolean isLedcontrol) {
		this.ledcontrol = isLedcontrol;
	}

	@Override
	public boolean isMasterslave() {
		return masterslave;
	}

	@Override
	public void setMasterslave(boolean isMasterslave) {
		this.masterslave = isMasterslave;
	}

	@Override
	public boolean isLogical() {
		return logical;
	}

	@Override
	public void setLogical(boolean isLogical) {
		this.logical = isLogical;
	}

	@Override
	public boolean isInfrared() {
		return infrared;
	}

	@Override
	public void setInfrared(boolean isInfrared) {
		this.infrared = isInfrared;
	}

	@Override
	public boolean isNoRocker() {
		return noRocker;
	}

	@Override
	public void setNoRocker(boolean isNoRocker) {
		this.noRocker = isNoRocker;
	}

	/**
	 * @return the id of the product, from the context
	 */
	@Override
	public Long getProductId() {
		Object value = context.get(CONTEXT_PRODUCT_ID);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? null : Long.valueOf(value.toString());
	}

	/**
	 * @return the profile of the product, from the context (its int value)
	 */
	@Override
	public ProductProfile getProductProfile() {
		Integer value = toInteger(context.get(CONTEXT_PRODUCT_PROFILE));
		return value == null ? null : ProductProfile.getEnum(value);
	}

	@Override
	public void setProductProfile(ProductProfile productProfile) {
		context.put(CONTEXT_PRODUCT_PROFILE, productProfile == null ? null : productProfile.getIntValue());
	}

	@Override
	public SerialNumber getProductSerialNumber() {
		Object value = context.get(CONTEXT_PRODUCT_SERIAL_NUMBER);
		if (value instanceof SerialNumber) {
			return (SerialNumber) value;
		}
		return value == null ? null : new SerialNumber(value.toString());
	}

	/**
	 * @return the media of the product, from the context (its int value)
	 */
	@Override
	public MediaType getMediaType() {
		Integer value = toInteger(context.get(CONTEXT_PRODUCT_MEDIA));
		return value == null ? null : MediaType.getEnum(value);
	}

	@Override
	public void setMediaType(MediaType mediaType) {
		context.put(CONTEXT_PRODUCT_MEDIA, mediaType == null ? null : mediaType.getIntValue());
	}

	@Override
	public Integer getConfigurationObjectIndex() {
		return toInteger(context.get(CONTEXT_CONFIGURATION_OBJECT_INDEX));
	}

	@Override
	public IndividualAddress getProductIndividualAddress() {
		Object value = context.get(CONTEXT_PRODUCT_ADDRESS);
		if (value instanceof IndividualAddress) {
			return (IndividualAddress) value;
		}
		return value == null ? null : new IndividualAddress(value.toString());
	}

	/**
	 * @return the PID of the channel parameters: PID.CHANNEL_1_PARAM (101) for channel 1, 100 + n
	 *         for channel n
	 */
	@Override
	public int getPropertyId() {
		return CHANNEL_PARAM_PID_BASE + (index == null ? 0 : index);
	}

	/**
	 * @return a new list of the datapoints of every block
	 */
	@Override
	public List<DataPoint> getDatapointList() {
		List<DataPoint> dataPoints = new ArrayList<DataPoint>();
		for (FunctionalBlock functionalBlock : functionalBlocks) {
			dataPoints.addAll(functionalBlock.getDataPoints());
		}
		return dataPoints;
	}

	@Override
	public DataPoint getDataPointByCatalogId(Integer catalogId) {
		for (FunctionalBlock functionalBlock : functionalBlocks) {
			DataPoint dataPoint = functionalBlock.getDataPointByCatalogId(catalogId);
			if (dataPoint != null) {
				return dataPoint;
			}
		}
		return null;
	}

	/**
	 * @return a new list of the parameters of every block
	 */
	@Override
	public List<Parameter> getParameterList() {
		List<Parameter> parameters = new ArrayList<Parameter>();
		for (FunctionalBlock functionalBlock : functionalBlocks) {
			parameters.addAll(functionalBlock.getParameters());
		}
		return parameters;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		putIfNotNull(map, ChannelConstants.CHANNEL_CATALOG_REF,
				channelCatalogReference == null ? null : channelCatalogReference.toString());
		putIfNotNull(map, ChannelConstants.CHANNEL_INDEX, index);
		putIfNotNull(map, ChannelConstants.CHANNEL_SELECTED_FUNCTION, getUserFunctionId());
		map.put(ChannelConstants.CHANNEL_CONTEXT, new HashMap<String, Object>(context));
		map.put(ChannelConstants.CHANNEL_DEVICE, device);
		putIfNotNull(map, ChannelConstants.CHANNEL_SUBUNIT, subunit);
		putIfNotNull(map, ChannelConstants.CHANNEL_NAME, name);
		putIfNotNull(map, ChannelConstants.CHANNEL_LOCATION, location);
		putIfNotNull(map, ChannelConstants.CHANNEL_LANDMARK, landmark);
		putIfNotNull(map, ChannelConstants.CHANNEL_DESCRIPTION, description);
		if (this instanceof Channel) {
			putIfNotNull(map, ChannelConstants.CHANNEL_USE, ((Channel) this).getUse());
		}
		putIfNotNull(map, ChannelConstants.CHANNEL_STATE, state == null ? null : state.name());
		putIfNotNull(map, ChannelConstants.CHANNEL_CREATEDATE, createDate == null ? null : createDate.toString());
		map.put(ChannelConstants.CHANNEL_EXPORTABLE, exportable);
		map.put(ChannelConstants.CHANNEL_SUPERVISABLE, supervisable);
		map.put(ChannelConstants.CHANNEL_OBJECTINDEX, objectIndex);
		putIfNotNull(map, ChannelConstants.CHANNEL_PICTURE, picture);
		Map<String, Object> blocks = new HashMap<String, Object>();
		for (FunctionalBlock functionalBlock : functionalBlocks) {
			blocks.put(functionalBlock.getNodeName(), functionalBlock.toMap());
		}
		map.put(ChannelConstants.CHANNEL_FUNCTIONS, blocks);
		return map;
	}

	/**
	 * Lays the persisted user data over the channel; keys absent from the map leave the values the
	 * catalog gave. The functional blocks are merged apart, through mergePersistenceToCatalog.
	 */
	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			throw new PersistenceException("The map of the channel is null.");
		}
		try {
			Object value = properties.get(ChannelConstants.CHANNEL_ID);
			if (value != null) {
				this.id = value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_NAME)) {
				this.name = toText(properties.get(ChannelConstants.CHANNEL_NAME));
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_LOCATION)) {
				this.location = toText(properties.get(ChannelConstants.CHANNEL_LOCATION));
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_LANDMARK)) {
				this.landmark = toText(properties.get(ChannelConstants.CHANNEL_LANDMARK));
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_DESCRIPTION)) {
				this.description = toText(properties.get(ChannelConstants.CHANNEL_DESCRIPTION));
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_USE) && this instanceof Channel) {
				((Channel) this).setUse(toText(properties.get(ChannelConstants.CHANNEL_USE)));
			}
			String text = toText(properties.get(ChannelConstants.CHANNEL_STATE));
			if (text != null) {
				this.state = ChannelState.valueOf(text);
			}
			text = toText(properties.get(ChannelConstants.CHANNEL_CREATEDATE));
			if (text != null) {
				this.createDate = DateTime.parse(text);
			}
			Integer number = toInteger(properties.get(ChannelConstants.CHANNEL_SUBUNIT));
			if (number != null) {
				this.subunit = number;
			}
			number = toInteger(properties.get(ChannelConstants.CHANNEL_OBJECTINDEX));
			if (number != null) {
				this.objectIndex = number;
			}
			if (properties.get(ChannelConstants.CHANNEL_EXPORTABLE) != null) {
				this.exportable = toBoolean(properties.get(ChannelConstants.CHANNEL_EXPORTABLE));
			}
			if (properties.get(ChannelConstants.CHANNEL_SUPERVISABLE) != null) {
				this.supervisable = toBoolean(properties.get(ChannelConstants.CHANNEL_SUPERVISABLE));
			}
			if (properties.containsKey(ChannelConstants.CHANNEL_PICTURE)) {
				this.picture = toText(properties.get(ChannelConstants.CHANNEL_PICTURE));
			}
		} catch (RuntimeException e) {
			// Unknown state names, malformed numbers or dates.
			throw new PersistenceException("The map of the channel " + id + " is not valid.", e);
		}
	}

	public String getConfigurable() {
		return ChannelConstants.CHANNEL_CONFIGURABLE_TYPE;
	}

	public String getNodeName() {
		return String.valueOf(id);
	}

	/**
	 * Identity rests on the id alone, as for the other entities.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MappableChannel)) {
			return false;
		}
		return id != null && id.equals(((MappableChannel) obj).getId());
	}
}
