/*
 * Immutable record of a product's serial number and the time it was discovered. Equality and hash
 * use both values, so one serial number seen at two different times gives two distinct objects.
 * DATE_ATTR holds the same text as the discoveredDate field name.
 */
package com.welvera.easy.product;

import com.welvera.easy.common.SerialNumber;

import java.util.Objects;

import org.joda.time.DateTime;

public class DiscoveredProduct {
    private final SerialNumber serialNumber;
    private final DateTime discoveredDate;
    public static final String DATE_ATTR = "discoveredDate";

    public DiscoveredProduct(SerialNumber sn, DateTime discoveredDate) {
        this.serialNumber = sn;
        this.discoveredDate = discoveredDate;
    }

    public DateTime getDiscoveredDate() {
        return this.discoveredDate;
    }

    public SerialNumber getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each field is folded in with prime 31, and null counts as 0. With both fields null, the
        // result is 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((discoveredDate == null) ? 0 : discoveredDate.hashCode());
        result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DiscoveredProduct)) {
            return false;
        }
        DiscoveredProduct other = (DiscoveredProduct) obj;
        // java.util.Objects.equals compares null-safely, so two products with both fields null are
        // equal.
        return Objects.equals(discoveredDate, other.discoveredDate)
                && Objects.equals(serialNumber, other.serialNumber);
    }
}
