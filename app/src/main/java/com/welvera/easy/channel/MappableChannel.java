/*
 * Declares everything a persistable channel exposes: identity, catalog reference, text fields,
 * state, creation time, sub-unit, functional blocks, user function ids, boolean feature flags and
 * details of the owning product such as profile, media type, serial number and individual address.
 * Most properties come as a getter and setter pair, while updateProperties applies changes from a
 * string-keyed map; product id, serial number, individual address, property id, configuration
 * object index and the data point and parameter lists are read-only here.
 */
package com.welvera.easy.channel;

import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface MappableChannel extends MappableEntity {
	public Long getId();

	ChannelCatalogReference getChannelCatalogReference();

	void setChannelCatalogReference(ChannelCatalogReference channelCatalogReference);

	Map<String, Object> getContext();

	void setContext(Map<String, Object> context);

	String getDescription();

	void setDescription(String description);

	Integer getIndex();

	void setIndex(Integer i);

	String getLandmark();

	void setLandmark(String landmark);

	String getLocation();

	void setLocation(String location);

	String getName();

	void setName(String name);

	ChannelState getState();

	void setState(ChannelState state);

	void setCreateDate(DateTime createDate);

	DateTime getCreateDate();

	boolean isDevice();

	void setDevice(boolean isDevice);

	/**
	 * Boxed, so null is possible; ChannelConstants defines -1 for an undefined sub-unit and 1 as
	 * the default that GenericChannel starts with.
	 */
	void setSubunit(Integer subunit);

	Integer getSubunit();

	Collection<FunctionalBlock> getFunctionalBlocks();

	void setFunctionalBlocks(Collection<FunctionalBlock> functionalBlocks);

	/**
	 * DeviceChannel and LocalizationChannelImpl return null here, so callers must handle a missing
	 * id.
	 */
	Integer getUserFunctionId();

	List<Integer> getUserFunctionIds();

	void setUserFunctionId(Integer userFunctionId);

	void updateProperties(Map<String, Object> properties);

	boolean isExportable();

	void setExportable(boolean exportable);

	boolean isSupervisable();

	void setSupervisable(boolean supervisable);

	/**
	 * Unlike getIndex and getBaseOffset this is a primitive int and cannot be null.
	 */
	int getObjectIndex();

    void setObjectIndex(int i);

	void setBaseOffset(Integer baseOffset);

	Integer getBaseOffset();

    String getPicture();

    void setPicture(String icon);

    void setFpl(boolean isFpl);

    boolean isSensor();

    void setSensor(boolean isSensor);

    boolean isBattery();

    void setBattery(boolean isBattery);

    boolean isLedcontrol();

	void setLedcontrol(boolean isLedcontrol);

    boolean isMasterslave();
	
    void setMasterslave(boolean isMasterslave);

    boolean isLogical();

    void setLogical(boolean isLogical);

    boolean isInfrared();

    void setInfrared(boolean isInfrared);

    boolean isFpl();

    Long getProductId();

	ProductProfile getProductProfile();

	void setProductProfile(ProductProfile productProfile);

	SerialNumber getProductSerialNumber();

	MediaType getMediaType();

	void setMediaType(MediaType mediaType);

	Integer getConfigurationObjectIndex();

	IndividualAddress getProductIndividualAddress();

    int getPropertyId();

	List<DataPoint> getDatapointList();

	DataPoint getDataPointByCatalogId(Integer catalogId);

	List<Parameter> getParameterList();

	boolean isNoRocker();

    void setNoRocker(boolean isNoRocker);

	/**
	 * Returns one block, whereas getFunctionalBlocks returns all of them.
	 */
	FunctionalBlock getFunctionalBlock();

}
