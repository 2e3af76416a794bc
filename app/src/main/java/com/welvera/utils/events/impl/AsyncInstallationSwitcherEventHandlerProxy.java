/*
 * Gives an installation-switcher handler a way to run its events on a consumer thread by handing
 * them to the proxies manager. The manager's generated handler later calls proxyDoHandleEvent,
 * which runs the inherited doHandleEvent. Without a manager, the superclass's handleEvent runs in
 * the caller's thread.
 */
package com.welvera.utils.events.impl;

import com.welvera.osgi.fw.utils.events.AbstractInstallationSwitcherEventHandler;
import com.welvera.utils.events.AsyncEventHandlerProxiesManager;
import com.welvera.utils.events.AsyncEventHandlerProxy;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;

@Component
public class AsyncInstallationSwitcherEventHandlerProxy extends AbstractInstallationSwitcherEventHandler implements AsyncEventHandlerProxy  {

	@Reference
	private AsyncEventHandlerProxiesManager asyncEventHandlerProxiesManager;
	
	@Override
	public void proxyDoHandleEvent(Event event) {
		doHandleEvent(event);
	}
	
	@Override
	public void handleEvent(Event event) {
		if(asyncEventHandlerProxiesManager != null) {
			// Passing this as the key lets the manager reuse one queued handler for this instance.
			asyncEventHandlerProxiesManager.handleEvent(this, event);
		} else {
			super.handleEvent(event);
		}
	}
	
	protected void bindAsyncEventHandlerProxiesManager(AsyncEventHandlerProxiesManager asyncEventHandlerProxiesManager) {
		this.asyncEventHandlerProxiesManager = asyncEventHandlerProxiesManager;
	}

	/**
	 * Identity check, so unbinding an old manager keeps a newer one.
	 */
	protected void unbindAsyncEventHandlerProxiesManager(AsyncEventHandlerProxiesManager asyncEventHandlerProxiesManager) {
		if (this.asyncEventHandlerProxiesManager == asyncEventHandlerProxiesManager) {
			this.asyncEventHandlerProxiesManager = null;
		}
	}
}
