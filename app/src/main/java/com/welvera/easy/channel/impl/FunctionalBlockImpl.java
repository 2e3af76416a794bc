package com.welvera.easy.channel.impl;

import com.welvera.easy.channel.ChannelConstants;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.Parameter;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Functional block of a channel: its parameters and datapoints, each keyed by its id. In
 * persistence the block is the node named after its id under the channel's "FunctionalBlocks",
 * holding its "parameters" and "datapoints" nodes, each entry named after the entity id.
 */
public class FunctionalBlockImpl implements FunctionalBlock {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * New blocks get the high 64 bits of a random UUID, as parameters and datapoints do.
	 */
	private long id = UUID.randomUUID().getMostSignificantBits();

	/**
	 * Concurrent maps: the channel services read the blocks while the DAO updates them.
	 */
	private final Map<Long, Parameter> parameters = new ConcurrentHashMap<Long, Parameter>();

	private final Map<Long, DataPoint> dataPoints = new ConcurrentHashMap<Long, DataPoint>();

	public FunctionalBlockImpl() {
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Live view of the parameters.
	 */
	@Override
	public Collection<Parameter> getParameters() {
		return parameters.values();
	}

	/**
	 * Live view of the datapoints.
	 */
	@Override
	public Collection<DataPoint> getDataPoints() {
		return dataPoints.values();
	}

	@Override
	public DataPoint getDataPoint(Long key) {
		return key == null ? null : dataPoints.get(key);
	}

	@Override
	public Parameter getParameter(Long key) {
		return key == null ? null : parameters.get(key);
	}

	/**
	 * The live map: changes made by callers alter this block.
	 */
	@Override
	public Map<Long, DataPoint> getMapDataPoints() {
		return dataPoints;
	}

	/**
	 * The live map: changes made by callers alter this block.
	 */
	@Override
	public Map<Long, Parameter> getMapParameters() {
		return parameters;
	}

	/**
	 * Replaces the parameters, keyed by their ids.
	 */
	@Override
	public void setParameters(Collection<Parameter> params) {
		parameters.clear();
		if (params != null) {
			for (Parameter parameter : params) {
				parameters.put(parameter.getId(), parameter);
			}
		}
	}

	/**
	 * Replaces the datapoints, keyed by their ids.
	 */
	@Override
	public void setDataPoints(Collection<? extends DataPoint> dps) {
		dataPoints.clear();
		if (dps != null) {
			for (DataPoint dataPoint : dps) {
				dataPoints.put(dataPoint.getId(), dataPoint);
			}
		}
	}

	@Override
	public DataPoint getDataPointByCatalogId(Integer catalogId) {
		for (DataPoint dataPoint : dataPoints.values()) {
			if (catalogId != null && catalogId.equals(dataPoint.getCatalogId())) {
				return dataPoint;
			}
		}
		return null;
	}

	/**
	 * @return a new list of the private parameters of the block
	 */
	@Override
	public List<Parameter> getPrivateParameters() {
		List<Parameter> privateParameters = new ArrayList<Parameter>();
		for (Parameter parameter : parameters.values()) {
			if (parameter.isPrivate()) {
				privateParameters.add(parameter);
			}
		}
		return privateParameters;
	}

	/**
	 * @return true when at least one datapoint holds a group address
	 */
	@Override
	public boolean containsDatapointWithGroupAddress() {
		for (DataPoint dataPoint : dataPoints.values()) {
			if (!dataPoint.getAddressSet().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lays the persisted block over this block built from the catalog: the block takes the
	 * persisted id; each catalog parameter whose name matches a persisted one is replaced by the
	 * persisted parameter (its id and value) completed with the catalog attributes; each catalog
	 * datapoint matching a persisted one (same catalog id, or same name without catalog id) takes
	 * its id, DPT number and group addresses. Catalog items without a persisted match are kept as
	 * built; persisted items without a catalog match are dropped.
	 *
	 * @param functionalBlock
	 *            the block read from persistence
	 * @param fblSubUnit
	 *            the persisted subunit of the channel; the catalog built the datapoints for it
	 */
	@Override
	public void mergePersistenceToCatalog(FunctionalBlock functionalBlock, Integer fblSubUnit) {
		if (functionalBlock == null) {
			return;
		}
		logger.debug("merge persisted functional block {} (subunit {}) into {}", functionalBlock.getId(), fblSubUnit, id);
		this.id = functionalBlock.getId();
		mergeParameters(functionalBlock.getParameters());
		mergeDataPoints(functionalBlock.getDataPoints());
	}

	private void mergeParameters(Collection<Parameter> persistedParameters) {
		for (Parameter catalogParameter : new ArrayList<Parameter>(parameters.values())) {
			for (Parameter persistedParameter : persistedParameters) {
				if (catalogParameter.getName() != null && catalogParameter.getName().equals(persistedParameter.getName())) {
					persistedParameter.mergeCatalogInParameter(catalogParameter);
					parameters.remove(catalogParameter.getId());
					parameters.put(persistedParameter.getId(), persistedParameter);
					break;
				}
			}
		}
	}

	private void mergeDataPoints(Collection<DataPoint> persistedDataPoints) {
		for (DataPoint catalogDataPoint : new ArrayList<DataPoint>(dataPoints.values())) {
			for (DataPoint persistedDataPoint : persistedDataPoints) {
				if (isSameDataPoint(catalogDataPoint, persistedDataPoint)) {
					dataPoints.remove(catalogDataPoint.getId());
					catalogDataPoint.mergePersistenceToCatalog(persistedDataPoint);
					dataPoints.put(catalogDataPoint.getId(), catalogDataPoint);
					break;
				}
			}
		}
	}

	private static boolean isSameDataPoint(DataPoint catalogDataPoint, DataPoint persistedDataPoint) {
		if (catalogDataPoint.getCatalogId() != null || persistedDataPoint.getCatalogId() != null) {
			return Objects.equals(catalogDataPoint.getCatalogId(), persistedDataPoint.getCatalogId());
		}
		return catalogDataPoint.getName() != null && catalogDataPoint.getName().equals(persistedDataPoint.getName());
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		Map<String, Object> parametersMap = new HashMap<String, Object>();
		for (Parameter parameter : parameters.values()) {
			parametersMap.put(parameter.getNodeName(), parameter.toMap());
		}
		attributesMap.put(ChannelConstants.FUNCTIONALBLOCK_PARAMETERS, parametersMap);
		Map<String, Object> dataPointsMap = new HashMap<String, Object>();
		for (DataPoint dataPoint : dataPoints.values()) {
			dataPointsMap.put(dataPoint.getNodeName(), dataPoint.toMap());
		}
		attributesMap.put(ChannelConstants.DATAPOINT_CONFIGURABLE, dataPointsMap);
		return attributesMap;
	}

	/**
	 * Replaces the parameters and datapoints by those of the map; each entry key is the id of the
	 * entity.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			throw new PersistenceException("The map of the functional block is null.");
		}
		try {
			Map<String, Object> parametersMap = (Map<String, Object>) properties.get(ChannelConstants.FUNCTIONALBLOCK_PARAMETERS);
			parameters.clear();
			if (parametersMap != null) {
				for (Map.Entry<String, Object> entry : parametersMap.entrySet()) {
					Parameter parameter = new ParameterImpl(Long.valueOf(entry.getKey()));
					parameter.fromMap((Map<String, Object>) entry.getValue());
					parameters.put(parameter.getId(), parameter);
				}
			}
			Map<String, Object> dataPointsMap = (Map<String, Object>) properties.get(ChannelConstants.DATAPOINT_CONFIGURABLE);
			dataPoints.clear();
			if (dataPointsMap != null) {
				for (Map.Entry<String, Object> entry : dataPointsMap.entrySet()) {
					DataPoint dataPoint = new DataPoint();
					dataPoint.setId(Long.valueOf(entry.getKey()));
					dataPoint.fromMap((Map<String, Object>) entry.getValue());
					dataPoints.put(dataPoint.getId(), dataPoint);
				}
			}
		} catch (ClassCastException | NumberFormatException e) {
			throw new PersistenceException("The map of the functional block " + id + " is not valid.", e);
		}
	}

	public String getConfigurable() {
		return ChannelConstants.CHANNEL_FUNCTIONS;
	}

	public String getNodeName() {
		return String.valueOf(id);
	}

	@Override
	public String toString() {
		return "FunctionalBlockImpl [id=" + id + "]";
	}
}
