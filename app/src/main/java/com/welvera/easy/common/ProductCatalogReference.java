package com.welvera.easy.common;

import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * <code>ProductCatalogReference</code> represents the product catalog reference of the C351.<br>
 */
public class ProductCatalogReference {

    /**
     * Product Catalog Reference.
     */
    private static final String PRODUCT_CATALOG_REFERENCE = "Product Catalog Reference";

    /**
     * Product Catalog Reference (as bytes).
     */
    private byte[] pcr;

    /**
     * Manufacturer code (2 bytes).
     */
    private int manufacturerCode;

    /**
     * Device type (2 bytes).
     */
    private int deviceType;

    /**
     * Application version (1 byte).
     */
    private int applicationVersion;

    /**
     * Constructor
     *
     * @param manufacturerCode
     *            the manufacturer code
     * @param deviceType
     *            the device type
     * @param applicationVersion
     *            the application version
     */
    public ProductCatalogReference(int manufacturerCode, int deviceType, int applicationVersion) {
        this.manufacturerCode = manufacturerCode;
        this.deviceType = deviceType;
        this.applicationVersion = applicationVersion;

        // Big-endian packing into 5 bytes, keeping only the low 16, 16 and 8 bits. E.g. 0x1234,
        // 0x5678 and 0x9A give bytes 12 34 56 78 9A.
        pcr = new byte[5];
        pcr[0] = (byte) ((manufacturerCode >>> 8) & 0xFF);
        pcr[1] = (byte) ((manufacturerCode >>> 0) & 0xFF);
        pcr[2] = (byte) ((deviceType >>> 8) & 0xFF);
        pcr[3] = (byte) ((deviceType >>> 0) & 0xFF);
        pcr[4] = (byte) (applicationVersion & 0xFF);
    }

    /**
     * Constructor
     *
     * @param bytes
     *            the array of hexadecimal bytes
     */
    public ProductCatalogReference(byte[] bytes) {
        // A null array throws NullPointerException here; a wrong length throws
        // ValidationException. The copy keeps later changes to the caller's array out of this
        // object.
        if (bytes.length != 5) {
            throw new ValidationException(PRODUCT_CATALOG_REFERENCE,
                    "The array passed to the Product Catalog Reference constructor is not a 5 bytes length array.");
        }
        this.pcr = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Constructor
     *
     * @param string
     *            the hexadecimal string
     */
    public ProductCatalogReference(String string) {
        // Ten characters map to five bytes. Non-hex characters make unmarshal throw
        // IllegalArgumentException.
        if (string != null && string.length() == 10) {
            byte[] result = new HexBinaryAdapter().unmarshal(string);
            this.pcr = result;
        } else {
            throw new ValidationException(PRODUCT_CATALOG_REFERENCE,
                    "The string passed to the Product Catalog Reference constructor is not a 10 caracters string.");
        }

    }

    /**
     * Gives this object as a string with 10 hexadecimal digits: the manufacturer code, the device type and the
     * application version.
     *
     * @return this object as a string with 10 hexadecimal digits, uppercased
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Each byte widens to a signed int, so the mask is needed: 0x9A would otherwise print as
        // FFFFFF9A.
        for (int value : pcr) {
            result.append(String.format("%02X", value & 0xFF));
        }
        return result.toString();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equality and hash use only the bytes, so instances built from ints that differ above the
        // packed bits are equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(pcr);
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
        if (!(obj instanceof ProductCatalogReference))
            return false;
        ProductCatalogReference other = (ProductCatalogReference) obj;
        if (!Arrays.equals(pcr, other.pcr))
            return false;
        return true;
    }

    /**
     * Get the Product Catalog Reference number as array of 5 hexadecimal octets.
     *
     * @return the Product Catalog Reference number as array of 5 hexadecimal octets
     */
    public byte[] getBytes() {
        // Returns the held array itself, not a copy; writing to it changes equality and hash.
        return pcr;
    }

    /**
     * Get the manufacturer code.
     *
     * @return the manufacturer code
     */
    public int getManufacturer() {
        // The byte and string constructors leave the int fields at 0, so the value is decoded from
        // the bytes on first call. An int constructor given 0 decodes 0 again. E.g. bytes 12 34
        // give 0x1234.
        if (manufacturerCode == 0 && pcr != null && pcr.length == 5) {
            manufacturerCode = ((pcr[0] & 0xFF) << 8) + (pcr[1] & 0xFF);
        }
        return manufacturerCode;
    }

    /**
     * Get the device type.
     *
     * @return the device type
     */
    public int getDeviceType() {
        if (deviceType == 0 && pcr != null && pcr.length == 5) {
            deviceType = ((pcr[2] & 0xFF) << 8) + (pcr[3] & 0xFF);
        }
        return deviceType;
    }

    /**
     * Get the application version.
     *
     * @return the application version
     */
    public int getApplicationVersion() {
        if (applicationVersion == 0 && pcr != null && pcr.length == 5) {
            // The mask avoids the sign: byte 0x9A gives 154, not -102.
            applicationVersion = pcr[4] & 0xFF;
        }
        return applicationVersion;
    }
}
