package com.welvera.easy.services.catalog.utils;

/**
 * One end of a link between energy manager products: a channel index on a product of a kind.
 */
public class EnergyManagerEndPoint {

	private final EnergyManagerProductMetaType energyManagerType;

	private final Integer channelIndex;

	/**
	 * Constructor
	 *
	 * @param energyManagerType the kind of product
	 * @param channelIndex the index of the channel on that product
	 */
	public EnergyManagerEndPoint(EnergyManagerProductMetaType energyManagerType, Integer channelIndex) {
		this.energyManagerType = energyManagerType;
		this.channelIndex = channelIndex;
	}

	/**
	 * Getter
	 *
	 * @return the kind of product
	 */
	public EnergyManagerProductMetaType getEnergyManagerType() {
		return energyManagerType;
	}

	/**
	 * Getter
	 *
	 * @return the index of the channel
	 */
	public Integer getChannelIndex() {
		return channelIndex;
	}

	@Override
	public String toString() {
		return "EnergyManagerEndPoint [" + energyManagerType + ", channel " + channelIndex + "]";
	}
}
