package com.welvera.easy.knx.coupler;

import com.welvera.easy.address.DoaResponse;
import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Argument order differs between methods: setTranslation takes the KNX GroupAddress first, while
 * removeTranslation and writeTranslationInCoupler take the ExtendedGroupAddress first. Check the
 * order at every call site.
 */
public interface KnxCouplerService {

	/**
	 * Connection state. This is queried separately from isCouplerAvailable.
	 */
	public boolean isConnected();

	/**
	 * Get translation map
	 *
	 * @return Translation table content
	 */
	public Map<ExtendedGroupAddress, GroupAddress> getTranslations();

	/**
	 * Set a translation, this translation is added
	 *
	 * @param extendedGroupAddress
	 *            Easy address
	 * @param groupAddress
	 *            KNX address
	 * @throws KnxCouplerException
	 *             an exception occurs
	 */
	public void setTranslation(GroupAddress groupAddress,
							   ExtendedGroupAddress extendedGroupAddress) throws KnxCouplerException;

	/**
	 * Remove a translation for one KNX address
	 *
	 * @param extendedGroupAddress
	 *            Easy address
	 * @param groupAddress
	 *            KNX address
	 * @throws KnxCouplerException
	 *             an exception occurs
	 */
	public void removeTranslation(ExtendedGroupAddress extendedGroupAddress,
			GroupAddress groupAddress) throws KnxCouplerException;

	/**
	 * Remove all translations for given easy address
	 *
	 * @param extendedGroupAddress
	 *            Easy address
	 * @throws KnxCouplerException
	 *             an exception occurs
	 */
	public void removeTranslation(ExtendedGroupAddress extendedGroupAddress)
			throws KnxCouplerException;

	/**
	 * Remove translation list content remove all translation and write this in
	 * coupler
	 *
	 * @throws KnxCouplerException
	 *             any error occurs during remove
	 */
	public void removeAllTranslations() throws KnxCouplerException;

	/**
	 * Configure filters for coupler
	 *
	 * @param filter
	 *            filter
	 */
	public void configureFilters(RfFilter filter) throws KnxCouplerException;

	/**
	 * End filter scan
	 */
	public void configureFiltersEnd() throws KnxCouplerException;

	/** Write in coupler the content of translation table */
	public void saveConfiguration() throws KnxCouplerException;

	/**
	 * Get the coupler info
	 *
	 * @return the coupler information
	 */
	public Coupler getCoupler();

	/**
	 * Get the coupler's pin code
	 *
	 * @return the coupler's install pin code
	 */
	public byte[] getInstallPinCode();

	/**
	 * Get the coupler's domain address
	 *
	 * @return the coupler's domain address
	 */
	public byte[] getDomainAddress();

	/** Write domain address */
	public void configureCouplerDomainAddress(byte[] domainAddress)
			throws KnxCouplerException;

	/**
	 * Configure the coupler's filter
	 *
	 * @param offset
	 *            the offset in the filter's table
	 * @param filterWord
	 *            the word
	 */
	public void configureCouplerFilter(int offset, byte[] filterWord)
			throws KnxCouplerException;

	/**
	 * Get first translation for TP
	 *
	 * @param tpAddress
	 *            tp address
	 * @return translation
	 */
	public GroupAddress getFirstTranslation(GroupAddress tpAddress);

	/**
	 * Get first translation for TP in given translations
	 *
	 * @param translations
	 *            the translations table
	 * @param tpAddress
	 *            tp address
	 * @return translation
	 */
	public GroupAddress getFirstTranslation(
			Map<ExtendedGroupAddress, GroupAddress> translations,
			GroupAddress tpAddress);

	/** Get all translations for TP */
	public Collection<GroupAddress> getAllTranslation(GroupAddress tpAddress);

	/** Write a DoA command */
	public void writeDoACommand(byte doaMode, SerialNumber serialNumber,
			IndividualAddress rfAddress) throws KnxCouplerException;

	/** Read DoA responses */
	public List<DoaResponse> readDoAResponse() throws KnxCouplerException;

	/** Read DoA responses during read timeout */
	public List<DoaResponse> readDoAResponse(long timeout, long initWaitTime)
			throws KnxCouplerException;

	/** Set the coupler in a service */
	public void setCoupler(CouplerConfiguration configuration)
			throws KnxCouplerException;

	/** Write coupler configuration in bus */
	public void writeCouplerConfigurationToBus() throws KnxCouplerException;

	/** Read coupler configuration from coupler */
	public CouplerConfiguration relearnConfiguration(IndividualAddress address,
													 SerialNumber serialNumber) throws KnxCouplerException;

	/** Get our configuration object */
	public CouplerConfiguration getConfiguration();

	/** Create a configuration object with given data */
	public CouplerConfiguration createNewConfiguration(SerialNumber serialNumber);

	/** Create pin code for coupler */
	public void configureCouplerPinCode(byte[] pinCode)
			throws KnxCouplerException;

	/** Write translation inside coupler */
	public void writeTranslationInCoupler(ExtendedGroupAddress extendedGroupAddress,
			GroupAddress groupAddress) throws KnxCouplerException;

	/** Remove KNX translations in coupler */
	public void removeAllTranslationsKnxOnly() throws KnxCouplerException;

	/**
	 * Start research to retrieve coupler available on the bus.
	 */
	public void startCouplerDiscovery();

	/**
	 * Load translations of coupler
	 */
	public void loadTranslations(IndividualAddress individualAddress) throws KnxCouplerException;

	/**
	 * Takes a raw key/value configuration, separate from the typed
	 * setCoupler(CouplerConfiguration).
	 */
	public void setConfiguration(Map<String, Object> config);

	/**
	 * Direction test for an extended address: RF to TP. isTpRfAddress tests the opposite
	 * direction.
	 */
	public boolean isRfTpAddress(ExtendedGroupAddress address);

	public boolean isTpRfAddress(ExtendedGroupAddress address);

	/**
	 * Declares KnxCouplerException, unlike most of the state accessors around it.
	 */
	public void deleteCoupler() throws KnxCouplerException;

	/**
	 * Availability flag. setCouplerAvailable is its setter.
	 */
	public boolean isCouplerAvailable();

	/**
	 * Declares no exception, so it cannot report load failures through its signature.
	 */
	public void loadFromPersistence();

	/**
	 * Returns nothing and declares no exception. Pairs by name with configureFiltersEnd.
	 */
	public void waitForFilterEnd();

	public void setCouplerAvailable(boolean isAvailable);

	/**
	 * Works on the translation map passed in. It returns a single RF address, whereas
	 * getRfToTpTranslations returns a collection.
	 */
	public ExtendedGroupAddress getTpToRfTranslation(Map<ExtendedGroupAddress, GroupAddress> translationCache, GroupAddress address);

	public Collection<ExtendedGroupAddress> getRfToTpTranslations(Map<ExtendedGroupAddress, GroupAddress> translationCache,
																  GroupAddress newAddress);

	/**
	 * Overload that takes only a serial number. Unlike the CouplerConfiguration overload, it
	 * declares no KnxCouplerException.
	 */
	public void setCoupler(SerialNumber serialNumber);
}
