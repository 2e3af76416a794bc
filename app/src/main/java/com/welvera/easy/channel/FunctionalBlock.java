/*
 * Declares a persistable functional block holding parameters and data points, reachable as
 * collections or as maps keyed by id, with lookup by catalog id, a list of private parameters and
 * a merge of stored state into a catalog block for a given sub-unit.
 */
package com.welvera.easy.channel;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FunctionalBlock extends MappableEntity {
	public Collection<Parameter> getParameters();
	public Collection<DataPoint> getDataPoints();
	public long getId();
	DataPoint getDataPoint(Long key);
	Parameter getParameter(Long key);
	void setId(long DEFAULT_ID);
	Map<Long, DataPoint> getMapDataPoints();
	Map<Long, Parameter> getMapParameters();
	void mergePersistenceToCatalog(FunctionalBlock functionalBlock, Integer fblSubUnit);
	void setParameters(Collection<Parameter> params);
	void setDataPoints(Collection<? extends DataPoint> dps);
	DataPoint getDataPointByCatalogId(Integer catalogId);
	List<Parameter> getPrivateParameters();
	boolean containsDatapointWithGroupAddress();
}
