package com.welvera.easy.services.knx;

import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.product.Product;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses data received when performing an RF Discovery
 */
public class RfResultsParser {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private ProductFactory productFactory;

  public RfResultsParser(ProductFactory productFactory) {
    this.productFactory = productFactory;
  }

  /**
   * Parses the {@code byte[]} result of the RF Discovery. It only populates the product data.
   * 
   * @param rawData the raw data that this method has to parse. This is the result of the RF
   *        discovery.
   * @return the product, or null (if the data is wrong or is null)
   */
  public Product parseRfDiscoveryResult(byte[] rawData) {
    Product product = null;
    // Null or empty input gives null with a warning, never an exception.
    if (rawData == null || rawData.length == 0) {
      logger.warn("The result of the RF discovery is a null or empty blob.");
      return product;
    }

    // Only records of exactly 24 bytes are accepted. Any other size is logged as an error and
    // gives null.
    int blobSupposedSize = 24;
    if (blobSupposedSize != rawData.length) {
      logger.error("The size of the result of the RF discovery should be {}, but is {}. Aborting.",
          blobSupposedSize, rawData.length);
      return product;
    }

    product = getProductDataFromRecord(rawData);

    return product;
  }

  /**
   * Creates a product from byte array
   * 
   * @param descriptionDataAsByteArray The description data as byte array
   * @return the product created
   */
  private Product getProductDataFromRecord(byte[] descriptionDataAsByteArray) {
    // Assertions run only with -ea; the length check in parseRfDiscoveryResult is what actually
    // enforces this.
    assert descriptionDataAsByteArray.length == 24;

    return productFactory.create(descriptionDataAsByteArray);


  }

}
