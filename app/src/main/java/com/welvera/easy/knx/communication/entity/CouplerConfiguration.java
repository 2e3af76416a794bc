/*
 * Holds a coupler's install pin code, domain address, serial number and a map from RF extended
 * group addresses to TP group addresses, and turns it into and back from a nested property map for
 * persistence as a MappableEntity. The pin code and domain address setters enforce fixed lengths
 * and store copies, and the full constructor goes through them, so an instance built that way
 * always holds valid arrays. toMap writes translations as nested maps keyed by the RF address
 * string, and fromMap reads the same keys back. getSerialNumberFromTranslations fills the serial
 * number lazily when it is unset.
 */
package com.welvera.easy.knx.communication.entity;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.coupler.KnxCouplerConstants;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * CouplerConfiguration
 *
 */
public class CouplerConfiguration implements MappableEntity {
    /** installPinCode. */
    private byte[] installPinCode = null;
    /** domainAddress. */
    private byte[] domainAddress = null;
    /** serialNumber. */
    private SerialNumber serialNumber = null;
    /** translations. */
    private final Map<ExtendedGroupAddress, GroupAddress> translations = new HashMap<>();

    /**
     * Ctr.
     *
     * @param installPinCode
     *            the install pin code
     * @param domainAddress
     *            the domain address
     * @param translations
     *            the address translations
     * @param serialNumber
     *            the serial number
     */
    public CouplerConfiguration(byte[] installPinCode, byte[] domainAddress,
            Map<ExtendedGroupAddress, GroupAddress> translations, SerialNumber serialNumber) {
        super();
        // Going through the setters means a null or wrong-length array throws ValidationException
        // here; the translations argument must also be non-null, since putAll is called on it.
        setInstallPinCode(installPinCode);
        setDomainAddress(domainAddress);
        // putAll copies the entries into this object's own HashMap, so adding to or removing from
        // the caller's map later does not change this configuration.
        this.translations.putAll(translations);
        this.serialNumber = serialNumber;
    }

    /**
     * Default constructor.
     */
    public CouplerConfiguration() {
        super();
    }

    /**
     * @return the installPinCode
     */
    public byte[] getInstallPinCode() {
        return installPinCode;
    }

    /**
     * @param installPinCode
     *            the installPinCode value to set
     */
    public final void setInstallPinCode(byte[] installPinCode) {
        // Null is rejected as well as a wrong length, so an array of 3 bytes throws, and after any
        // successful call the pin code is never null again.
        if (installPinCode == null || installPinCode.length != 2) {
            throw new ValidationException("PinCode",
                    "The array passed to the PinCode of Coupler is not a 2 byte length array.");
        }

        // A copy is stored so later writes to the caller's array do not alter the configuration.
        this.installPinCode = Arrays.copyOf(installPinCode, installPinCode.length);
    }

    /**
     * @return the domainAddress
     */
    public byte[] getDomainAddress() {
        return domainAddress;
    }

    /**
     * @param domainAddress
     *            the domainAddress to set
     */
    public final void setDomainAddress(byte[] domainAddress) {
        // The domain address must be exactly 6 bytes; for example a 4-byte array or null throws
        // ValidationException.
        if (domainAddress == null || domainAddress.length != 6) {
            throw new ValidationException("DomainAddress",
                    "The array passed to the domainAddress of Coupler is not a 6 byte length array.");
        }
        this.domainAddress = Arrays.copyOf(domainAddress, domainAddress.length);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> attributesMap = new HashMap<>();
        // The serial number key is left out when unset, so reading this map back with fromMap
        // leaves the serial number unchanged.
        if (serialNumber != null) {
            attributesMap.put(KnxCommunicationConstants.KNX_COUPLER_CONF_SERIAL_NUMBER, serialNumber.toString());
        }
        // For a default-constructed instance both arrays are still null and are stored as null
        // values.
        attributesMap.put(KnxCommunicationConstants.KNX_COUPLER_CONF_INSTALL_PIN_NAME, installPinCode);
        attributesMap.put(KnxCommunicationConstants.KNX_COUPLER_CONF_DOMAIN_ADDRESS_NAME, domainAddress);
        Map<String, Object> mapTranslations = new HashMap<>();
        for (Entry<ExtendedGroupAddress, GroupAddress> translation : translations.entrySet()) {
            Map<String, Object> mapTranslation = new HashMap<>();
            mapTranslation.put(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATION_RF_ADDRESS,
                    translation.getKey().toString());
            mapTranslation.put(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATION_TP_ADDRESS,
                    translation.getValue().toString());
            // Each nested map carries both addresses as strings, so fromMap can rebuild a pair
            // from the value alone without parsing the outer key.
            mapTranslations.put(translation.getKey().toString(), mapTranslation);
        }
        attributesMap.put(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATIONS_NODE, mapTranslations);
        return attributesMap;
    }

    @Override
    public void fromMap(Map<String, Object> properties) {
        // Each key is applied only if present, and an absent key keeps the current field. Arrays
        // pass through the setters, so a stored array of the wrong length throws.
        if (properties.containsKey(KnxCommunicationConstants.KNX_COUPLER_CONF_INSTALL_PIN_NAME)) {
            setInstallPinCode((byte[]) properties.get(KnxCommunicationConstants.KNX_COUPLER_CONF_INSTALL_PIN_NAME));
        }
        if (properties.containsKey(KnxCommunicationConstants.KNX_COUPLER_CONF_DOMAIN_ADDRESS_NAME)) {
            setDomainAddress((byte[]) properties.get(KnxCommunicationConstants.KNX_COUPLER_CONF_DOMAIN_ADDRESS_NAME));
        }
        if (properties.containsKey(KnxCommunicationConstants.KNX_COUPLER_CONF_SERIAL_NUMBER)) {
            setSerialNumber(
                    new SerialNumber((String) properties.get(KnxCommunicationConstants.KNX_COUPLER_CONF_SERIAL_NUMBER)));
        }
        if (properties.containsKey(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATIONS_NODE)) {
            // Clearing first makes the translations match the stored node exactly instead of
            // merging with entries already held.
            translations.clear();
            @SuppressWarnings("unchecked")
            Map<String, Object> mapTranslations = (Map<String, Object>) properties
                    .get(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATIONS_NODE);
            for (Entry<String, Object> translation : mapTranslations.entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> mapTranslation = (Map<String, Object>) translation.getValue();
                // Empty nested maps are skipped; a non-empty one needs both address strings in the
                // forms toMap wrote.
                if (!mapTranslation.isEmpty()) {
                    GroupAddress tpAddress = new GroupAddress(
                            (String) mapTranslation.get(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATION_TP_ADDRESS));
                    ExtendedGroupAddress rfAddress = new ExtendedGroupAddress(
                            (String) mapTranslation.get(KnxCommunicationConstants.KNX_COUPLER_CONF_TRANSLATION_RF_ADDRESS));
                    translations.put(rfAddress, tpAddress);
                }
            }
        }
    }

    @Override
    public String getConfigurable() {
        return KnxCommunicationConstants.KNX_COUPLER_CONFIGURABLE_NAME;
    }

    @Override
    public String getNodeName() {
        return KnxCommunicationConstants.KNX_COUPLER_CONF_NODE;
    }

    /**
     * @return the translations
     */
    public Map<ExtendedGroupAddress, GroupAddress> getTranslations() {
        return translations;
    }

    /**
     * Is Coupler configuration empty.
     *
     * @return true if neither install pin code nor domain address is set
     */
    public boolean isEmpty() {
        // A default-constructed instance is empty, while one from the full constructor never is,
        // since its setters reject null.
        return this.installPinCode == null && this.domainAddress == null;
    }

    public SerialNumber getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Getting the serial number from the translations
     *
     * @return the serial number from the translations
     */
    public SerialNumber getSerialNumberFromTranslations() {
        // The result is cached in the field: the first call takes the serial number from the RF
        // side of a translation whose two addresses compare equal with ==. If several match,
        // HashMap iteration order decides. If none match, the default constant is stored, and
        // later calls return it even if the translations change.
        if (this.serialNumber == null) {
            for (Map.Entry<ExtendedGroupAddress, GroupAddress> translation : translations.entrySet()) {
                if (translation.getKey().getAddress() == translation.getValue().getAddress()) {
                    this.serialNumber = translation.getKey().getSerialNumber();
                    return this.serialNumber;
                }
            }
            this.serialNumber = KnxCouplerConstants.DEFAULT_SERIAL_NUMBER;
        }
        return this.serialNumber;
    }
}
