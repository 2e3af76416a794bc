/*
 * Exposes coupler operations over REST under /v1/system/coupler by delegating to OSGi-injected
 * services. Discovery asks the discoverer to address a coupler, then extends cyclic discovery and
 * reports the result to installation comparison whether or not addressing succeeded. Conflict
 * resolution turns the numeric path action into an enum constant and returns the resulting cause
 * as an integer. The current-coupler query maps the service's coupler to a DTO and adds its
 * availability. Paired bind and unbind methods set and clear the referenced fields.
 */
package com.welvera.knxng.services.rest.knx.communication.impl;

import com.welvera.easy.common.CouplerConflictCauseEnum;
import com.welvera.easy.knx.communication.entity.Coupler;
import com.welvera.easy.knx.communication.entity.CouplerConflictActionEnum;
import com.welvera.easy.knx.communication.exceptions.KnxCouplerException;
import com.welvera.easy.knx.coupler.CouplerDiscoverer;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.easy.services.product.CompareInstallationManager;
import com.welvera.easy.services.product.CyclicDiscoveryManager;
import com.welvera.knxng.rest.knx.communication.dto.CouplerDTO;
import com.welvera.knxng.rest.knx.communication.mapper.CouplerMapper;
import com.welvera.knxng.services.rest.knx.communication.KnxCouplerRestService;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Path("/v1/system/coupler")
@Component
@Service
@Property(name = "Publish", value = "true")
public class KnxCouplerRestServiceImpl implements KnxCouplerRestService {

    /**
     * Each referenced field is set by its bind method and may be null again after its unbind
     * method runs.
     */
    @Reference
    KnxCouplerService couplerService;

    @Reference
    CouplerDiscoverer couplerDiscoverer;

    @Reference
    CyclicDiscoveryManager cyclicDiscoveryManager;

    @Reference
    CompareInstallationManager compareInstallationManager;

    @Reference
    DownloadManager downloadManager;

    @Override
    @POST
    @Path("/discover")
    public void discover() throws KnxCouplerException {
        // Starts as null so the finally block still has a value to pass on when addressCoupler
        // throws; in that case the comparison manager receives null.
        CouplerConflictCauseEnum addressCoupler = null;
        try {
            addressCoupler = couplerDiscoverer.addressCoupler(false);
        } finally {
            // Runs on failure as well as success, so the cyclic period and comparison manager are
            // updated either way; a thrown KnxCouplerException still propagates afterwards and
            // becomes a 500 through the exception mapper.
            cyclicDiscoveryManager.activateOrExtendAutomaticCyclicDiscoveryPeriod();
            compareInstallationManager.notifyCouplerDiscoveryResult(addressCoupler);
        }
    }

    @Override
    @POST
    @Path("/conflict/{action}")
    public Integer setConflict(@PathParam("action") final int action) throws KnxCouplerException {
        // The action arrives as an int path segment, so JAX-RS rejects a non-numeric segment
        // before this method is called.
        CouplerConflictActionEnum forDValue = EnumUtils.<CouplerConflictActionEnum> getEnum(
                CouplerConflictActionEnum.class, action);

        final CouplerConflictCauseEnum resolveConflict = couplerDiscoverer.resolveConflict(forDValue);
        // A null cause is returned as null instead of being unboxed; otherwise the cause's integer
        // code is returned.
        return resolveConflict == null ? null : resolveConflict.getIntValue();
    }

    @Override
    @GET
    @Path("/current")
    @Produces({ MediaType.APPLICATION_JSON })
    public CouplerDTO getCurrentCoupler() {
        Coupler coupler = couplerService.getCoupler();
        CouplerDTO couplerDTO = CouplerMapper.getCouplerDTOFromCoupler(coupler);
        // With no coupler the DTO is null, so availability is queried only when a coupler exists
        // and a null result is returned otherwise.
        if (couplerDTO != null) {
            couplerDTO.setAvailable(couplerService.isCouplerAvailable());
        }
        return couplerDTO;
    }

    protected void bindCouplerService(final KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }

    protected void unbindCouplerService(final KnxCouplerService couplerService) {
        // Same identity check as the other unbind methods: an unbind arriving after a rebind
        // leaves the newer reference in place.
        if (this.couplerService == couplerService) {
            this.couplerService = null;
        }
    }

    protected void bindCouplerDiscoverer(final CouplerDiscoverer couplerDiscoverer) {
        this.couplerDiscoverer = couplerDiscoverer;
    }

    protected void unbindCouplerDiscoverer(final CouplerDiscoverer couplerDiscoverer) {
        if (this.couplerDiscoverer == couplerDiscoverer) {
            this.couplerDiscoverer = null;
        }
    }

    protected void bindCyclicDiscoveryManager(final CyclicDiscoveryManager cyclicDiscoveryManager) {
        this.cyclicDiscoveryManager = cyclicDiscoveryManager;
    }

    protected void unbindCyclicDiscoveryManager(final CyclicDiscoveryManager cyclicDiscoveryManager) {
        if (this.cyclicDiscoveryManager == cyclicDiscoveryManager) {
            this.cyclicDiscoveryManager = null;
        }
    }

    protected void bindCompareInstallationManager(final CompareInstallationManager compareInstallationManager) {
        this.compareInstallationManager = compareInstallationManager;
    }

    protected void unbindCompareInstallationManager(final CompareInstallationManager compareInstallationManager) {
        if (this.compareInstallationManager == compareInstallationManager) {
            this.compareInstallationManager = null;
        }
    }

    protected void bindDownloadManager(final DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    protected void unbindDownloadManager(final DownloadManager downloadManager) {
        if (this.downloadManager == downloadManager) {
            this.downloadManager = null;
        }
    }

}
