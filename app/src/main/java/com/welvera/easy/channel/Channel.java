package com.welvera.easy.channel;

import com.welvera.easy.common.Category;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Channel interface.
 */
public interface Channel extends MappableChannel {

	/**
	 * @return list of parameters associated to channel
	 */
	Map<Long, BigDecimal> getParameters();

	/**
	 * Merge properties retrieved from catalog with persistent properties for the
	 * channel.
	 * 
	 * @param functionsMap
	 *            the functional blocks map.
	 * @throws PersistenceException
	 */
	void mergePersistenceToCatalog(Map<String, Object> functionsMap) throws PersistenceException;

	/**
	 * Merge properties retrieved from catalog with persistent properties for the
	 * channel.
	 * 
	 * @param functionsMap
	 *            the functional blocks map.
	 * @param interfaceDeviceId
	 *            the interface device id to identify datapoints properties keys.
	 * @throws PersistenceException
	 */
	void mergePersistenceToCatalog(Map<String, Object> functionsMap, Integer interfaceDeviceId)
			throws PersistenceException;

	/**
	 * Returns the function parameter.
	 * 
	 * @return the function parameter the function parameter. NOT AVAILABLE FOR A
	 *         GENERIC CHANNEL.
	 */
	Parameter getFunctionParameter();

	/**
	 * Retrieve a data point from dataPoint id.
	 * 
	 * @param dataPointId
	 *            the data point identifier,
	 * @return a dataPoint.
	 */
	DataPoint getDataPoint(Long dataPointId);

	/**
	 * @return true if this instance corresponds to a GenericFunctionChannel
	 */
	boolean isGenericChannel();

	/**
	 * @return the category
	 */
	Category getCategory();

	/**
	 * @param category
	 *            the category to set
	 */
	void setCategory(Category category);

	/**
	 * @return the localizationIndex
	 */
	Integer getLocalizationIndex();

	/**
	 * @param localizationIndex
	 *            the localizationIndex to set
	 */
	void setLocalizationIndex(Integer localizationIndex);

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	Map<String, Object> getContext();

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	void setContext(Map<String, Object> context);

	/**
	 * Sets the use of the channel
	 * 
	 * @param use
	 */
	void setUse(String use);

	/**
	 * @return the use of the channel
	 */
	String getUse();

	/**
	 * Sets the container size of the channel
	 * 
	 * @param containerSize
	 *            EASY container size
	 */
	void setContainerSize(Integer containerSize);

	/**
	 * @return the EASY container size of the channel
	 */
	Integer getContainerSize();

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	void setCreateDate(DateTime createDate);

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	DateTime getCreateDate();

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	void setSubunit(Integer subunitId);

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	Integer getSubunit();

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	void updateProperties(Map<String, Object> properties);

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	Integer getUserFunctionId();

	/**
	 * 
	 * {@inheritDoc}
	 **/
	@Override
	boolean isDevice();

	
	/**
	 * 
	 * 
	 * {@inheritDoc}
	 * 
	 */
	@Override
	boolean isFpl();
	/**
	 * @return whether the channel is an input
	 **/
	Boolean isInput();

	/**
	 * @param isInput
	 *            whether the channel is an input
	 **/
	void setInput(Boolean isInput);

	/**
	 * @return whether the channel is an output
	 **/
	Boolean isOutput();

	/**
	 * @param isOutput
	 *            whether the channel is an output
	 **/
	void setOutput(Boolean isOutput);

	/**
	 * @return the index for channel
	 */
	Integer getDisplayIndex();

	/**
	 * @param displayIndex
	 *            The display index for channel
	 */
	void setDisplayIndex(Integer displayIndex);

	/**
	 * @return the connection code lists
	 */

	Map<Integer, ConnectionCodesLists> getConnectionCodesLists();

	/**
	 * @param connectionCodesLists
	 *            The connection code lists
	 */
	void setConnectionCodesLists(Map<Integer, ConnectionCodesLists> connectionCodesLists);

	/**
	 * @return the list of init parameters messages
	 */
	List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> getInitParameterFrames();

	/**
	 * @param initParameterFrame
	 *            The list of init parameters messages
	 */
	void setInitParameterFrames(List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrame);

	/**
	 * In AbstractBasicChannel this stores a copy of the given array. Null is accepted and clears
	 * the stored code.
	 */
	void setAsciiCode(byte[] asciiCode);

	/**
	 * In AbstractBasicChannel this returns the stored array without copying, and it may be null.
	 * Copy the result before changing it unless the change is meant to reach the channel.
	 */
	byte[] getAsciiCode();

	/**
	 * @return the reference of the concerned product by this channel
	 */
	String getProductCommercialReference();

	/**
	 * @param productReadOnlyName
	 *            Commercial reference of the concerned product by this channel
	 */
	void setProductCommercialReference(String productReadOnlyName);

	/**
	 * @return the index of the concerned product by this channel
	 */
	int getProductIndex();

	/**
	 * Defines the index of the product
	 * 
	 * @param index
	 */
	void setProductIndex(int index);
}
