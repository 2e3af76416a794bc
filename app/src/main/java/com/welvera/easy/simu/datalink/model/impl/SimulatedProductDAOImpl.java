/*
 * Keeps simulated products in persistent configuration and caches them in two maps keyed by serial
 * number, one for connected and one for disconnected products. Reads load the cache lazily once
 * the "SimulatedProducts" node exists, and the isInitialized flag stops repeat loads until init
 * clears it. Writes persist first and then put the product into the connected map. Lookups by
 * serial, address, factory address and pin code search only connected products, while getAll
 * returns both maps. activate must run before any call, as it creates the maps.
 */
package com.welvera.easy.simu.datalink.model.impl;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.product.Product;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.model.SimulatedProductDAO;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SimulatedProductDAO.class)
public class SimulatedProductDAOImpl implements SimulatedProductDAO {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Property on the root "SimulatedProducts" node that holds the imported file name.
	 */
	private final static String SIMULATION_FILE_CONFKEY = "simulationFileName";

	private Map<SerialNumber, SimulatedProduct> connectedProducts;
	private Map<SerialNumber, SimulatedProduct> disconnectedProducts;

	/**
	 * False until a load from persistence finishes; init and clean set it back so the next read
	 * reloads.
	 */
	private boolean isInitialized = false;

	@Reference
	private SimulatedProductConfiguration simulatedProductConfiguration;

	@Reference
	private ConfigTreeAdmin configTreeAdmin;

	@Reference
	private SimulatedProductBuilder simulatedProductBuilder;

	/**
	 * Cached file name: loaded from the node, set to "" by clean, or written by
	 * setSimulationFileName.
	 */
	private String simulationFile;

	@Activate
	protected void activate() {
		connectedProducts = new HashMap<>();
		disconnectedProducts = new HashMap<>();
	}

	@Deactivate
	protected void deactivate() {
		clearMaps();
		connectedProducts = null;
		disconnectedProducts = null;
	}

	@Override
	public SimulatedProduct findBySerialNumber(SerialNumber serialNumber) {
		initMemoryFromPersistence();
		return connectedProducts.get(serialNumber);
	}

	@Override
	public SimulatedProduct create(SimulatedProduct simulatedProduct) throws DAOException {
		try {
			simulatedProductConfiguration.add(simulatedProduct);
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.ENTITY_NOT_ADDED);
		}
		// Persisted first, so a failed write leaves the cache untouched. The product goes into the
		// connected map whatever its connected flag.
		connectedProducts.put(simulatedProduct.getSerialNumber(), simulatedProduct);
		return simulatedProduct;
	}

	@Override
	public SimulatedProduct update(SimulatedProduct simulatedProduct) throws DAOException {
		try {
			simulatedProductConfiguration.update(simulatedProduct);
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.ENTITY_NOT_ADDED);
		}
		connectedProducts.put(simulatedProduct.getSerialNumber(), simulatedProduct);
		return simulatedProduct;
	}

	private void clearMaps() {
		connectedProducts.clear();
		disconnectedProducts.clear();
	}

	@Override
	public void delete(SimulatedProduct simulatedProduct) throws DAOException {
		try {
			simulatedProductConfiguration.remove(simulatedProduct);
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
		connectedProducts.values().remove(simulatedProduct);
		disconnectedProducts.values().remove(simulatedProduct);

	}

	@Override
	public SimulatedProduct findByIndividualAddress(IndividualAddress individualAddress) {
		initMemoryFromPersistence();
		if (individualAddress != null) {
			for (SimulatedProduct product : connectedProducts.values()) {
				if (individualAddress.equals(product.getIndividualAddress())) {
					return product;
				}
			}
		}
		return null;
	}

	@Override
	public List<SimulatedProduct> findFactoryProducts(IndividualAddress factoryAddress) {
		initMemoryFromPersistence();
		List<SimulatedProduct> factoryProducts = new ArrayList<>();
		for (SimulatedProduct product : connectedProducts.values()) {
			if (factoryAddress.equals(product.getIndividualAddress())) {
				factoryProducts.add(product);
			}
		}
		Collections.sort(factoryProducts);
		return factoryProducts;
	}

	/**
	 * Does nothing once loaded or while the node is missing, so before any import, reads see
	 * whatever the maps hold. For example, after init the flag is false, so the first find call
	 * clears the maps, reloads every stored product and files each one by its connected flag.
	 */
	protected void initMemoryFromPersistence() {
		if (!isInitialized && hasSimulationFileName()) {
			clearMaps();
			simulationFile = getSimulationFileNameFromNode();
			Collection<SimulatedProduct> persistenceProducts = simulatedProductConfiguration.getAll();
			for (SimulatedProduct persistenceProduct : persistenceProducts) {
				if (persistenceProduct.getConnected()) {
					connectedProducts.put(persistenceProduct.getSerialNumber(), persistenceProduct);
				} else {
					disconnectedProducts.put(persistenceProduct.getSerialNumber(), persistenceProduct);
				}
			}
			isInitialized = true;
		}
	}

	private Boolean hasSimulationFileName() {
		boolean hasFile = false;
		// Checks only that the node exists, not that the file-name property is set.
		if (configTreeAdmin.getConfigurable("SimulatedProducts").getConfig() == null) {
			hasFile = false;
		} else {
			hasFile = true;
		}
		return hasFile;
	}

	private String getSimulationFileNameFromNode() {
		ConfigNode rootNode = configTreeAdmin.getConfigurable("SimulatedProducts").getConfig();
		return rootNode == null ? null : (String) rootNode.getProperty(SIMULATION_FILE_CONFKEY);
	}

	@Override
	public void init(Collection<Product> products, SerialNumber couplerSN) {
		isInitialized = false;
		try {
			clean();
			initProducts(products);
			initCoupler(couplerSN);
		} catch (ConfigurationException e1) {
			logger.error("error while initializing component",e1);
		}

	}

	/**
	 * A null serial yields no coupler, and nothing is stored.
	 */
	private void initCoupler(SerialNumber couplerSN) {
		SimulatedProduct coupler = simulatedProductBuilder.createCoupler(couplerSN);
		if (coupler != null) {
			try {
				update(coupler);
			} catch (DAOException e) {
				logger.error("error while updating coupler in persistence",e);
			}
		}
	}

	private void initProducts(Collection<Product> products) {
		if (!CollectionUtils.isNullOrEmpty(products)) {
			for (Product product : products) {
				resetProduct(product.getSerialNumber(), product.getDD2());
			}
		}
	}

	private void clean() throws ConfigurationException {
		simulatedProductConfiguration.removeConfigurable("SimulatedProducts");
		clearMaps();
		isInitialized = false;
		// Empty rather than null until the name is set again.
		simulationFile = "";

	}

	@Override
	public void resetProduct(SerialNumber serialNumber, DD2 dd2) {
		SimulatedProduct simulatedProduct = simulatedProductBuilder.createFactoryProduct(serialNumber, dd2);
		try {
			update(simulatedProduct);
		} catch (DAOException e) {
			logger.error("error while updating product in persistence",e);
		}
	}

	@Override
	public String getSimulationFileName() {
		// May trigger the lazy load, which replaces the cached name with the node's property.
		initMemoryFromPersistence();
		return simulationFile;
	}

	@Override
	public void setSimulationFileName(String fileName) {
		// Without a node, the name is held in memory only.
		ConfigNode node = configTreeAdmin.getConfigurable("SimulatedProducts").getConfig();
		if (node != null) {
			node.setProperty(SIMULATION_FILE_CONFKEY, fileName);
		}
		simulationFile = fileName;
	}

	@Override
	public SimulatedProduct findCoupler() {
		return findByIndividualAddress(SimulatedProductBuilder.COUPLER_ADDRESS);
	}

	@Override
	public Collection<SimulatedProduct> findByPinCode(byte[] couplerPinCode) {
		initMemoryFromPersistence();
		List<SimulatedProduct> filteredProducts = new ArrayList<>();
		for (SimulatedProduct product : connectedProducts.values()) {
			List<byte[]> pincode = product.getProperty(1, 255, 1, 1);
			if (!isCoupler(product) && !pincode.isEmpty() && Arrays.equals(couplerPinCode, pincode.get(0))) {
				filteredProducts.add(product);
			}
		}
		Collections.sort(filteredProducts);
		return filteredProducts;
	}

	private boolean isCoupler(SimulatedProduct product) {
		return SimulatedProductBuilder.COUPLER_ADDRESS.equals(product.getIndividualAddress());
	}

	@Override
	public Collection<SimulatedProduct> getAll() {
		initMemoryFromPersistence();
		Collection<SimulatedProduct> allProducts = new ArrayList<>();
		allProducts.addAll(connectedProducts.values());
		allProducts.addAll(disconnectedProducts.values());
		return allProducts;
	}

	@Override
	public void connectProduct(SerialNumber serialNumber) {
		// There is no lazy load here, so before the first read the maps may not reflect
		// persistence yet. The flag changes only on the cached object, and this method makes no
		// persistence call.
		SimulatedProduct product = disconnectedProducts.get(serialNumber);
		if (product != null) {
			product.setConnected(true);
			disconnectedProducts.values().remove(product);
			connectedProducts.put(product.getSerialNumber(), product);
		}
	}

	@Override
	public void disconnectProduct(SerialNumber serialNumber) {
		// Mirror of connectProduct: the product is found only if it is currently connected.
		SimulatedProduct product = connectedProducts.get(serialNumber);
		if (product != null) {
			product.setConnected(false);
			connectedProducts.values().remove(product);
			disconnectedProducts.put(product.getSerialNumber(), product);
		}

	}

	/**
	 * The bind and unbind methods follow the same pattern as in the file manager, where an unbind
	 * clears only a field that still holds the given instance.
	 */
	@SuppressWarnings("unused")
	protected void bindSimulatedProductConfiguration(SimulatedProductConfiguration simulatedProductConfiguration) {
		this.simulatedProductConfiguration = simulatedProductConfiguration;
	}

	@SuppressWarnings("unused")
	protected void unbindSimulatedProductConfiguration(SimulatedProductConfiguration simulatedProductConfiguration) {
		if (this.simulatedProductConfiguration == simulatedProductConfiguration) {
			this.simulatedProductConfiguration = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	@SuppressWarnings("unused")
	protected void unbindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		if (this.configTreeAdmin == configTreeAdmin) {
			this.configTreeAdmin = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindSimulatedProductBuilder(SimulatedProductBuilder simulatedProductBuilder) {
		this.simulatedProductBuilder = simulatedProductBuilder;
	}

	@SuppressWarnings("unused")
	protected void unbindSimulatedProductBuilder(SimulatedProductBuilder simulatedProductBuilder) {
		if (this.simulatedProductBuilder == simulatedProductBuilder) {
			this.simulatedProductBuilder = null;
		}
	}

}
