/*
 * Exposes product operations under one REST path: JSON reads of products with their channel ids,
 * edits, duplication and replacement, removal, resets, restarts, relearning and
 * download-installation triggers. Reads go from a product filter to the product DAO, through the
 * mapper with the request language and the translation manager, and then one channel query per
 * product fills in the channel id lists. Most write and trigger endpoints delegate to a single
 * injected service with no further logic; removeProduct alone chooses a factory reset mode first.
 * All services are injected by OSGi Declarative Services through the bind and unbind methods at
 * the end.
 */
package com.welvera.easy.services.rest.easy.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.rest.easy.dto.ParameterChannelDTO;
import com.welvera.easy.rest.easy.dto.ProductDTO;
import com.welvera.easy.rest.easy.dto.ProductsDuplicateDTO;
import com.welvera.easy.rest.easy.mapper.ProductMapper;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.easy.services.product.DownloadInstallationManager;
import com.welvera.easy.services.product.DownloadInstallationService;
import com.welvera.easy.services.product.FactoryResetType;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.services.product.ProductManagerExposed;
import com.welvera.easy.services.product.ProductRemoverService;
import com.welvera.easy.services.product.ProductReplacer;
import com.welvera.easy.services.product.ResetManager;
import com.welvera.easy.services.relearning.RelearningManager;
import com.welvera.easy.services.rest.easy.ProductsRestService;
import com.welvera.osgi.fw.jaxrsconnector.header.ETagCache;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/easy/products/")
@Component
@Service
@Property(name = "Publish", value = "true")
public class ProductsRestServiceImpl implements ProductsRestService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	ProductManagerExposed productManager;

	@Reference
	ResetManager resetManager;

	@Reference
	ChannelDAO channelDao;

	@Reference
	private DownloadManager downloadManager;

	@Reference
	private TranslationManager translationManager;

	@Reference
	ProductRemoverService productRemoverService;

	@Reference
	RelearningManager relearningManager;

	@Reference
	DownloadInstallationManager downloadInstallationManager;

	@Reference
	private DownloadInstallationService downloadInstallationService;

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ProductReplacer productReplacer;

	private final ProductMapper productMapper = new ProductMapper();

	@Override
	@GET
	@ETagCache
	@Produces(MediaType.APPLICATION_JSON)
	public List<ProductDTO> getProducts(@HeaderParam("language") String language,
			@QueryParam("id") List<Long> ids) {

		// Repeated id query parameters, as in ?id=1&id=2, arrive as one list, and an absent
		// parameter gives an empty list; the language header is passed on to the mapper.
		return getProductsDTO(language, ids);
	}

	@Override
	@GET
	@ETagCache
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ProductDTO getProducts(@HeaderParam("language") String language, @PathParam("id") Long id) {
		// One-element id list through the same helper; null when no product matches, which JAX-RS
		// sends as 204 No Content.
		List<ProductDTO> productDTOs = getProductsDTO(language, Arrays.asList(id));
		if (productDTOs.isEmpty()) {
			return null;
		}
		return productDTOs.get(0);
	}

	/**
	 * Builds the DTO list in three steps: filter and load products, map them with translations for
	 * the given language, then attach channel ids; the channel step must run after mapping because
	 * it writes into the DTOs.
	 */
	private List<ProductDTO> getProductsDTO(String language, List<Long> ids) {

		ProductFilterBuilder productFilterBuilder = new ProductFilterBuilder();
		Map<String, Object> filter = productFilterBuilder.withIds(ids).build();
		List<Product> products = productDAO.find(filter);
		List<ProductDTO> productDTOs = productMapper.productsToProductDTOs(language, translationManager, products);
		updateChannelsList(productDTOs);
		return productDTOs;
	}

	/**
	 * Issues one channel query per product, so a read of N products costs N extra DAO calls. Each
	 * product's channels are split by isDevice: for channels 5 (device), 6 and 7 the DTO gets
	 * device ids ["5"] and regular ids ["6", "7"], both as strings. A product with no channels
	 * gets two empty lists, not null.
	 */
	private void updateChannelsList(List<ProductDTO> productDTOs) {
		for (ProductDTO productDTO : productDTOs) {

			Map<String, Object> filterChannel = new HashMap<String, Object>();
			// The channel filter keys on "product.id" with a one-element list holding this
			// product's id.
			filterChannel.put("product.id", Arrays.asList(Long.valueOf(productDTO.getId())));

			List<Channel> channels = channelDao.getChannels(filterChannel);

			// split the product's channels into device and regular channels
			List<String> channelsID = new ArrayList<String>();
			List<String> channelsDeviceID = new ArrayList<String>();

			for (Channel channel : channels) {
				if (channel.isDevice()) {
					channelsDeviceID.add(channel.getId().toString());
				} else {
					channelsID.add(channel.getId().toString());
				}
			}
			productDTO.setChannelsID(channelsID);
			productDTO.setChannelDeviceId(channelsDeviceID);
		}
	}

	@Override
	@PUT
	@Path("/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateProduct(@PathParam("id") Long id, ProductDTO productDTO) throws ProductException {
		try {
			// Only the DTO's editable properties reach the manager, and the product is chosen by
			// the path id, not by any id inside the body.
			productManager.updateProductLight(id, productDTO.getEditableProperties(), false);

		} catch (IllegalArgumentException iae) {
			// An IllegalArgumentException from the manager is rethrown as a ProductException
			// keeping its message and cause, so it surfaces through the method's declared
			// exception.
			throw new ProductException(iae.getMessage(), iae, null);
		}
	}

	/**
	 * This and the next three POST endpoints take no input and each make one reset manager call;
	 * they return nothing about the outcome.
	 */
	@POST
	@Path("/clean")
	public void resetAllProducts() {
		resetManager.startHardResetKnownProductsProcess();
	}

	@POST
	@Path("/resetallunknowntpproducts")
	public void resetAllUnknownTPProducts() {
		resetManager.startHardResetUnknownTpProductsProcess();
	}

	@POST
	@Path("/resetallunknownrfproducts")
	public void resetAllUnknownRFProducts() {
		resetManager.startHardResetUnknownRfProductsProcess();
	}

	@POST
	@Path("/resetcoupler")
	public void resetCoupler() {
		resetManager.resetCoupler();
	}

	@POST
	@Path("/{id}/reset")
	@Override
	public void resetProduct(@PathParam("id") Long id) throws ProductException {
		resetManager.resetProduct(id);
	}

	@POST
	@Path("/{id}/restart")
	@Override
	public void restartProduct(@PathParam("id") Long id) throws ProductException {
		productManager.restartProduct(id);
	}

	@DELETE
	@Path("/{id}")
	@Override
	public void removeProduct(@PathParam("id") Long id) throws ProductException {

		// An unknown id is only logged; the request still completes without error and nothing is
		// removed.
		Product product = productDAO.findById(id);

		if (product != null) {
			// SAFE_MODE is chosen only when the download manager runs in DIRECT mode and the
			// product is not RF unidirectional; DIRECT with an RF unidirectional product, or any
			// other mode, gives NONE.
			boolean resetBeforeRemoval = RequestProcessingMode.DIRECT.equals(downloadManager.getDownloadMode())
					&& !product.isRfUnidir();
			productRemoverService.removeProduct(id, resetBeforeRemoval ? FactoryResetType.SAFE_MODE : FactoryResetType.NONE);

		} else {
			logger.error("no product found with id {}", id);
		}
	}

	@POST
	@Path("/relearn")
	@Override
	public void relearn() {
		relearningManager.startRelearning();
	}

	@POST
	@Path("/duplicate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public void duplicate(ProductsDuplicateDTO productsDuplicate) throws ProductException {
		// Source and target ids both come from the body; replace below reads the same DTO type but
		// goes to the product replacer instead.
		productManager.duplicate(productsDuplicate.getProductSourceId(), productsDuplicate.getProductTargetId());
	}

	@POST
	@Path("/replace")
	@Consumes(MediaType.APPLICATION_JSON)
	@Override
	public void replace(ProductsDuplicateDTO productsReplace) throws ProductException {
		productReplacer.replace(productsReplace.getProductSourceId(), productsReplace.getProductTargetId());
	}

	@POST
	@Path("/downloadinstallation")
	@Override
	public void downloadInstallation() {
		// The whole-installation download goes to the manager, while the per-product variant below
		// goes to a separate service.
		downloadInstallationManager.startDownloadInstallationProcess();
	}

	@POST
	@Path("/{id}/downloadinstallation")
	@Override
	public void downloadProduct(@PathParam("id") Long id) {
		downloadInstallationService.downloadProduct(id);
	}

	@POST
	@Path("/{id}/duplicateparameter")
	@Override
	public void duplicateParameter(@PathParam("id") Long id, ParameterChannelDTO parameterDTO)
			throws ProductException {
		// Sends the body's editable properties to the manager together with the path id; which
		// channels receive them is decided there.
		productManager.duplicateParameterOnChannels(id, parameterDTO.getEditableProperties());

	}

	// bind/unbind methods for Declarative Services
	protected void bindProductManager(ProductManagerExposed productManager) {
		this.productManager = productManager;
	}

	protected void unbindProductManager(ProductManagerExposed exposed) {
		// Clears the field only when the outgoing service is the one held; every unbind method
		// below follows the same rule.
		if (productManager == exposed) {
			productManager = null;
		}
	}

	protected void bindResetManager(ResetManager resetManager) {
		this.resetManager = resetManager;
	}

	protected void unbindResetManager(ResetManager manager) {
		if (resetManager == manager) {
			resetManager = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}

	protected void bindDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	protected void unbindDownloadManager(DownloadManager manager) {
		if (downloadManager == manager) {
			downloadManager = null;
		}
	}

	protected void bindTranslationManager(TranslationManager translationManager) {
		this.translationManager = translationManager;
	}

	protected void unbindTranslationManager(TranslationManager manager) {
		if (translationManager == manager) {
			translationManager = null;
		}
	}

	protected void bindProductRemoverService(ProductRemoverService productRemoverService) {
		this.productRemoverService = productRemoverService;
	}

	protected void unbindProductRemoverService(ProductRemoverService service) {
		if (productRemoverService == service) {
			productRemoverService = null;
		}
	}

	protected void bindRelearningManager(RelearningManager relearningManager) {
		this.relearningManager = relearningManager;
	}

	protected void unbindRelearningManager(RelearningManager manager) {
		if (relearningManager == manager) {
			relearningManager = null;
		}
	}

	protected void bindDownloadInstallationManager(DownloadInstallationManager downloadInstallationManager) {
		this.downloadInstallationManager = downloadInstallationManager;
	}

	protected void unbindDownloadInstallationManager(DownloadInstallationManager manager) {
		if (downloadInstallationManager == manager) {
			downloadInstallationManager = null;
		}
	}

	protected void bindDownloadInstallationService(DownloadInstallationService downloadInstallationService) {
		this.downloadInstallationService = downloadInstallationService;
	}

	protected void unbindDownloadInstallationService(DownloadInstallationService service) {
		if (downloadInstallationService == service) {
			downloadInstallationService = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (productDAO == dao) {
			productDAO = null;
		}
	}

	protected void bindProductReplacer(ProductReplacer productReplacer) {
		this.productReplacer = productReplacer;
	}

	protected void unbindProductReplacer(ProductReplacer replacer) {
		if (productReplacer == replacer) {
			productReplacer = null;
		}
	}
}
