/*
 * Holds one KnxMediaService reference for subclasses, set by the bind method and cleared by unbind
 * only when the instance being removed is the one held.
 */
package com.welvera.easy.knx.communicator;

import com.welvera.easy.knx.communication.KnxMediaService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;

/**
 * Abstract class used to save in memory a unique {@link KnxMediaService} reference
 */
@Component
public abstract class AbstractDatalinkConnectable {

    @Reference
    protected KnxMediaService knxMediaService;

    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    protected void unbindKnxMediaService(KnxMediaService service) {
        // Comparing by identity means that unbinding a replaced service after a newer one was
        // bound leaves the newer reference in place.
        if (knxMediaService == service) {
            knxMediaService = null;
        }
    }
}
