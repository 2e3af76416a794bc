package com.welvera.easy.common;

public enum PropertyId {

    /**
     * Total length is element count times element size: NAME is 40 × 1 = 40, LOCATION is 16 × 10 =
     * 160.
     */
    NAME("Name", PID.PID_DESCRIPTION, 40, 1),

    LANDMARK("Landmark", PID.PID_TECHNICAL_NAME, 20, 1),

    LOCATION("Location", PID.PID_LOCATION, 16, 10),

    /**
     * The product.* constants reuse the PIDs and sizes of the plain ones and differ only in name.
     */
    PRODUCT_NAME("product.name", PID.PID_DESCRIPTION, 40, 1),

    PRODUCT_LANDMARK("product.landmark", PID.PID_TECHNICAL_NAME, 20, 1),

    PRODUCT_LOCATION("product.location", PID.PID_LOCATION, 16, 10);

    /**
     * Name of the property.
     */
    private String name;

    /**
     * PID of the property.
     */
    private int _value;

    /**
     * number of elements of the property.
     */
    private int _elementCount;

    /**
     * Size of the elements of the property.
     */
    private int _elementSize;

    /**
     * Constructor
     *
     * @param key
     * @param value
     * @param elementCount
     * @param elementSize
     */
    private PropertyId(String key, int value, int elementCount, int elementSize) {
        name = key;
        _value = value;
        _elementCount = elementCount;
        _elementSize = elementSize;
    }

    /**
     * Getter - Get the enum with specified name
     *
     * @param strValue
     * @return {@link PropertyId}
     */
    public static PropertyId getEnum(String strValue) {
        // Compares the name field, not the constant name: "Name" finds NAME, while "NAME" gives
        // null, as does null.
        for (PropertyId propertyId : PropertyId.values()) {
            if (propertyId.getName().equals(strValue)) {
                return propertyId;
            }
        }
        return null;
    }

    /**
     * Getter of the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter of value
     *
     * @return the PID
     */
    public int getValue() {
        return _value;
    }

    /**
     * Getter of the number of PDT_CHAR to concatenate.
     *
     * @return the number of PDT_CHAR
     */
    public int getElementCount() {
        return _elementCount;
    }

    /**
     * Getter of the size of the elements.
     *
     * @return the size of the elements
     */
    public int getElementSize() {
        return _elementSize;
    }

    /**
     * Get the properties of a channel
     *
     * @return an array of PropertyId
     */
    public static PropertyId[] getChannelValues() {
        // Builds a new array on each call, holding only the unprefixed constants.
        return new PropertyId[] { NAME, LANDMARK, LOCATION };
    }
}
