package com.welvera.knxng.easyexport.domovea.entity;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the package. An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.welvera.knxng.easyexport.domovea.entity
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link HouseConfiguration }
     * 
     */
    public HouseConfiguration createHouseConfiguration() {
        // Each call returns a fresh object with no shared state. Its list fields stay null until
        // their getters are first called.
        return new HouseConfiguration();
    }

    /**
     * Create an instance of {@link Groups }
     * 
     */
    public Groups createGroups() {
        return new Groups();
    }

    /**
     * Create an instance of {@link Devices }
     * 
     */
    public Devices createDevices() {
        return new Devices();
    }

    /**
     * Create an instance of {@link Device }
     * 
     */
    public Device createDevice() {
        return new Device();
    }

    /**
     * Create an instance of {@link MetadataProperties }
     * 
     */
    public MetadataProperties createMetadataProperties() {
        return new MetadataProperties();
    }

    /**
     * Create an instance of {@link GroupAddresses }
     * 
     */
    public GroupAddresses createGroupAddresses() {
        return new GroupAddresses();
    }

    /**
     * Create an instance of {@link GroupAddress }
     * 
     */
    public GroupAddress createGroupAddress() {
        return new GroupAddress();
    }

    /**
     * Create an instance of {@link MetaDataProperty }
     * 
     */
    public MetaDataProperty createMetaDataProperty() {
        return new MetaDataProperty();
    }

    /**
     * Create an instance of {@link Group }
     * 
     */
    public Group createGroup() {
        return new Group();
    }

    /**
     * Create an instance of {@link DevicesInGroup }
     * 
     */
    public DevicesInGroup createDevicesInGroup() {
        return new DevicesInGroup();
    }

}
