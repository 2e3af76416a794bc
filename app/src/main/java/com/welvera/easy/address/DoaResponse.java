package com.welvera.easy.address;

import com.welvera.easy.common.SerialNumber;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A DoA record that the coupler gives back for an RF product: the individual address, the serial
 * number and the 6-byte domain address of the product. It travels in the requests of the RF
 * master reset, as the object or as the map of {@link #toMap()}.
 */
public class DoaResponse implements MappableEntity {

	private static final String DOMAIN_ADDRESS_KEY = "domainAddress";

	private static final String CONFIGURABLE = "DoaResponse";

	private IndividualAddress individualAddress;

	private SerialNumber serialNumber;

	private byte[] domainAddress;

	/**
	 * An empty record, to be filled by the setter or by {@link #fromMap(Map)}.
	 */
	public DoaResponse() {
		super();
	}

	/**
	 * @param individualAddress
	 *            the individual address of the product
	 * @param serialNumber
	 *            the serial number of the product
	 * @param domainAddress
	 *            the 6 bytes of the domain address of the product; the array is copied
	 */
	public DoaResponse(IndividualAddress individualAddress, SerialNumber serialNumber, byte[] domainAddress) {
		this.individualAddress = individualAddress;
		this.serialNumber = serialNumber;
		this.domainAddress = domainAddress == null ? null : Arrays.copyOf(domainAddress, domainAddress.length);
	}

	public IndividualAddress getIndividualAddress() {
		return individualAddress;
	}

	public SerialNumber getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(SerialNumber serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * @return the domain address bytes, null when the record has none
	 */
	public byte[] getDomainAddress() {
		return domainAddress;
	}

	/**
	 * The serial number and the address are merged at the top level under their own keys; missing
	 * parts are left out.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> attributesMap = new HashMap<String, Object>();
		if (serialNumber != null) {
			attributesMap.putAll(serialNumber.toMap());
		}
		if (individualAddress != null) {
			attributesMap.putAll(individualAddress.toMap());
		}
		if (domainAddress != null) {
			attributesMap.put(DOMAIN_ADDRESS_KEY, domainAddress);
		}
		return attributesMap;
	}

	/**
	 * Reads back the parts that {@link #toMap()} wrote; a part that is absent stays null.
	 */
	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		if (properties == null) {
			throw new PersistenceException("DoaResponse fromMap : the map is null.");
		}
		serialNumber = null;
		if (properties.get("product.serialNumber") != null) {
			serialNumber = new SerialNumber();
			serialNumber.fromMap(properties);
		}
		individualAddress = null;
		if (properties.get("product.address") != null) {
			individualAddress = new IndividualAddress();
			individualAddress.fromMap(properties);
		}
		Object domain = properties.get(DOMAIN_ADDRESS_KEY);
		domainAddress = domain instanceof byte[] ? Arrays.copyOf((byte[]) domain, ((byte[]) domain).length) : null;
	}

	public String getConfigurable() {
		return CONFIGURABLE;
	}

	public String getNodeName() {
		return String.valueOf(serialNumber);
	}
}
