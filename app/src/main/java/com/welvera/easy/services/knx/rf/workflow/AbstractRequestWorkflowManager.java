/*
 * Base class for the RF workflow managers: the constructor looks up the ConsumerManager service
 * from the bundle context once and holds it for subclasses, which the RF workflows here pass into
 * each step they build.
 */
package com.welvera.easy.services.knx.rf.workflow;

import com.welvera.knxng.services.requestresponse.ConsumerManager;
import com.welvera.osgi.fw.utils.workflow.AbstractWorkflowManager;

import org.osgi.framework.BundleContext;

public abstract class AbstractRequestWorkflowManager extends AbstractWorkflowManager
{
    protected final ConsumerManager consumerManager;

    public AbstractRequestWorkflowManager(BundleContext bc)
    {
	consumerManager = (ConsumerManager) bc.getService(bc.getServiceReference(ConsumerManager.class.getName()));
    }
}
