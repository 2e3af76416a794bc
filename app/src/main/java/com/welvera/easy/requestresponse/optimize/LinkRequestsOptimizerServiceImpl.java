/*
 * OSGi service, declared through Felix SCR annotations, that runs link requests through a fixed
 * pipeline. First it removes duplicates for the group-address and translation families, then it
 * cancels opposite operations for each family, and finally it sorts so removals precede additions.
 * The sort runs last so the earlier steps see requests in their original order, which decides
 * which request survives for each key.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.services.link.LinkRequestsOptimizerService;
import com.welvera.knxng.services.requestresponse.entity.Request;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(LinkRequestsOptimizerService.class)
public class LinkRequestsOptimizerServiceImpl implements LinkRequestsOptimizerService {

    @Override
    public Collection<Request> optimize(Collection<Request> requests) {
        // Each step gets a fresh optimizer and key factory; none keeps state between calls.
        requests = new DuplicateOptimizer(getAddressRequestTypes(), new LinkRequestKeyFactory()).optimize(requests);
        requests = new DuplicateOptimizer(getTranslationRequestTypes(), new TranslationRequestKeyFactory())
                .optimize(requests);

        // Cancellation uses the same type families as the deduplication above, but with type-less
        // keys.
        requests = new OppositeLinkOperationsOptimizer(getAddressRequestTypes(), new LinkRequestKeyFactory())
                .optimize(requests);
        requests = new OppositeLinkOperationsOptimizer(getTranslationRequestTypes(),
                new TranslationRequestKeyFactory()).optimize(requests);

        requests = new SortLinkOperationsOptimizer(getAddRequestTypes(), getRemoveRequestTypes()).optimize(requests);

        return requests;
    }

    private List<String> getAddressRequestTypes() {
        return Arrays.asList(new String[] { "addGroupAddress", "addGroupAddressSupervision",
                "addGroupAddressLocalization", "removeGroupAddress",
                "removeGroupAddressSupervision" });
    }

    private List<String> getTranslationRequestTypes() {
        return Arrays.asList(new String[] { "writeTranslation", "removeTranslation" });
    }

    /**
     * Together, the remove and add lists cover exactly the seven types in the two family lists.
     * Every request handled by the earlier steps is therefore known to the comparator.
     */
    private List<String> getRemoveRequestTypes() {
        return Arrays.asList(new String[] { "removeGroupAddress",
                "removeGroupAddressSupervision", "removeTranslation" });
    }

    private List<String> getAddRequestTypes() {
        return Arrays.asList(new String[] { "addGroupAddress", "addGroupAddressSupervision",
                "addGroupAddressLocalization", "writeTranslation" });
    }

}
