/*
 * Builds RequestConsumer instances on demand, each bound to one given queue and wired with the
 * services this component holds by reference. activate creates a RequestProviderTracker from the
 * bundle context, and every consumer built afterwards shares that single tracker. The bind and
 * unbind pairs keep the service fields current. An unbind clears a field only when the departing
 * service is the one currently held, so a late unbind of an old instance does not wipe out its
 * replacement.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.knxng.services.requestresponse.DownloadItemDAO;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.knxng.services.requestresponse.RequestQueue;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;

@Component
@Service(ConsumerBuilder.class)
public class ConsumerBuilder {
   
   
   @Reference
   private EventAdmin eventAdminService;
   
   @Reference
   private RequestsConfiguration messageConfiguration;
   
   @Reference
   private Timer timerService;
   
   @Reference 
   private ThreadPoolManager threadPoolManager;
   
   @Reference 
   private ErrorRequestHandler requestHandlerService;
   
   @Reference
   private DownloadItemDAO downloadItemDAO;
   
   /**
    * Shared by every consumer this builder creates. It stays null until activate has run.
    */
   private RequestProviderTracker providerTracker;

   /**
    * @param bc the bundle context used to track request providers
    */
   @Activate
   protected void activate(BundleContext bc) {
	   providerTracker = new RequestProviderTracker(bc);
   }

   /**
    * Creates a new consumer on every call, with no caching or pooling. It passes the services as
    * they are held at that moment, so a service that has been unbound reaches the consumer as
    * null.
    */
   public RequestConsumer getRequestConsumer(RequestQueue queue) {
      return new RequestConsumer(queue,providerTracker,eventAdminService,messageConfiguration,timerService,
    		  threadPoolManager,requestHandlerService,downloadItemDAO);
   }

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		// Compared by identity, so only the instance that was bound can clear the field.
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindMessageConfiguration(
			RequestsConfiguration messageConfiguration) {
		this.messageConfiguration = messageConfiguration;
	}

	protected void unbindMessageConfiguration(
			RequestsConfiguration configuration) {
		if (this.messageConfiguration == configuration) {
			this.messageConfiguration = null;
		}
	}

	protected void bindTimerService(Timer timerService) {
		this.timerService = timerService;
	}

	protected void unbindTimerService(Timer timer) {
		if (this.timerService == timer) {
			this.timerService = null;
		}
	}

	protected void bindThreadPoolManager(ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	protected void unbindThreadPoolManager(ThreadPoolManager manager) {
		if (this.threadPoolManager == manager) {
			this.threadPoolManager = null;
		}
	}

	protected void bindRequestHandlerService(
			ErrorRequestHandler requestHandlerService) {
		this.requestHandlerService = requestHandlerService;
	}

	protected void unbindRequestHandlerService(ErrorRequestHandler handler) {
		if (this.requestHandlerService == handler) {
			this.requestHandlerService = null;
		}
	}
	
	protected void bindDownloadItemDAO(DownloadItemDAO downloadItemDAO) {
		this.downloadItemDAO = downloadItemDAO;
	}

	protected void unbindDownloadItemDAO(DownloadItemDAO dao) {
		if (this.downloadItemDAO == dao) {
			this.downloadItemDAO = null;
		}
	}
}
