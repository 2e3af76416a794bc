/*
 * Serves the user settings over REST at /v1/system/usersettings as a published OSGi declarative
 * service. GET fetches the settings entity from the manager and converts it to a DTO through the
 * mapper. PUT converts the incoming DTO back into an entity and passes it to the manager for
 * update. Both constructors create the mapper. The manager is supplied either through the bind
 * method or through the second constructor.
 */
package com.welvera.knxng.services.rest.usersettings.impl;

import com.welvera.knxng.rest.usersettings.dto.UserSettingsDTO;
import com.welvera.knxng.rest.usersettings.mapper.UserSettingsMapper;
import com.welvera.knxng.rest.usersettings.mapper.UserSettingsMapperImpl;
import com.welvera.knxng.services.rest.usersettings.UserSettingsRestService;
import com.welvera.knxng.services.usersettings.UserSettingsManager;
import com.welvera.knxng.services.usersettings.entity.UserSettings;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;
import com.welvera.knxng.services.usersettings.exception.UserSettingsExceptionCode;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path(value = "/v1/system/usersettings")
@Component
@Service
@Property(name = "Publish", value = "true")
public class UserSettingsRestServiceImpl implements  UserSettingsRestService {

    private static final String USER_SETTINGS_NOT_FOUND = "User settings not found";

    @Reference
    UserSettingsManager userSettingsManager;

    private final UserSettingsMapper userSettingsMapper;

    /**
     * The framework creates the component through this constructor, so the mapper exists before
     * any request arrives.
     */
    public UserSettingsRestServiceImpl(){
        userSettingsMapper = new UserSettingsMapperImpl();
    }

    public UserSettingsRestServiceImpl(UserSettingsManager userSettingsManager){
        // Chaining to the no-argument constructor assigns the final mapper field before the
        // manager is stored, so this path is ready without a separate bind call.
        this();
        this.userSettingsManager = userSettingsManager;
    }

    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public UserSettingsDTO getUserSettings()
            throws UserSettingsException {
        UserSettings settings = userSettingsManager.getUserSettings();
        // A null result from the manager becomes a UserSettingsException with the not-found code
        // instead of reaching the mapper.
        if(settings == null){
            throw new UserSettingsException(USER_SETTINGS_NOT_FOUND, UserSettingsExceptionCode.USER_SETTINGS_NOT_FOUND);
        }

        return userSettingsMapper.userSettingsToUserSettingsDTO(settings);

    }

    @PUT
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Override
    public void updateUserSettings(UserSettingsDTO userSettingsDTO)
            throws UserSettingsException {

        // The DTO goes straight to the mapper and the mapped entity straight to the manager, and
        // any UserSettingsException the manager throws reaches the caller unchanged.
        UserSettings userSettings = userSettingsMapper.userSettingsDTOToUserSettings(userSettingsDTO);

        userSettingsManager.updateUserSettings(userSettings);

    }

    protected void bindUserSettingsManager(UserSettingsManager userSettingsManager){
        this.userSettingsManager = userSettingsManager;
    }

    protected void unbindUserSettingsManager(UserSettingsManager userSettingsManager){
        // Clears the field only when the withdrawn manager is the one currently held, so unbinding
        // an older instance keeps a newer binding in place.
        if(this.userSettingsManager == userSettingsManager){
            this.userSettingsManager = null;
        }
    }

}
