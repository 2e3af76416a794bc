/*
 * Exposes the rocker activation flag over REST at /v1/system/rockersettings as an OSGi declarative
 * service published with the Publish property. GET wraps the manager's current flag in a new DTO,
 * and PUT copies the flag from the received DTO into the manager. Both requests use the manager
 * held in the field, which the bind method sets and the unbind method clears.
 */
package com.welvera.knxng.services.rest.usersettings.impl;

import com.welvera.knxng.rest.usersettings.dto.RockerSettingsDTO;
import com.welvera.knxng.services.rest.usersettings.RockerRestService;
import com.welvera.knxng.services.usersettings.RockerSettingsManager;
import com.welvera.knxng.services.usersettings.exception.UserSettingsException;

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

@Path(value = "/v1/system/rockersettings")
@Component
@Service
@Property(name = "Publish", value = "true")
public class RockerRestServiceImpl implements RockerRestService {

    @Reference
    RockerSettingsManager rockerSettingsManager;

    @GET
    @Produces(value = MediaType.APPLICATION_JSON)
    @Override
    public RockerSettingsDTO getRockerSettings()
            throws UserSettingsException {

    	return new RockerSettingsDTO(rockerSettingsManager.isRockerActivated());

    }

    @PUT
    @Consumes(value = MediaType.APPLICATION_JSON)
    @Override
    public void setRockerSettings(RockerSettingsDTO rockerSettings)
            throws UserSettingsException {
    		
    	// A missing request body leaves the stored setting unchanged; a body without the
    	// "rockeractivated" key still sets false, because an unset boolean field is false.
    	if (rockerSettings != null){
    		rockerSettingsManager.setRockerActivation(rockerSettings.isRockerActivated());
    	}


    }

    protected void bindRockerSettingsManager(RockerSettingsManager rockerSettingsManager){
        this.rockerSettingsManager = rockerSettingsManager;
    }

    protected void unbindRockerSettingsManager(RockerSettingsManager rockerSettingsManager){
        // Clears the field only when the manager being withdrawn is the one currently held, so an
        // unbind call for an older instance does not drop a newer binding.
        if(this.rockerSettingsManager == rockerSettingsManager){
            this.rockerSettingsManager = null;
        }
    }

}
