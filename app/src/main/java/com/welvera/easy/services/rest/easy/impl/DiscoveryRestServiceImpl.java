/*
 * Serves discovery status and control under /v1/easy/discovery. Status reads collect values from
 * DiscoveryManager or CyclicDiscoveryManager into a new DTO on each call and format the last start
 * time with DateTimeMapper. The control endpoints are POSTs that forward directly to a manager
 * call. The PUT on /cyclicdiscovery changes the period and the enabled state only where the
 * request differs from the manager's current value. The three referenced services are set and
 * cleared by bind and unbind callbacks that check identity before clearing.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.rest.easy.dto.CyclicDiscoveryDTO;
import com.welvera.easy.rest.easy.dto.DiscoveryDTO;
import com.welvera.easy.services.product.CyclicDiscoveryManager;
import com.welvera.easy.services.product.DiscoveryManager;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.easy.services.product.workflow.DiscoveryProgressInfo;
import com.welvera.easy.services.rest.easy.DiscoveryRestService;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/discovery")
@Component
@Service
@Property(name = "Publish", value = "true")
public class DiscoveryRestServiceImpl implements DiscoveryRestService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	ProductManagerExposed productManager;
	@Reference
	CyclicDiscoveryManager cyclicDiscoveryManager;
	@Reference
	DiscoveryManager discoveryManager;

	@Override
	@GET
	@Produces("application/json")
	public DiscoveryDTO getDiscovery() {
		// State and last start date are always set, while the step and the counts are copied only
		// when the manager reports progress info.
		DateTime lastStartDate = discoveryManager.getLastDiscoveryDate();
		String date = DateTimeMapper.asString(lastStartDate);

		DiscoveryDTO discoveryDTO = new DiscoveryDTO();
		discoveryDTO.setState(discoveryManager.getDiscoveryState().getIntValue());
		discoveryDTO.setLastStartDate(date);
		DiscoveryProgressInfo discoveryProgressInfo = discoveryManager.getDiscoveryProgressInfo();
		if (discoveryProgressInfo != null) {
			// A missing step is written as an explicit null while the counts are still copied.
			if (discoveryProgressInfo.getDiscoveryStep() != null) {
				discoveryDTO.setStep(discoveryProgressInfo.getDiscoveryStep().getIntValue());
			}
			else {
				discoveryDTO.setStep(null);
			}
			discoveryDTO.setProductsCount(discoveryProgressInfo.getDiscoveredProductsCount());
			discoveryDTO.setProcessedProductsCount(discoveryProgressInfo.getProcessedProductsCount());
			discoveryDTO.setNewProductsRfDiscovered(discoveryProgressInfo.getNewProductsRfDiscovered());
			discoveryDTO.setNewInputsDiscovered(discoveryProgressInfo.getNewInputsDiscovered());
			discoveryDTO.setNewOutputsDiscovered(discoveryProgressInfo.getNewOutputsDiscovered());
		}
		return discoveryDTO;
	}

	/**
	 * The factory-products path maps to the manager's plain startDiscovery.
	 */
	@Override
	@POST
	@Path("/startfactoryproducts")
	public void startDiscoveryFactory() {
		discoveryManager.startDiscovery();
	}

	@Override
	@POST
	@Path("/startexistingproducts")
	public void startDiscoveryExisting() {
		logger.error("Not implemented");
	}

	/**
	 * The /cancel path maps to the manager's stopDiscovery.
	 */
	@Override
	@POST
	@Path("/cancel")
	public void stopDiscovery() {
		discoveryManager.stopDiscovery();
	}

	@Override
	@POST
	@Path("/activateorextendcyclicdiscovery")
	public void activateOrExtendAutomaticCyclicDiscoveryPeriod() {
		cyclicDiscoveryManager.activateOrExtendAutomaticCyclicDiscoveryPeriod();
	}

	@Override
	@GET
	@Produces("application/json")
	@ETagCache
	@Path("/cyclicdiscovery")
	public CyclicDiscoveryDTO getCyclicDiscovery() {
		DateTime lastStartDate = cyclicDiscoveryManager.getLastCyclicDiscoveryDate();
		String date = DateTimeMapper.asString(lastStartDate);

		CyclicDiscoveryDTO cyclicDiscoveryDTO = new CyclicDiscoveryDTO();
		cyclicDiscoveryDTO.setPeriod(cyclicDiscoveryManager.getCyclicDiscoveryPeriod());
		cyclicDiscoveryDTO.setLastStartDate(date);
		cyclicDiscoveryDTO.setEnabled(cyclicDiscoveryManager.isCyclicDiscoveryEnabled());
		return cyclicDiscoveryDTO;
	}

	@Override
	@PUT
	@Path("/cyclicdiscovery")
	@Consumes("application/json")
	public void updateCyclicDiscovery(CyclicDiscoveryDTO cyclicDiscoveryDTO) throws ProductException {
		// A missing body changes nothing and raises no error.
		if (cyclicDiscoveryDTO == null) {
			return;
		}

		// A null period keeps the current one, and an equal value makes no call; for example,
		// sending 60 while the manager already holds 60 is skipped.
		if (cyclicDiscoveryDTO.getPeriod() != null &&
				!cyclicDiscoveryDTO.getPeriod().equals(cyclicDiscoveryManager.getCyclicDiscoveryPeriod())) {

			cyclicDiscoveryManager.setCyclicDiscoveryPeriod(cyclicDiscoveryDTO.getPeriod());
		}

		// Evaluated after the period is applied; only a real change acts, choosing the manager
		// call by the new value, so false while enabled calls disableCyclicDiscovery.
		if (cyclicDiscoveryDTO.isEnabled() != null &&
				!cyclicDiscoveryDTO.isEnabled().equals(cyclicDiscoveryManager.isCyclicDiscoveryEnabled())) {

			if (cyclicDiscoveryDTO.isEnabled()) {
				cyclicDiscoveryManager.enableCyclicDiscovery();
			}
			else {
				cyclicDiscoveryManager.disableCyclicDiscovery();
			}
		}
	}

  @Override
  @POST
  @Path("/finish")
  public void finishDiscovery() {
    discoveryManager.finishDiscovery();
  }


	/**
	 * SCR bind callback storing the product manager reference.
	 */
	protected void bindProductManager(ProductManagerExposed productManager) {
		this.productManager = productManager;
	}

	/**
	 * Clears the field only when the departing service is the bound one.
	 */
	protected void unbindProductManager(ProductManagerExposed exposed) {
		if (productManager == exposed) {
			productManager = null;
		}
	}

	/**
	 * SCR bind callback for the manager behind the cyclic discovery endpoints.
	 */
	protected void bindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
		this.cyclicDiscoveryManager = cyclicDiscoveryManager;
	}

	protected void unbindCyclicDiscoveryManager(CyclicDiscoveryManager manager) {
		if (cyclicDiscoveryManager == manager) {
			cyclicDiscoveryManager = null;
		}
	}

	/**
	 * SCR bind callback for the manager behind status, start, cancel and finish.
	 */
	protected void bindDiscoveryManager(DiscoveryManager discoveryManager) {
		this.discoveryManager = discoveryManager;
	}

	protected void unbindDiscoveryManager(DiscoveryManager manager) {
		if (discoveryManager == manager) {
			discoveryManager = null;
		}
	}
}
