/*
 * Base for link services. Adding and removing a group address both go through one abstract
 * addOrDeleteGroupAddress that subclasses implement, and only the LinkCommand passed differs. The
 * component context saved at activation supplies the media and product profile properties, so
 * those getters work only after activate has run. Subclasses use the communicator reference, which
 * the bind/unbind pair injects and clears.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.common.LinkCommand;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.knx.communication.KnxCommunicator;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.services.link.LinkService;
import com.welvera.easy.services.link.LinkServiceContext;
import com.welvera.osgi.fw.utils.scr.PropertiesUtils;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.component.ComponentContext;

/**
 * A common abstract service for all {@link LinkService} implementations.
 */
@Component
public abstract class AbstractLinkService implements LinkService {
	
	/**
	 * Package-private, so subclasses in this package reach it directly. bindCommunicator sets it
	 * and unbindCommunicator clears it.
	 */
	@Reference
	KnxCommunicator communicator;
	
	protected ComponentContext componentContext;
	
	protected static final int MAX_RETRIEVE_ATTEMPT = 5;
	
	/**
	 * Message templates with indexed placeholders for callers to fill. The first ends with the
	 * channel label, and the channel itself is left for the caller to append.
	 */
	protected static final String MESSAGE_ERROR_COULDNT_ACTION =
			"Could not {0} group address {1} to Datapoint {2} in Channel ";
	
	protected static final String MESSAGE_ERROR_COULDNT_READ =
			"Could not read GroupAddress on Channel {0} {1}";
	
	@Activate
	protected void activate(ComponentContext ctxt) {
		componentContext = ctxt;
	}
	
	
	@Override
	public void addGroupAddress(LinkServiceContext context,
								GroupAddress groupAddr) throws GroupLinkException {
		addOrDeleteGroupAddress(context, groupAddr,LinkCommand.ADD);
	}
	
	public void removeGroupAddress(LinkServiceContext context, GroupAddress groupAddress) throws GroupLinkException {
		addOrDeleteGroupAddress(context, groupAddress,LinkCommand.DELETE);
	}
	
	protected abstract void addOrDeleteGroupAddress(LinkServiceContext context,
													GroupAddress groupAddr,
													LinkCommand command) throws GroupLinkException;
	
	/**
	 * Gets the media property of the component.
	 *
	 * @return this {@link LinkService}'s media property
	 */	
	public String getMediaProperty() {
		// Reads the "propertyMedia" entry of the component properties as a string, and gives null
		// when it is absent.
		return PropertiesUtils.toString(componentContext.getProperties().get("propertyMedia"), null);
	}
	
	
	/**
	 * Gets the product profile property of the component.
	 *
	 * @return the {@link LinkService}'s product profile property
	 */
	public ProductProfile getProductProfileProperty() {
		ProductProfile productProfile = null;
		String productProfileStr = PropertiesUtils
				.toString(componentContext.getProperties().get("propertyProfile"), null);
		// A missing property gives null rather than an exception. A value that is present must be
		// the exact name of a ProductProfile constant, or valueOf throws IllegalArgumentException.
		if(productProfileStr != null) {
			productProfile = ProductProfile.valueOf(productProfileStr);
		}
		return productProfile;
	}
	
	
	protected void bindCommunicator(KnxCommunicator communicator){
		this.communicator = communicator;
	}
	
	protected void unbindCommunicator(KnxCommunicator communicator){
		// Clears the field only when the unbound instance is the current one, so an unbind that
		// arrives after a replacement bind leaves the new communicator in place.
		if(this.communicator == communicator){
			this.communicator = null ;
		}
	}
}
