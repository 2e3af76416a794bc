/*
 * Exposes /v1/knx/media for reading one KNX medium's connection state and switching it on or off,
 * using the bound KnxMediaService for every read and write. The id from the path or query is never
 * used to choose a medium. On activation the component also registers itself as an OSGi
 * EventHandler for two connect and disconnect topics, and doHandleEvent republishes each matching
 * event under another topic through EventAdmin. Deactivation removes that handler registration
 * again.
 */
package com.welvera.knx.system.rest.services.impl;

import com.welvera.easy.knx.communication.KnxMediaService;
import com.welvera.easy.knx.communication.exceptions.KnxMediaServiceException;
import com.welvera.knx.system.api.exceptions.MediaException;
import com.welvera.knx.system.api.exceptions.MediaExceptionCode;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;
import com.welvera.knx.system.rest.services.MediaRestService;
import com.welvera.utils.events.impl.AbstractAsyncEventHandler;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Path("/v1/knx/media")
@Component(immediate = true)
@Service
@Property(name = "Publish", value = "true")
public class MediaRestServiceImpl extends AbstractAsyncEventHandler implements MediaRestService {

	@Reference
	KnxMediaService knxMediaService;

	@Reference
	EventAdmin eventAdmin;

	/**
	 * Holds the handler registration so that activate registers only once and deactivate can
	 * remove it.
	 */
	private ServiceRegistration registeredService;
	
	@Activate
	protected void activate(ComponentContext ctxt) {
		final BundleContext bc = ctxt.getBundleContext();
		final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();

		// These topics must match the ones checked in doHandleEvent, and a new topic needs a
		// branch there as well.
		final String[] topics = { 
			"com/zalnoren/mbs/services/knx/layerData/ConnectEvent",
			"com/zalnoren/mbs/services/knx/layerData/DisconnectEvent"
		};
		
		dict.put(EventConstants.EVENT_TOPIC, topics);
		// the REST publisher serves this object through its component's service, not this one
		dict.put("com.eclipsesource.jaxrs.publish", "false");

		// Skips registration when a handler is already registered, so a repeated activate does not
		// add a second one.
		if (registeredService == null) {
			registeredService = bc.registerService(EventHandler.class.getName(), this, dict);
		}
	}
	

	@Deactivate
	protected void deactivate() {
		if (registeredService != null) {
			registeredService.unregister();
			// Resetting the field to null lets a later activate register the handler again.
			registeredService = null;
		}
	}

	@Override
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public List<MediaDTO> getMedias(@QueryParam("id") List<Long> ids) {
		List<MediaDTO> mediaDTOs = new ArrayList<>();
		
		// Always a single media with id 1; the requested ids are ignored
		MediaDTO mediaDTO = new MediaDTO();
		mediaDTO.setId(1L);
		// The media type is always 0 and the state is read live on every request, both here and in
		// getMedia.
		mediaDTO.setMediaType(0);
		mediaDTO.setMediaState(getMediaState());
		mediaDTOs.add(mediaDTO);

		return mediaDTOs;
	}
	
	@Override
	@GET
	@Path("/{id}")
	public MediaDTO getMedia(@PathParam("id") Long id) throws MediaException {
		MediaDTO mediaDTO = new MediaDTO();
		// Echoes the requested id unchanged, even null or unknown, so this method never actually
		// throws MediaException.
		mediaDTO.setId(id);
		mediaDTO.setMediaType(0);
		mediaDTO.setMediaState(getMediaState());
		return mediaDTO;
	}

	@Override
	@POST
	@Path("/{id}/connect")
	public void connectMedia(@PathParam("id") Long id) throws MediaException {
		try {
			// A service failure is wrapped with the MEDIA_NOT_CONNECTED code, and the original
			// exception is kept as the cause.
			knxMediaService.setKnxConnectionState(true);
		} catch (KnxMediaServiceException e) {
			throw new MediaException(e, MediaExceptionCode.MEDIA_NOT_CONNECTED);
		}
		
	}
	
	
	/**
	 * @return 1 if the KNX media is connected, otherwise 0
	 */
	private int getMediaState() {
		return knxMediaService.isConnected()? 
				1
				: 0;
	}



	@Override
	@POST
	@Path("/{id}/disconnect")
	public void disconnectMedia(@PathParam("id") Long id) throws MediaException {
		try {
			knxMediaService.setKnxConnectionState(false);
		} catch (KnxMediaServiceException e) {
			// Disconnect failures carry MEDIA_NOT_DISCONNECTED so that callers can tell them apart
			// from connect failures.
			throw new MediaException(e, MediaExceptionCode.MEDIA_NOT_DISCONNECTED);
		}
		
	}

	/**
	 * Ignores null events and unknown topics, and posts the matching event asynchronously with no
	 * properties. The (Map) cast on null selects between Event's Map and Dictionary constructors,
	 * which would otherwise be ambiguous.
	 */
	public void doHandleEvent(Event event) {
		if (event != null) {
			if ("com/zalnoren/mbs/services/knx/layerData/ConnectEvent".equals(event.getTopic())) {
				eventAdmin.postEvent(new Event("com/hager/txa100/knxmedia/ConnectEvent", (Map) null));
			} else if ("com/zalnoren/mbs/services/knx/layerData/DisconnectEvent".equals(event.getTopic())) {
				eventAdmin.postEvent(new Event("com/hager/txa100/knxmedia/DisconnectEvent", (Map) null));
			}
		}

	}

	protected void bindKnxMediaService(KnxMediaService knxMediaService) {
		this.knxMediaService = knxMediaService;
		
	}

	protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
		if (this.knxMediaService == knxMediaService) {
			this.knxMediaService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	/**
	 * Clears the field only if it is the instance being unbound, so a newer EventAdmin binding
	 * survives a late unbind.
	 */
	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}
}
