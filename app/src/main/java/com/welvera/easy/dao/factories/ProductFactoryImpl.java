/*
 * Creates FecProduct or SecProduct instances from three sources: a discovered product, a map of
 * persisted properties, or a 24-byte binary record. The two property-driven paths choose
 * FecProduct for the FEC profile and SecProduct for any other profile. Invalid input produces null
 * rather than an exception; the map path also logs why.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.address.DD2;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.product.DiscoveredProduct;
import com.welvera.easy.product.FecProduct;
import com.welvera.easy.product.Product;
import com.welvera.easy.product.ProductImpl;
import com.welvera.easy.product.SecProduct;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class ProductFactoryImpl implements ProductFactory {

    private static Logger logger = LoggerFactory.getLogger(ProductFactoryImpl.class);

    /**
     * Only the serial number is carried over, and media is always TP.
     */
    public Product create(DiscoveredProduct discoveredProduct) {
        return new ProductImpl(discoveredProduct.getSerialNumber(), MediaType.TP);
    }

    @Override
    public Product create(long productId, Map<String, Object> properties) {
        Product product = null;

        if (properties == null) {
            logger.error("ProductFactory create : Try to instantiate a product with no properties");
            return null;
        }

        String productProfileAsString = (String) properties.get("ProductProfile");

        // Checked first so that valueOf below is only reached with a name it accepts.
        if (!EnumUtils.isInEnum(ProductProfile.class, productProfileAsString)) {
            logger.error("ProductFactory create : Try to instantiate a product with no properties");
            return null;
        }

        ProductProfile productProfile = ProductProfile.valueOf(productProfileAsString);

        if (ProductProfile.FEC.equals(productProfile)) {
            product = new FecProduct();
        } else {
            product = new SecProduct();
        }

        product.setId(productId);
        try {
            product.fromMap(properties);
        } catch (PersistenceException e) {
            logger.error("ProductFactory create: Impossible to create the product, bacause one or more properties are invalid", e);
            return null;
        }

        return product;
    }

    /**
     * Layout of the record: bytes 0–1 hold the individual address, 2–7 the serial number, and
     * 10–23 the 14-byte DD2 block. Bytes 8–9 are not read. Any other length returns null. The
     * profile decoded from DD2 selects the class, and media is always RF.
     */
    public Product create(byte[] blob) {

        ProductImpl product = null;

        if ((blob == null) || (blob.length != 24)) {
            return null;
        }

        byte[] dd2Bytes = new byte[14];
        System.arraycopy(blob, 10, dd2Bytes, 0, 14);
        DD2 dd2 = new DD2(dd2Bytes);

        if (ProductProfile.FEC.equals(dd2.getProfile())) {
            product = new FecProduct();
        } else {
            product = new SecProduct();
        }

        product.setDD2(dd2);
        product.setMedia(MediaType.RF);
        product.setIndividualAddress(new IndividualAddress(Arrays.copyOfRange(blob, 0, 2)));

        byte[] sn = new byte[6];
        System.arraycopy(blob, 2, sn, 0, 6);
        product.setSerialNumber(new SerialNumber(sn));

        return product;
    }
}
