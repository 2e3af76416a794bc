package com.welvera.easy.services.catalog.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The links that the catalog defines between the products of the energy manager family, and the
 * kind of energy manager product of a catalog reference.
 */
public final class EnergyManagerUtils {

	/**
	 * For each kind of product, each of its channel indexes linked to the channels of the other
	 * products: the master's shedding outputs (channels 1 and 2) drive the slave's shedding input
	 * (channel 1) and the load actuator's input (channel 1); the slave's shedding output (channel
	 * 2) drives the load actuator too.
	 */
	private static final Map<EnergyManagerProductMetaType, Map<Integer, List<EnergyManagerEndPoint>>> LINKS =
			new EnumMap<EnergyManagerProductMetaType, Map<Integer, List<EnergyManagerEndPoint>>>(EnergyManagerProductMetaType.class);

	static {
		Map<Integer, List<EnergyManagerEndPoint>> master = new LinkedHashMap<Integer, List<EnergyManagerEndPoint>>();
		master.put(1, endPoints(new EnergyManagerEndPoint(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, 1)));
		master.put(2, endPoints(new EnergyManagerEndPoint(EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 1)));
		LINKS.put(EnergyManagerProductMetaType.MASTER_ENERGY_MANAGER, Collections.unmodifiableMap(master));

		Map<Integer, List<EnergyManagerEndPoint>> slave = new LinkedHashMap<Integer, List<EnergyManagerEndPoint>>();
		slave.put(2, endPoints(new EnergyManagerEndPoint(EnergyManagerProductMetaType.BA_ENERGY_MANAGER, 1)));
		LINKS.put(EnergyManagerProductMetaType.SLAVE_ENERGY_MANAGER, Collections.unmodifiableMap(slave));
	}

	private EnergyManagerUtils() {
	}

	private static List<EnergyManagerEndPoint> endPoints(EnergyManagerEndPoint... endPoints) {
		return Collections.unmodifiableList(new ArrayList<EnergyManagerEndPoint>(Arrays.asList(endPoints)));
	}

	/**
	 * Gives the kind of energy manager product of a catalog reference.
	 *
	 * @param productCatalogReference the catalog reference of a product
	 * @return the kind of product, null for null or for a product out of the family
	 */
	public static EnergyManagerProductMetaType extractEnergyManagerTypeFromProductRef(String productCatalogReference) {
		if (productCatalogReference == null) {
			return null;
		}
		String reference = productCatalogReference.toUpperCase();
		for (EnergyManagerProductMetaType type : EnergyManagerProductMetaType.values()) {
			if (reference.startsWith(type.getProductReferencePrefix())) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Gives the links that start from the products of a kind.
	 *
	 * @param energyManagerType the kind of product
	 * @return for each channel index of that product, the channels it is linked to; empty if none
	 */
	public static Map<Integer, List<EnergyManagerEndPoint>> getLinksToCreate(EnergyManagerProductMetaType energyManagerType) {
		Map<Integer, List<EnergyManagerEndPoint>> links = LINKS.get(energyManagerType);
		if (links == null) {
			return Collections.emptyMap();
		}
		return links;
	}
}
