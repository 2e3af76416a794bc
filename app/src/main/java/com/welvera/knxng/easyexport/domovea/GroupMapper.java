package com.welvera.knxng.easyexport.domovea;

import com.welvera.knxng.easyexport.domovea.entity.Device;
import com.welvera.knxng.easyexport.domovea.entity.DevicesInGroup;
import com.welvera.knxng.easyexport.domovea.entity.Group;
import com.welvera.knxng.easyexport.domovea.entity.ObjectFactory;
import com.welvera.knxng.easyexport.tool.StringFormater;
import com.welvera.knxng.services.easyexport.ExportError;
import com.welvera.knxng.services.easyexport.exception.EasyExportException;
import com.welvera.osgi.fw.services.topology.Location;
import com.welvera.osgi.fw.services.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provide methods to convert topology elements into Map-X elements (zones/rooms ==> domovea groups).
 */
public class GroupMapper {

    Logger logger = LoggerFactory.getLogger(GroupMapper.class);

    private final ObjectFactory objectFactory = new ObjectFactory();

    private static final Long ROOT_PARENT_ID = 0L;
    private static final int MAX_NAME_LENGTH = 100;
    
    /**
     * Defaults to 0. With the first two constructors, convert throws on the first location unless
     * maxGroups is set first; an empty list still returns an empty result.
     */
    private int maxGroups = 0;

    private TranslationManager translationManager;

    /**
     * Constructor.
     */
    public GroupMapper() {
    }

    /**
     * Constructor.
     * @param translationManager the translation manager.
     */
    public GroupMapper(TranslationManager translationManager) {
        this.translationManager = translationManager;
    }
    
    /**
     * Constructor.
     * @param translationManager the translation manager to get translated group name.
     * @param maxGroups the max number of groups allowed.
     */
    public GroupMapper(TranslationManager translationManager, int maxGroups) {
        this(translationManager);
        this.maxGroups = maxGroups;
    }

    /**
     * Create a list of domovea group from zones/rooms.
     * 
     * @param locations the zones/rooms to convert.
     * @param devices the map of devices by group id.
     * @param language the language to get group name translation.
     * @return the list of domovea groups.
     * @throws EasyExportException the export exception.
     */
    public List<Group> convert(List<Location> locations, Map<Integer, List<Device>> devices,
            String language) throws EasyExportException {
        List<Group> groups = new ArrayList<>(locations.size());

        for (Location location : locations) {
            // Checked before adding, so at most maxGroups groups are built. Reaching the limit
            // aborts the whole conversion rather than truncating. A negative limit is never equal
            // to the size, so it never triggers.
            if (groups.size() == maxGroups) {
                logger.error("GroupMapper: The max number of domovea groups has been reached, "
                        + "stop exporting locations.");
                throw new EasyExportException("GroupMapper: The max number of domovea groups has been reached, "
                        + "stop exporting locations.", ExportError.MAXGROUPSREACHED);
            }
            Group group = objectFactory.createGroup();
            // The id is the hash of the location id. The devices map must be keyed by this same
            // hash, or the lookup below finds nothing.
            group.setId(location.getId().hashCode());
            group.setName(getGroupName(language, location.getName()));
            group.setDescription("");
            // A parent id of -1 marks a top-level location and maps to ROOT_PARENT_ID (0).
            group.setParentId(location.getParentId() != -1 ? location.getParentId().hashCode() : ROOT_PARENT_ID);

            DevicesInGroup devicesInGroup = objectFactory.createDevicesInGroup();
            if (devices != null && devices.containsKey(group.getId())) {
                for (Device device : devices.get(group.getId())) {
                    devicesInGroup.getDeviceID().add(device.getId());
                }
            }
            // A group gets a DevicesInGroup element only if it has at least one device.
            if (!devicesInGroup.getDeviceID().isEmpty()) {
                group.setDevicesInGroup(devicesInGroup);
            }

            groups.add(group);
        }

        return groups;
    }

    /**
     * The name is translated only when both language and name are non-null, which needs a
     * translation manager. A null translation keeps the raw name. The result is passed through
     * StringFormater.split with MAX_NAME_LENGTH (100).
     */
    private String getGroupName(String language, String groupName) {
        String name = groupName;
        if (groupName != null && language != null) {
            String translatedName = this.translationManager.translate(language, name);
            if (translatedName != null) {
                name = translatedName;
            }
        }
        logger.debug("GroupMapper: generate group name, language:{}, groupName:{}, translated:{}.", new String[] {
                language, groupName, name });
        return StringFormater.split(name, MAX_NAME_LENGTH);
    }

	public int getMaxGroups() {
		return maxGroups;
	}

	public void setMaxGroups(int maxGroups) {
		this.maxGroups = maxGroups;
	}
}
