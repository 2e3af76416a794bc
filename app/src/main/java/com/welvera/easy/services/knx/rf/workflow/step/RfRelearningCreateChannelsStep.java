/*
 * Turns relearned RF products into fully described products. For each one not already known to the
 * product memory service, it fills catalog information and the configuration object index, creates
 * its channels synchronously and stores it as a discovered product. The product list comes from
 * the constructor or, when that was null, from the previous step's output. The returned collection
 * holds only the products handled in this call, so the next step never sees ones that were already
 * found.
 */
package com.welvera.easy.services.knx.rf.workflow.step;

import com.welvera.easy.product.Product;
import com.welvera.easy.services.address.DD2Utils;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.ProductChannelsCreator;
import com.welvera.easy.services.product.ProductMemoryService;
import com.welvera.easy.services.relearning.RelearningProgressInfo;
import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.osgi.fw.utils.workflow.WorkflowStepState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.BundleContext;

public class RfRelearningCreateChannelsStep extends AbstractRequestRelearnRfWorkflowStep {
    
    private Collection<Product> relearnedRfProducts;
    private CatalogService catalogService;
    private ProductMemoryService productService;
    private ProductChannelsCreator productChannelsCreator;
    private RelearningProgressInfo relearningProgressInfo;

    public RfRelearningCreateChannelsStep(String name, BundleContext bc, Collection<Product> relearnedRfProducts,
            CatalogService catalogService, ConsumerManager consumerManager, ProductChannelsCreator acc, 
            ProductMemoryService productService, RelearningProgressInfo relearningProgressInfo) {
        super(name, bc, consumerManager);
        this.relearnedRfProducts = relearnedRfProducts;
        this.catalogService = catalogService;
        this.productChannelsCreator = acc;
        this.productService = productService;
        this.relearningProgressInfo = relearningProgressInfo;
    }

    @Override
    public Object process(Object param) {
        setState(WorkflowStepState.PROCESSING);
        // The param is cast to List, so a non-List input raises ClassCastException here. The
        // fallback is stored in the field, so later calls keep using this first list.
        if(relearnedRfProducts==null){
            relearnedRfProducts = (List<Product>)param;
        }
        Collection<Product> newRelearnedProducts = new ArrayList<Product>();
        if(!CollectionUtils.isNullOrEmpty(relearnedRfProducts)){
            for (Product product : relearnedRfProducts) {
                // Products whose individual address the memory service already knows are skipped,
                // so they get no catalog fill or channels and stay out of the returned collection.
                if(productService.isProductAlreadyFound(product.getIndividualAddress())){
                    continue;
                }
                // Both catalog fills run before createChannelsSynchronously, so the product handed
                // to the channel creator already carries the catalog information.
                DD2Utils.fillInfoFromCatalog(product, catalogService);
                DD2Utils.fillConfigurationObjectIndex(product, catalogService);
                productChannelsCreator.createChannelsSynchronously(product, relearningProgressInfo);
                productService.updateDiscoveredProduct(product);
                newRelearnedProducts.add(product);
               
                // The total is the running count of new products. For example, after the third
                // product that was not skipped it is set to 3, and skipped products never raise
                // it.
                if(relearningProgressInfo!=null){
                    relearningProgressInfo.setTotalRelearnedProducts(newRelearnedProducts.size());
                }
            }
        }
        // SUCCESS is set even for a null or empty list, in which case an empty collection is
        // returned.
        setState(WorkflowStepState.SUCCESS);
        return newRelearnedProducts;
    }
}
