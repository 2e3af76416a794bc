/*
 * Supplies the shared behaviour of a channel on top of MappableChannelImpl: plain accessors for
 * descriptive fields, lookups that search every functional block, and a merge of persisted
 * functional-block data into the catalog-built blocks. Merging rebuilds each persisted block as a
 * FunctionalBlockImpl and offers it to each existing block, so it has an effect only once the
 * channel's blocks are in place. Collection setters refill their final fields in place, and the
 * ASCII code array is copied when set but not when read.
 */
package com.welvera.easy.channel;

import com.welvera.easy.channel.impl.FunctionalBlockImpl;
import com.welvera.easy.common.Category;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of a channel.
 */
public abstract class AbstractBasicChannel extends MappableChannelImpl implements Channel {

	/** serial version uid. */
	private static final long serialVersionUID = 865698459297519437L;

	/** the logger. */
	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Build the channel.
	 */
	public AbstractBasicChannel() {
	}

	/**
	 * Construct the channel with its identifier.
	 * 
	 * @param id
	 */
	public AbstractBasicChannel(Long id) {
		super(id);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Category getCategory() {
		return category;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUse() {
		return use;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUse(String use) {
		this.use = use;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContainerSize(Integer containerSize) {
		this.containerSize = containerSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getContainerSize() {
		return this.containerSize;
	}

	/**
	 * @see com.welvera.easy.channel.Channel#getParameters()
	 */
	@Override
	public Map<Long, BigDecimal> getParameters() {
		// Flattens every block's parameters into a new map keyed by parameter id. When two blocks
		// share an id, the block iterated later wins. With no blocks the map is empty, never null.
		Map<Long, BigDecimal> result = new HashMap<Long, BigDecimal>();
		for (FunctionalBlock block : this.functionalBlocks) {
			for (Parameter param : block.getParameters()) {
				result.put(param.getId(), param.getValue());
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataPoint getDataPoint(Long dataPointId) {

		// Searches a copy of the blocks in order and returns the first data point whose id equals
		// dataPointId, or null when none matches.
		List<FunctionalBlock> functionList = new ArrayList<FunctionalBlock>(this.getFunctionalBlocks());
		for (FunctionalBlock functionalBlock : functionList) {

			Collection<DataPoint> dataPoints = functionalBlock.getDataPoints();
			for (DataPoint dataPoint : dataPoints) {
				if (dataPoint.getId().equals(dataPointId)) {
					return dataPoint;
				}
			}
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isGenericChannel() {
		// Fixed at false here; a generic channel type must override it.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mergePersistenceToCatalog(Map<String, Object> functionsMap) throws PersistenceException {
		// Delegates with a null interface device id.
		mergePersistenceToCatalog(functionsMap, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mergePersistenceToCatalog(Map<String, Object> functionsMap, Integer interfaceDeviceId)
			throws PersistenceException {
		for (Map.Entry<String, Object> functionEntry : functionsMap.entrySet()) {
			logger.debug(" the map of functions is " + functionEntry.getValue());
			// Let's create functional block from persistence and merge
			// properties between functionalBlock from both persistence and
			// catalog.
			FunctionalBlock persistenceFunctionalBlock = new FunctionalBlockImpl();
			// Keys must be numeric text, e.g. "12" gives block id 12. Otherwise Long.valueOf
			// throws NumberFormatException, and entries already processed stay merged.
			persistenceFunctionalBlock.setId(Long.valueOf(functionEntry.getKey()));
			persistenceFunctionalBlock.fromMap((Map<String, Object>) functionEntry.getValue());
			// Each catalog block receives each persisted block and decides matching itself, so 2
			// persisted entries and 3 blocks mean 6 calls. An empty map changes nothing.
			for (FunctionalBlock channelFunctionalBlock : this.getFunctionalBlocks()) {
				channelFunctionalBlock.mergePersistenceToCatalog(persistenceFunctionalBlock, interfaceDeviceId);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDevice() {
		return device;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDevice(boolean device) {
		this.device = device;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public Boolean isInput() {
		return isInput;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void setInput(Boolean isInput) {
		this.isInput = isInput;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public Boolean isOutput() {
		return isOutput;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void setOutput(Boolean isOutput) {
		this.isOutput = isOutput;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public Integer getDisplayIndex() {
		return displayIndex;
	}

	/**
	 * {@inheritDoc}
	 **/
	@Override
	public void setDisplayIndex(Integer displayIndex) {
		this.displayIndex = displayIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Channel#getLocalizationIndex()
	 */
	@Override
	public Integer getLocalizationIndex() {
		return localizationIndex;
	}

	/**
	 * @see com.welvera.easy.channel.Channel#setLocalizationIndex(java.lang.Integer)
	 */
	@Override
	public void setLocalizationIndex(Integer localizationIndex) {
		this.localizationIndex = localizationIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<Integer, ConnectionCodesLists> getConnectionCodesLists() {
		// Returns the live map, so changes made through it alter this channel.
		return this.connectionCodesLists;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setConnectionCodesLists(Map<Integer, ConnectionCodesLists> connectionCodesLists) {
		// Refills the same final map, so references taken earlier see the new content. Passing
		// that same map empties it, since clear runs before putAll.
		this.connectionCodesLists.clear();
		this.connectionCodesLists.putAll(connectionCodesLists);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInitParameterFrames(List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initMessageMappings) {
		// Same in-place refill as the connection codes; passing the list returned by
		// getInitParameterFrames leaves it empty.
		this.initParameterFrames.clear();
		this.initParameterFrames.addAll(initMessageMappings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> getInitParameterFrames() {
		// Returns the internal list, not a copy.
		return this.initParameterFrames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProductCommercialReference() {
		return productCommercialReference;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProductCommercialReference(String productReadOnlyName) {
		this.productCommercialReference = productReadOnlyName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getProductIndex() {
		return productIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProductIndex(int productIndex) {
		this.productIndex = productIndex;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setAsciiCode(byte[] asciiCode) {
		// Stores a copy so later writes to the caller's array do not reach this channel; null
		// clears the code.
		if (asciiCode != null) {
			this.asciiCode = Arrays.copyOf(asciiCode, asciiCode.length);
		} else {
			this.asciiCode = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getAsciiCode() {
		// Returns the stored array without copying, so writes through it change the channel's
		// code.
		return this.asciiCode;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Includes only the id, so channels with equal ids print alike.
		return "AbstractBasicChannel [id=" + id + "]";
	}

	/**
	 * Channel category.
	 */
	protected Category category;

	/**
	 * Channel use.
	 */
	protected String use;

	/**
	 * Size of this container in EASY pool
	 */
	protected Integer containerSize;

	/**
	 * Is input
	 * */
	protected Boolean isInput;

	/**
	 * Is Output
	 * */
	protected Boolean isOutput;

	/**
	 * The display index for channel
	 */
	private Integer displayIndex;
	/**
	 * The index for product localization in the wall box
	 */
	protected Integer localizationIndex;

	/**
	 * The ASCII code
	 */

	protected byte[] asciiCode;
	/** Map of connection codes lists */
	private final Map<Integer, ConnectionCodesLists> connectionCodesLists = new HashMap<Integer, ConnectionCodesLists>();

	/** List of init parameter messages */
	private final List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames = new ArrayList<ChannelOfProduct.InitParameterFrames.InitParameterFrame>();
	/**
	 * Commercial reference of the product at the origin of this channel
	 */
	private String productCommercialReference;
	/**
	 * Index of the concerned product by this channel
	 */
	private int productIndex;
}
