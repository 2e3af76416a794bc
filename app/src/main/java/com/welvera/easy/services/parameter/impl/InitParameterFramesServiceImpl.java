/*
 * Sends a channel's init parameter frames to devices by building one request per frame with
 * ChannelRequestFactory and queuing it on the injected RequestManager. The list overload passes
 * each channel to the single-channel method in order. A request rejected by the manager is logged
 * and skipped, so the remaining frames and channels are still queued. The component is immediate,
 * so it activates as soon as its reference is satisfied.
 */
package com.welvera.easy.services.parameter.impl;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.requestresponse.ChannelRequestFactory;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.parameter.InitParameterFramesService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the InitParameterFramesService
 */
@Component(immediate = true)
@Service(InitParameterFramesService.class)
public class InitParameterFramesServiceImpl implements InitParameterFramesService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Reference
	RequestManager requestManager;
	
	@Activate
	protected void activate() {
		logger.info("Service InitParameterFramesServiceImpl started.");
	}

	@Override
	public void sendFrames(Channel channel) {
		// Channels with no frames, null or empty, send nothing.
		List<ChannelOfProduct.InitParameterFrames.InitParameterFrame> initParameterFrames = channel.getInitParameterFrames();
		if (CollectionUtils.isNullOrEmpty(initParameterFrames)) {
			return;
		}
		Iterator<ChannelOfProduct.InitParameterFrames.InitParameterFrame> it = initParameterFrames.iterator();
		while(it.hasNext()){
			ChannelOfProduct.InitParameterFrames.InitParameterFrame initParameterFrame = it.next();
			Request request = null;
			
			request = ChannelRequestFactory.createInitParameterFrame(channel, initParameterFrame);
			// Each frame is queued separately, so one failure does not stop the frames after it.
			try {
				requestManager.addRequest(request);
			} catch (RequestResponseException e) {
				logger.error("Impossible to add init parameter frames to the requestManager", e);
			}
		
		}
	}

	@Override
	public void sendFrames(List<Channel> channels) {
		// A null or empty list is ignored; each element must be a non-null channel.
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return;
		}
		Iterator<Channel> iter = channels.iterator();
		while(iter.hasNext()){
			sendFrames(iter.next());
		}	
	}
	
	/**
	 * @param requestManager the RequestManager to set
	 */
	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	/**
	 * @param manager the RequestManager to unbind
	 */
	protected void unbindRequestManager(RequestManager manager) {
		// Clears the field only when the unbound manager is the one held, keeping any replacement
		// already bound.
		if (requestManager == manager) {
			requestManager = null;
		}
	}
}
