/*
 * Starts and ends a product's configuration mode by delegating to three services, each step gated
 * by the product's own flags. Beginning prepares the run state controller when the product needs
 * AM sync. It starts the individual localization mode for SEC products on TP when the caller asks.
 * It prepares the restart controller when the product must restart after download. Ending repeats
 * the same three checks in the same order but registers timer listeners instead of acting at once,
 * so the run-state start, localization end and restart happen later.
 */
package com.welvera.easy.services.knx;

import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.services.product.ConfigurationModeService;
import com.welvera.easy.services.product.NestRequestsService;
import com.welvera.easy.services.product.RestartControllerService;
import com.welvera.easy.services.product.RunStateControllerService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the ConfigurationModeService that utilizes the other services to start and end the configuration mode 
 * of a product.
 *
 */
@Component
@Service
public class ConfigurationModeServiceImpl implements ConfigurationModeService {

	@Reference
	NestRequestsService nestInsideLocalizationService;
	
	@Reference
	RunStateControllerService runStateControllerService;
	
	@Reference
	private RestartControllerService restartControllerService;

	@Override
	public void beginConfigurationMode(Product product, boolean nestRequestInLocalizationStartStop)
			throws ProductException {

		// endConfigurationMode checks the same flags, so a product flagged here gets its matching
		// listener there, and begin and end pair up per flag.
		if(product.isNeedsAMSync()){
			runStateControllerService.prepareProduct(product) ;
		}
		
		// SEC TP products: start the individual localization mode
		if (ProductProfile.SEC.equals(product.getProfile()) && MediaType.TP.equals(product.getMedia())) {
			// The address is registered for the individual localization mode before the begin
			// action is sent. This flag lets callers skip localization entirely, even for SEC TP
			// products.
			if (nestRequestInLocalizationStartStop) {
				nestInsideLocalizationService.addAddressForIndividualLocalizationMode(product);
				nestInsideLocalizationService.doBeginAction(product);
			}
		}
		
		if(product.isNeedRestartAfterDwld()){
			restartControllerService.prepareProduct(product);
		}

	}

	@Override
	public void endConfigurationMode(Product product, boolean nestRequestInLocalizationStartStop)
			throws ProductException {

		if (product.isNeedsAMSync()) {
			runStateControllerService.addListenerToStartProductTimer(product) ;
		}



		// SEC TP products: schedule the end of the localization mode
		if (ProductProfile.SEC.equals(product.getProfile()) && MediaType.TP.equals(product.getMedia())) {
			if (nestRequestInLocalizationStartStop) {
				// Only schedules the end of localization through a timer listener; nothing is
				// stopped during this call.
				nestInsideLocalizationService.addEndActionTimerListener(product);
			}
		}
		
		if(product.isNeedRestartAfterDwld()){
			restartControllerService.addListenerToRestartProductTimer(product) ;
		}

	}

	protected void bindNestInsideLocalizationService(NestRequestsService nestInsideLocalizationService) {
		this.nestInsideLocalizationService = nestInsideLocalizationService;
	}

	protected void unbindNestInsideLocalizationService(NestRequestsService service) {
		// Clears the field only when the unbound service is the one held, so a replacement bound
		// earlier is kept.
		if (this.nestInsideLocalizationService == service) {
			this.nestInsideLocalizationService = null;
		}
	}

	protected void bindRunStateControllerService(RunStateControllerService runStateControllerService) {
		this.runStateControllerService = runStateControllerService;
	}

	protected void unbindRunStateControllerService(RunStateControllerService service) {
		if (this.runStateControllerService == service) {
			this.runStateControllerService = null;
		}
	}

	protected void bindRestartControllerService(RestartControllerService restartControllerService) {
		this.restartControllerService = restartControllerService;
	}

	protected void unbindRestartControllerService(RestartControllerService service) {
		if (this.restartControllerService == service) {
			this.restartControllerService = null;
		}
	}
}
