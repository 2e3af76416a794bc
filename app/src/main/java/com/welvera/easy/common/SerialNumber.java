package com.welvera.easy.common;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>SerialNumber</code> represents the serial number of a <b>device</b>.<br>
 */
public class SerialNumber implements MappableEntity {

    /**
     * The serial number (KNX or RF) of a device.
     */
    private static final String SERIAL_NUMBER = "Serial number";

    /**
     * Serial number (as bytes)
     */
    private byte[] sn;

    /**
     * Exception message for an invalid map.
     */
    private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "SerialNumber fromMap : A property in the map is not valid.";

    /**
     * Logger.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Main constructor
     */
    public SerialNumber() {
        // Leaves the bytes null, so toString and getNodeName throw NullPointerException until
        // fromMap succeeds.
        super();
    }

    /**
     * Main constructor
     *
     * @param string
     *            hexadecimal string serial number
     */
    public SerialNumber(String string) {
        // Twelve hex characters give six bytes. Non-hex characters make unmarshal throw
        // IllegalArgumentException; null or another length throws ValidationException.
        if (string != null && string.length() == 12) {
            byte[] result = new HexBinaryAdapter().unmarshal(string);
            this.sn = result;
        } else {
            throw new ValidationException(SERIAL_NUMBER, "The string passed to the " + SERIAL_NUMBER
                    + " constructor is not a 12 caracters string.");
        }
    }

    /**
     * Create an instance of SerialNumber (from a 6-byte array).
     */
    public SerialNumber(byte[] inSN) {
        setSerialNumber(inSN);
    }

    /**
     * Constructor
     *
     * @param properties
     *
     */
    public SerialNumber(Map<String, Object> properties) {
        // A PersistenceException from fromMap is logged, not rethrown, leaving the bytes null as
        // in the no-argument constructor.
        try {
            fromMap(properties);
        } catch (PersistenceException e) {
            logger.error("Can't load object from persistence", e);
        }
    }

    /**
     * Set the serial number with a 6-byte array.
     *
     * @param value
     *            is the serial number in a byte array
     */
    private void setSerialNumber(byte[] value) {
        if (value == null || value.length != 6) {
            throw new ValidationException(SERIAL_NUMBER, "The array passed to the Serial number constructor"
                    + " is not a 6 byte length array.");
        }
        // The copy keeps later changes to the caller's array out of this object.
        sn = Arrays.copyOf(value, value.length);
    }

    /**
     * Convert this serial number into readable string. The serial number is shown as 12 hexadecimal digits.
     *
     * @return the serial number as readable string
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Bytes widen to signed ints, so the mask keeps 0xA5 as A5 rather than FFFFFFA5. Six bytes
        // give twelve digits.
        for (int value : sn) {
            result.append(String.format("%02X", value & 0xFF));
        }
        return result.toString();
    }

    /**
     * Get the serial number value as array of 6 hexadecimal octets.
     *
     * @return the serial number value as array of 6 hexadecimal octets
     */
    public byte[] getBytes() {
        // Returns the held array itself, not a copy.
        return sn;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(sn);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SerialNumber))
            return false;
        SerialNumber other = (SerialNumber) obj;
        if (!Arrays.equals(sn, other.sn))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.welvera.osgi.fw.persistence.entity.MappableEntity#toMap()
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> attributesMap = new HashMap<>();
        // Stores the held array under the same key fromMap reads, so a round trip restores equal
        // bytes.
        attributesMap.put("product.serialNumber", sn);
        return attributesMap;
    }

    /*
     * (non-Javadoc)
     * @see com.welvera.osgi.fw.persistence.entity.MappableEntity#fromMap(java.util.Map)
     */
    @Override
    public final void fromMap(Map<String, Object> properties) throws PersistenceException {
        // Final because the map constructor calls it; an override would run before a subclass is
        // set up. A value that is not a byte[] throws ClassCastException.
        byte[] serialNumber = (byte[]) properties.get("product.serialNumber");
        if (serialNumber == null) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
        try {
            // A wrong length is rejected by setSerialNumber with ValidationException.
            setSerialNumber(serialNumber);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            logger.error("Incorrect value for the serial number" + serialNumber.toString(), e);
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
    }

    /**
     * Get the configurable name.
     *
     * @return the configurable name
     */
    public String getConfigurable() {
        return "SerialNumber";
    }

    /**
     * Get the node name, which is the serial number as string.
     *
     * @return the node name
     */
    public String getNodeName() {
        return this.toString();
    }

}
