/*
 * Builds keys for group-address link requests from their properties. getPrimaryKey includes the
 * request type, for duplicate removal. getPrimaryKeyWithoutType leaves it out, so an add and a
 * remove on the same link can meet under one key. Both read the same six properties and parse the
 * group address the same way.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.optimization.LinkRequestId;
import com.welvera.easy.optimization.LinkRequestIdWithoutType;
import com.welvera.easy.optimization.RequestId;
import com.welvera.easy.optimization.RequestKeyFactoryWithoutType;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Map;

public class LinkRequestKeyFactory implements RequestKeyFactoryWithoutType {

    @Override
    public RequestId getPrimaryKey(Request request) {
        Map<String, Object> properties = request.getProperties();

        // Each Integer is unboxed into an int. If a property is missing this throws
        // NullPointerException, and if it holds another type it throws ClassCastException. Every
        // link request must therefore carry propertyId, datapoint, objectIndex and
        // datapointCatalogId as Integers.
        int propertyId = (Integer) properties.get("propertyId");
        // The individual address is stored as a String and parsed into an IndividualAddress here.
        IndividualAddress individualAddress = new IndividualAddress((String) properties.get("individualAddress"));
        int dptNumber = (Integer) properties.get("datapoint");
        int objectIndex = (Integer) properties.get("objectIndex");
        int dptCatalogId = (Integer) properties.get("datapointCatalogId");
        GroupAddress groupAddress = getGroupAddress(properties);

        return new LinkRequestId(individualAddress, objectIndex, propertyId, groupAddress, dptNumber, request.getType(),
                dptCatalogId);
    }

    @Override
    public LinkRequestIdWithoutType getPrimaryKeyWithoutType(Request request) {
        Map<String, Object> properties = request.getProperties();

        int propertyId = (Integer) properties.get("propertyId");
        IndividualAddress individualAddress = new IndividualAddress((String) properties.get("individualAddress"));
        int dptNumber = (Integer) properties.get("datapoint");
        int objectIndex = (Integer) properties.get("objectIndex");
        GroupAddress groupAddress = getGroupAddress(properties);
        int dptCatalogId = (Integer) properties.get("datapointCatalogId");

        return new LinkRequestIdWithoutType(individualAddress, objectIndex, propertyId, groupAddress, dptNumber,
                dptCatalogId);
    }

    private GroupAddress getGroupAddress(Map<String, Object> properties) {
        String groupAddressStr = (String) properties.get("groupAddress");
        Object o;
        // Twelve characters from the class, then a colon, then four more, select the extended
        // form. For example "0123456789AB:0A1B" becomes an ExtendedGroupAddress; anything else is
        // parsed as a plain GroupAddress. A missing groupAddress property throws
        // NullPointerException here.
        if (groupAddressStr.matches("([0-9|A-F]{12}):([0-9|A-F]{4})")) {
            o = new ExtendedGroupAddress(groupAddressStr);
        } else {
            o = new GroupAddress(groupAddressStr);
        }
        return (GroupAddress) o;
    }
}
