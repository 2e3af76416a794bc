/*
 * Builds one FunctionalBlock per call and returns it in a single-element collection. Datapoint
 * creation is delegated to DataPointFactory and parameter creation to ParameterFactory; both are
 * injected references managed by the bind and unbind methods. The catalog path combines catalog
 * datapoints filtered by AJS and the channel's subunit, private datapoints shifted by the
 * channel's base offset, private parameters, and standard parameters. The device path combines
 * only device datapoints and parameters. Maps are merged with putAll, so on equal keys the later
 * source wins.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.impl.FunctionalBlockImpl;
import com.welvera.easy.factory.FunctionalBlockFactory;
import com.welvera.easy.factory.ParameterFactory;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(FunctionalBlockFactory.class)
public class FunctionalBlockFactoryImpl implements FunctionalBlockFactory {

	/**
	 * Set by bindDatapointFactory and cleared by unbindDatapointFactory.
	 */
	@Reference
	private DataPointFactory datapointFactory;

	@Reference
	private ParameterFactory parameterFactory;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.factory.FunctionalBlockFactory#create(com.welvera.easy
	 * .services.catalog.ChannelCatalog,
	 * com.welvera.easy.services.catalog.ChannelOfProduct, java.lang.Integer, int,
	 * int, com.welvera.easy.channel.MappableChannel)
	 */
	@Override
	public Collection<FunctionalBlock> create(ChannelCatalog channelCatalog,
			ChannelOfProduct channelOfProduct, Integer ajs, int objectIndex,
			int propertyId, MappableChannel channel) {

		Collection<FunctionalBlock> fBlockList = new ArrayList<FunctionalBlock>();

		// first functional block
		FunctionalBlock functionalBlock = new FunctionalBlockImpl();
		// The subunit comes from the channel, so only that subunit's catalog datapoints are kept.
		Map<Long, DataPoint> datapoints = getDatapointsOfFunctionalBlockFromCatalog(
				channelCatalog, ajs, channel.getSubunit());
		functionalBlock.getMapDataPoints().putAll(datapoints);

		// private datapoints of the channel
		Map<Long, DataPoint> privateDatapoints = datapointFactory
				.createPrivateDataPoints(channelOfProduct,
						channel.getBaseOffset());
		// Added after the catalog datapoints, so a private datapoint with the same id replaces the
		// catalog one.
		functionalBlock.getMapDataPoints().putAll(privateDatapoints);

		// parameters
		// private parameters of the channel
		Map<Long, Parameter> privateParameters = parameterFactory
				.createPrivateParameters(channelCatalog, channelOfProduct, ajs,
						channel.getConfigurationObjectIndex(), propertyId);

		functionalBlock.getMapParameters().putAll(privateParameters);

		// set parameters of the functional block
		Map<Long, Parameter> stdParameters = getParametersOfFunctionalBlockFromCatalog(
				channelCatalog, ajs, objectIndex, propertyId);

		// Added after the private parameters, so a standard parameter replaces a private one with
		// the same key.
		functionalBlock.getMapParameters().putAll(stdParameters);

		fBlockList.add(functionalBlock);

		return fBlockList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.easy.factory.FunctionalBlockFactory#create(com.welvera.easy
	 * .services.catalog.DeviceChannelOfProduct, int, int)
	 */
	@Override
	public Collection<FunctionalBlock> create(
			DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex,
			int propertyId) {

		Collection<FunctionalBlock> fBlockList = new ArrayList<FunctionalBlock>();

		// first functional block
		FunctionalBlock functionalBlock = new FunctionalBlockImpl();

		// The device path adds no private datapoints or private parameters.
		Map<Long, DataPoint> datapoints = getDatapointsOfFunctionalBlockFromDeviceChannel(deviceChannelOfProduct);
		functionalBlock.getMapDataPoints().putAll(datapoints);

		Map<Long, Parameter> parameters = getParametersOfFunctionalBlockFromDeviceChannel(
				deviceChannelOfProduct, objectIndex, propertyId);

		functionalBlock.getMapParameters().putAll(parameters);

		fBlockList.add(functionalBlock);
		return fBlockList;
	}

	private Map<Long, Parameter> getParametersOfFunctionalBlockFromDeviceChannel(
			DeviceChannelOfProduct deviceChannelOfProduct, int objectIndex,
			int propertyId) {
		return parameterFactory.create(deviceChannelOfProduct, objectIndex,
				propertyId);
	}

	private Map<Long, DataPoint> getDatapointsOfFunctionalBlockFromDeviceChannel(
			DeviceChannelOfProduct deviceChannelOfProduct) {
		return datapointFactory.create(deviceChannelOfProduct);
	}

	@Override
	public Map<Long, Parameter> getParametersOfFunctionalBlockFromCatalog(
			ChannelCatalog channelCatalog, Integer ajs, int objectIndex,
			int propertyId) {
		return parameterFactory.create(channelCatalog, ajs, objectIndex,
				propertyId);
	}

	private Map<Long, DataPoint> getDatapointsOfFunctionalBlockFromCatalog(
			ChannelCatalog channelCatalog, Integer ajs, Integer subunit) {
		return datapointFactory.create(channelCatalog, ajs, subunit);
	}

	protected void bindDatapointFactory(DataPointFactory datapointFactory) {
		this.datapointFactory = datapointFactory;
	}

	/**
	 * Clears the field only when the departing factory is the one held, so a late unbind of an old
	 * reference keeps a newer bound one.
	 */
	protected void unbindDatapointFactory(DataPointFactory factory) {
		if (this.datapointFactory == factory) {
			this.datapointFactory = null;
		}
	}

	protected void bindParameterFactory(ParameterFactory parameterFactory) {
		this.parameterFactory = parameterFactory;
	}

	/**
	 * Same identity check as unbindDatapointFactory, applied to the parameter factory.
	 */
	protected void unbindParameterFactory(ParameterFactory factory) {
		if (this.parameterFactory == factory) {
			this.parameterFactory = null;
		}
	}

}
