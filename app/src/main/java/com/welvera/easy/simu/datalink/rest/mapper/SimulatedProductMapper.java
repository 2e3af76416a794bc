/*
 * Converts simulated products into DTOs for the REST product list. It combines the product's DD2
 * data resolved against the catalog service, the product's own serial, connection state and
 * individual address, and an installation product that the product DAO finds by serial number,
 * which supplies a translated display name. The collection method maps item by item through the
 * single-product method, which fills the DTO field by field.
 */
package com.welvera.easy.simu.datalink.rest.mapper;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddressConstants;
import com.welvera.easy.dao.product.ProductDAO;
import com.welvera.easy.product.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.product.ProductFilterBuilder;
import com.welvera.easy.simu.datalink.constants.SimulationDataContants;
import com.welvera.easy.simu.datalink.model.SimulatedProduct;
import com.welvera.easy.simu.datalink.rest.dto.SimulatedProductDTO;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(SimulatedProductMapper.class)
public class SimulatedProductMapper {

  @Reference
  private CatalogService catalogService;

  @Reference
  private ProductDAO productDAO;

  @Reference
  private TranslationManager translationManager;

  public SimulatedProductDTO simulatedProductToSimulatedProductDTO(
      SimulatedProduct simulatedProduct, String language) {
    // A null product maps to null, and the collection method adds that null to its result as is.
    if (simulatedProduct == null) {
      return null;
    }
    SimulatedProductDTO simulatedProductDTO = new SimulatedProductDTO();
    final DD2 dd2 = simulatedProduct.getDd2();
    // The catalog is queried with the catalog reference as a string plus the raw channel info;
    // when the query finds nothing, the DTO's catalog id stays null.
    final ProductCatalog pcr =
        catalogService.getProduct(dd2.getProductCatalogReference().toString(),
            dd2.getRawChannelInfo());
    simulatedProductDTO.setSerialNumber(simulatedProduct.getSerialNumber().toString());
    simulatedProductDTO.setProductCatalogReference(pcr == null ? null : pcr.getId());
    simulatedProductDTO.setPlugged(simulatedProduct.getConnected());
    // A product counts as a coupler only when its whole DD2 equals the coupler constant.
    simulatedProductDTO.setCoupler(SimulationDataContants.COUPLER_DD2.equals(dd2));
    simulatedProductDTO.setAddressed(isAddressed(simulatedProduct));
    setInstallationProductInfo(simulatedProduct, simulatedProductDTO, language);
    return simulatedProductDTO;
  }

  /**
   * Addressed means the individual address matches neither the TP nor the RF factory address, so a
   * product still on either factory default reports false.
   */
  private boolean isAddressed(SimulatedProduct simulatedProduct) {
    final boolean isAddressed =
        !IndividualAddressConstants.TP_FACTORY_ADDRESS.equals(simulatedProduct.getIndividualAddress())
            && !IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(simulatedProduct.getIndividualAddress());
    return isAddressed;
  }

  /**
   * Only the first product in the list is checked: the list must be non-null and non-empty, and
   * that product must have a commercial reference.
   */
  private boolean isInstallationProductValid(List<Product> installationProducts) {
    boolean isValid = false;
    if (!CollectionUtils.isNullOrEmpty(installationProducts)) {
      final Product installationProduct = installationProducts.iterator().next();
      if (installationProduct.getCommercialReference() != null) {
        isValid = true;
      }
    }
    return isValid;
  }

  private void setInstallationProductInfo(SimulatedProduct simulatedProduct,
      SimulatedProductDTO simulatedProductDTO, String language) {
    final List<Product> installationProducts =
        productDAO.find(new ProductFilterBuilder()
            .withSerialNumber(simulatedProduct.getSerialNumber()).build());
    // When no valid installation product is found, the DTO name stays null. Otherwise a short name
    // Dimmer with commercial reference AB1 gives "Dimmer - " followed by the translation of the
    // key catalog.product.productdescription.AB1 in the requested language.
    if (isInstallationProductValid(installationProducts)) {
      final Product installationProduct = installationProducts.iterator().next();
      simulatedProductDTO.setName(
          installationProduct.getShortReadonlyName()
              + " - "
              + translationManager.translate(language, "catalog.product.productdescription."
                  + installationProduct.getCommercialReference()));
    }
  }

  public Collection<SimulatedProductDTO> simulatedProductsTosimulatedProductsDTO(
      Collection<SimulatedProduct> simulatedProducts, String language) {
    Collection<SimulatedProductDTO> productsDTO = new ArrayList<SimulatedProductDTO>();
    // The input collection must not be null. An empty one yields an empty list, and the output
    // order follows the input's iteration order.
    for (SimulatedProduct product : simulatedProducts) {
      productsDTO.add(simulatedProductToSimulatedProductDTO(product, language));
    }
    return productsDTO;
  }

  protected void bindCatalogService(CatalogService catalogService) {
    this.catalogService = catalogService;
  }

  protected void unbindCatalogService(CatalogService service) {
    if (this.catalogService == service) {
      this.catalogService = null;
    }
  }

  protected void bindProductDAO(ProductDAO productDAO) {
    this.productDAO = productDAO;
  }

  protected void unbindProductDAO(ProductDAO dao) {
    if (this.productDAO == dao) {
      this.productDAO = null;
    }
  }

  protected void bindTranslationManager(TranslationManager translationManager) {
    this.translationManager = translationManager;
  }

  protected void unbindTranslationManager(TranslationManager manager) {
    if (this.translationManager == manager) {
      this.translationManager = null;
    }
  }

}
