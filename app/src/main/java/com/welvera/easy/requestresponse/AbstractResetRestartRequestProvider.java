/*
 * Keeps a list of master reset services for reset and restart providers and picks one per product
 * profile and media type. The list is emptied and refilled from the component context each time
 * the component activates, and emptied again on deactivation, so after deactivation every lookup
 * fails.
 */
package com.welvera.easy.requestresponse;

import com.welvera.easy.address.exception.MasterResetException;
import com.welvera.easy.common.AbstractRequestProvider;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.services.address.MasterResetService;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.osgi.service.component.ComponentContext;

@Component
public abstract class AbstractResetRestartRequestProvider extends AbstractRequestProvider {

	private final List<MasterResetService> masterResetServices = new ArrayList<>();

	@Activate
	@Override
	protected void activate(ComponentContext ctxt) {
		super.activate(ctxt);

		// Clear masterResetList
		masterResetServices.clear();
		// Load static services
		loadMasterResetServices(ctxt);

	}

	/**
	 * locateServices can return null when nothing is bound under this reference name; the list
	 * then stays empty and every later lookup throws.
	 */
	private void loadMasterResetServices(ComponentContext ctxt) {
		Object[] services = ctxt.locateServices("masterResetServices");
		if (services != null) {
			for (Object service : services) {
				masterResetServices.add((MasterResetService) service);
			}
		}
	}

	/**
	 * Returns the first service in list order whose media type and profile properties equal the
	 * string forms of the arguments, so registration order decides between duplicates. When none
	 * match, a MasterResetException is raised, so callers never receive null.
	 */
	protected MasterResetService getMasterResetService(ProductProfile profile, MediaType media) throws MasterResetException {
		for (MasterResetService service : masterResetServices) {
			if (media.toString().equals(service.getMediaTypeProperty())
					&& profile.toString().equals(service.getProfileProperty())) {
				return service;
			}
		}
		throw new MasterResetException("No service found for masterReset");
	}

	@Deactivate
	protected void deactivate() {
		// Clear masterReset services list
		masterResetServices.clear();
	}

}
