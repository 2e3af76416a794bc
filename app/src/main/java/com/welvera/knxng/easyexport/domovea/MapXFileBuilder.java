/*
 * Serializes a domovea house configuration to UTF-8 XML bytes. createMapXFile flattens the
 * per-group device lists into one list and wraps the devices and groups in a HouseConfiguration.
 * It then marshals that object with a JAXB marshaller that is built on first use and kept in a
 * field for later calls on the same builder. The XML declaration and a version comment are written
 * by hand ahead of the marshalled body. JAXB and I/O failures are logged and rethrown as
 * EasyExportException.
 */
package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.easyexport.domovea.entity.Devices;
import com.welvera.knxng.easyexport.domovea.entity.Group;
import com.welvera.knxng.easyexport.domovea.entity.Groups;
import com.welvera.knxng.easyexport.domovea.entity.HouseConfiguration;
import com.welvera.knxng.easyexport.domovea.entity.ObjectFactory;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class MapXFileBuilder create the Map-X file structure.
 */
public class MapXFileBuilder {

    Logger logger = LoggerFactory.getLogger(MapXFileBuilder.class);

    private static final String XML_ENCODING = "UTF-8";
    private final ObjectFactory objectFactory = new ObjectFactory();

    private Marshaller marshaller;

    /**
     * Creates the Map x file.
     * 
     * @param contractId the contract id (installation id)
     * @param groups the groups
     * @param devicesInGroups the devices in groups.
     * @param softwareVersion the software version.
     * @return the xml byte array.
     * @throws EasyExportException Exception in export process.
     */
    public byte[] createMapXFile(long contractId, List<Group> groups, Map<Integer, List<Device>> devicesInGroups,
    		String softwareVersion) throws EasyExportException {
        logger.debug("MapXFileBuilder: create MapX xml.");

        // Devices are keyed by group id in the map, but the file lists them flat, so every list is
        // concatenated in the map's iteration order; a null map yields an empty device list.
        List<Device> devices = new ArrayList<Device>();
        if (devicesInGroups != null) {
            for (List<Device> deviceList : devicesInGroups.values()) {
                devices.addAll(deviceList);
            }
        }

        HouseConfiguration hConfig = createHouseConfiguration(contractId, groups, devices);

        byte[] export = new byte[0];

        // Must run before marshalling; it creates the marshaller only on the first call and reuses
        // it afterwards.
        initializeJaxBMarshaller();

        try {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {

	            OutputStreamWriter writer = new OutputStreamWriter(output, XML_ENCODING);
	            // The declaration is written by hand because jaxb.fragment below stops the
	            // marshaller from emitting its own, which lets the version comment sit between the
	            // declaration and the root element.
	            writer.write("<?xml version=\"1.0\" encoding=\""+XML_ENCODING+"\" standalone=\"yes\"?>\n");
	            // A null softwareVersion is written as the text null through string concatenation.
	            writer.write("<!-- TXA100_Version = "+softwareVersion+" -->\n");
	            marshaller.setProperty("jaxb.formatted.output", true);
	            marshaller.setProperty("jaxb.fragment", true);
	            marshaller.marshal(hConfig, writer);
	            // Closing flushes the writer's buffered characters into the byte stream; reading
	            // toByteArray before this could return truncated XML.
	            writer.close();
	            export = output.toByteArray();
            }
        } catch (IOException e) {
            logger.error("MapXFileBuilder: an error occured while trying to marshal Jaxb object.", e);
            throw new EasyExportException("MapXFileBuilder: an error occured while trying to marshal Jaxb object.",
                    e);
        } catch (JAXBException e) {
            logger.error("MapXFileBuilder: an error occured while trying to create Map-X file.", e);
            throw new EasyExportException("MapXFileBuilder: an error occured while trying to create Map-X file.", e);
        }
        return export;
    }

    private void initializeJaxBMarshaller() throws EasyExportException {
        if (marshaller == null) {
            try {
                // Binds the JAXB classes of the entity package, looked up through this class's own
                // class loader.
                JAXBContext jaxbContext = JAXBContext.newInstance("com.welvera.knxng.easyexport.domovea.entity", getClass().getClassLoader());
                marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty("jaxb.encoding", XML_ENCODING);
            } catch (JAXBException e) {
                logger.error("MapXFileBuilder: an error occured while trying to create JaxB marshaller.", e);
                throw new EasyExportException(
                        "MapXFileBuilder: an error occured while trying to create JaxB marshaller.", e);
            }
        }
    }

    private HouseConfiguration createHouseConfiguration(long contractId, List<Group> groups, List<Device> devices) {
        HouseConfiguration hConfig = this.objectFactory.createHouseConfiguration();
        hConfig.setContractID(contractId);
        // The configuration version is a fixed string, independent of softwareVersion, which only
        // appears in the header comment.
        hConfig.setVersion("1.0.0.0");

        Devices devicesObj = this.objectFactory.createDevices();
        if (devices != null) {
            for (Device device : devices) {
                devicesObj.getDevice().add(device);
            }
        }

        // The Devices and Groups wrappers are always set, even when empty, so the document always
        // carries both elements.
        hConfig.setDevices(devicesObj);

        Groups groupsObj = this.objectFactory.createGroups();
        if ((groupsObj != null) && (groups != null)) {
            for (Group group : groups) {
                groupsObj.getGroup().add(group);
            }
        }
        hConfig.setGroups(groupsObj);
        return hConfig;
    }

}
