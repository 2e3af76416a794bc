/*
 * Ties product state to the installation lifecycle by reacting to installation-switcher callbacks,
 * each of which first delegates to the superclass. Once an installation has opened, it reloads
 * product data, caches ids for the current request processing mode and compares the bus with the
 * configuration. Before an installation opens, and after an open or close fails, it clears the
 * product memory and the cyclic discovery manager. Before an installation closes, it stops the
 * product executor.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.services.product.CompareInstallationManager;
import com.welvera.easy.services.product.CyclicDiscoveryManager;
import com.welvera.easy.services.product.ProductConfiguration;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.product.utils.ServiceExecutor;
import com.welvera.knxng.services.installation.AbstractInstallationSwitcherListener;
import com.welvera.knxng.services.installation.InstallationSwitcherListener;
import com.welvera.knxng.services.requestresponse.ConsumerManager;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(immediate = true)
@Service(value={InstallationSwitcherListener.class})
public class ProductInstallationSwitcher extends AbstractInstallationSwitcherListener implements InstallationSwitcherListener{

	@Reference
	private ProductMemoryService productMemoryService;
	
	@Reference
	private ProductDAO productDAO;
	
	@Reference
	private CompareInstallationManager compareInstallationManager;
	
	@Reference
	private ServiceExecutor productExecutorService;
	
	@Reference
	private ConsumerManager consumerManager;
	
	@Reference
	private ProductConfiguration productConfiguration;
	
	@Reference
	private CyclicDiscoveryManager cyclicDiscoveryManager;

	// The calls run in a fixed sequence: the DAO reload comes before the memory service loads from
	// persistence. Ids are then cached for the consumer manager's current request processing mode,
	// and the bus-versus-configuration comparison runs last.
	@Override
	public void onAfterOpening(Long installationID) {
		super.onAfterOpening(installationID);
		productDAO.findAllWithReload();
		productMemoryService.loadFromPersistence();
		productConfiguration.cacheIds(consumerManager.getRequestProcessingMode());
		compareInstallationManager.compareInstallationOnBusAndInConfig();
	}
	
	@Override
	public void onBeforeOpening(Long installationID) {
		super.onBeforeOpening(installationID);
		clean();
	}
	
	@Override
	public void onBeforeClosing(Long installationID) {
		super.onBeforeClosing(installationID);
		productExecutorService.stop();
		
	}
	
	@Override
	public void onOpenFailed(Long installationID) {
		super.onOpenFailed(installationID);
		clean();
	}
	
	@Override
	public void onCloseFailed(Long installationID) {
		super.onCloseFailed(installationID);
		clean();
	}
	
	// Shared by the opening and failure callbacks, so every path that resets product state clears
	// both services together.
	private void clean() {
		productMemoryService.clean();
		cyclicDiscoveryManager.clean();
	}
	
	
	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}

	// Each unbind clears its field only when it still refers to the instance being unbound, so a
	// replacement bound earlier is kept.
	protected void unbindProductMemoryService(ProductMemoryService service) {
		if (this.productMemoryService == service)
			this.productMemoryService = null;
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (this.productDAO == dao)
			this.productDAO = null;
	}

	protected void bindCompareInstallationManager(CompareInstallationManager compareInstallationManager) {
		this.compareInstallationManager = compareInstallationManager;
	}

	protected void unbindCompareInstallationManager(CompareInstallationManager manager) {
		if (this.compareInstallationManager == manager)
			this.compareInstallationManager = null;
	}


	protected void bindProductExecutorService(ServiceExecutor productExecutorService) {
		this.productExecutorService = productExecutorService;
	}

	protected void unbindProductExecutorService(ServiceExecutor executor) {
		if (this.productExecutorService == executor)
			this.productExecutorService = null;

	}

	protected void bindConsumerManager(ConsumerManager consumerManager) {
		this.consumerManager = consumerManager;
	}

	protected void unbindConsumerManager(ConsumerManager manager) {
		if (this.consumerManager == manager)
			this.consumerManager = null;
	}

	protected void bindProductConfiguration(ProductConfiguration productConfiguration) {
		this.productConfiguration = productConfiguration;
	}

	protected void unbindProductConfiguration(ProductConfiguration configuration) {
		if (this.productConfiguration == configuration)
			this.productConfiguration = null;

	}

	protected void bindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
		this.cyclicDiscoveryManager = cyclicDiscoveryManager;
	}

	protected void unbindCyclicDiscoveryManager(CyclicDiscoveryManager manager) {
		if (this.cyclicDiscoveryManager == manager)
			this.cyclicDiscoveryManager = null;
	}

}
