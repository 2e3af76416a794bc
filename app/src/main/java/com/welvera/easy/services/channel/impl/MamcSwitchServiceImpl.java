/*
 * Reacts to a change of a MAMC parameter on a channel by removing and creating the product
 * channels that depend on that parameter's value. switchMamcChannels reads the product's channel
 * list from the catalog and keeps those whose MAMC reference names the same parameter. It splits
 * them into channels whose allowed values exclude the new value and channels whose allowed values
 * exclude the old one. It removes the first group through the cleaner service, writes the
 * parameter unless relearning, then creates each channel of the second group. Each new channel is
 * linked, labelled and sent frames unless relearning, and an ADDED event is posted for it.
 */
package com.welvera.easy.services.channel.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.common.PropertyId;
import com.welvera.easy.dao.channel.ChannelDAO;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.services.channel.ChannelKnxService;
import com.welvera.easy.services.channel.MamcSwitchService;
import com.welvera.easy.services.link.AutomaticLinkService;
import com.welvera.easy.services.link.ChannelCleanerService;
import com.welvera.easy.services.link.SupervisionLinkService;
import com.welvera.easy.services.parameter.InitParameterFramesService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = MamcSwitchService.class)
public class MamcSwitchServiceImpl implements MamcSwitchService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Injected collaborators, set and cleared through the bind and unbind methods at the end; each
	 * unbind clears only the instance it is given.
	 */
	@Reference
	CatalogService catalogService;
	@Reference
	ChannelDAO channelDAO;
	@Reference
	AutomaticLinkService automaticLinkService;
	@Reference
	SupervisionLinkService supervisionService;
	@Reference
	InitParameterFramesService initParameterFramesService;
	@Reference
	ChannelKnxService channelKnxService;
	@Reference
	EventAdmin eventAdmin;
	@Reference
	ChannelCleanerService channelCleanerService;

	@Override
	public boolean switchMamcChannels(Channel channel, Parameter parameter, BigDecimal newValue, BigDecimal oldValue,
			boolean isRelearning) throws ChannelException {
		// A null or non-MAMC parameter changes nothing and returns false.
		if (parameter != null && parameter.isMamc()) {

			ProductCatalog productFromCatalog = catalogService.getProductFromCatalog(channel.getContext());
			List<ChannelOfProduct> channels = productFromCatalog.getChannels().getChannel();
			boolean added = false;
			List<ChannelOfProduct> channelsToAdd = new ArrayList<>();
			List<ChannelOfProduct> channelsToRemove = new ArrayList<>();
			for (ChannelOfProduct theChannel : channels) {
				// Channels with no MAMC reference, or with one naming another parameter, are
				// ignored.
				if (isNotMamcChannel(parameter, theChannel))
					continue;
				// Removal is tested first, so any channel reaching the add test allows the new
				// value. Example: switching from 1 to 2, a channel allowing {1} is removed, one
				// allowing {2} is added, and one allowing {1, 2} stays untouched.
				if (isOldChannelToRemove(theChannel, newValue)) {
					channelsToRemove.add(theChannel);
					continue;
				}
				if (isNewChannelToAdd(theChannel, oldValue)) {
					channelsToAdd.add(theChannel);
					added = true;
				}
			}
			// An empty add list is only logged; removal and the parameter write still go ahead.
			if (!added) {
				logger.error("no channels added during switch mamc !");
			}
			// Removal happens before the parameter write and before any channel is created.
			removeOldChannels(channel.getProductId(), channelsToRemove);

			// the parameter is only written when the Mamc value is not being relearned
			if (!isRelearning) {
				parameter.setValue(newValue);
				channelKnxService.setParameter(channel, parameter);
			}

			// Channels are created after the parameter write, in catalog order, and the method
			// then reports success regardless of individual failures.
			createNewChannels(channel, isRelearning, channelsToAdd);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * intValue drops any fraction, so 2.7 is looked up as 2. A channel is new when the old value
	 * was not among its allowed values; oldValue must not be null.
	 */
	private boolean isNewChannelToAdd(ChannelOfProduct theChannel, BigDecimal oldValue) {
		return !theChannel.getMAMCParameterRef().getValue().contains(oldValue.intValue());
	}

	private boolean isOldChannelToRemove(ChannelOfProduct theChannel, BigDecimal newValue) {
		return !theChannel.getMAMCParameterRef().getValue().contains(newValue.intValue());
	}

	private boolean isNotMamcChannel(Parameter parameter, ChannelOfProduct theChannel) {
		return theChannel.getMAMCParameterRef() == null
				|| !theChannel.getMAMCParameterRef().getName().equals(parameter.getName());
	}

	private void createNewChannels(Channel channel, boolean isRelearning, List<ChannelOfProduct> channelsToAdd) {
		for (ChannelOfProduct channelOfProduct : channelsToAdd) {
			createNewChannel(channelOfProduct, channel.getContext(), isRelearning);
		}
	}

	private void removeOldChannels(Long productId, List<ChannelOfProduct> channelsToRemove) {
		// Each catalog channel gives one DAO query; all matching stored channels are cleaned and
		// removed in a single call.
		List<Channel> channels = getChannels(productId, channelsToRemove);
		try {
			channelCleanerService.cleanAndRemove(channels);
		} catch (ChannelException e) {
			// A failure is only logged, and the switch goes on to the parameter write and the new
			// channels.
			logger.error("Could not remove channels",e);
		}
	}

	private List<Channel> getChannels(Long productId, List<ChannelOfProduct> channelsToRemove) {
		List<Channel> channels = new ArrayList<>();
		Map<String, Object> filters = new HashMap<>();
		for (ChannelOfProduct theChannel : channelsToRemove) {
			// The same filter map is reused, so it is cleared before each catalog channel's
			// criteria are set: index, product id and channel type.
			filters.clear();
			filters.put("Index", Arrays.asList(theChannel.getIndex()));
			filters.put("product.id", Arrays.asList(productId));
			filters.put("channeltype", new ChannelCatalogReference(theChannel.getChannelref()));
			channels.addAll(channelDAO.getChannels(filters));
		}
		return channels;
	}

	private void createNewChannel(ChannelOfProduct channelOfProduct, Map<String, Object> context, boolean isRelearning) {

		// The channel is created in the DAO first, so the failures handled below leave it created.
		Channel newChannel = channelDAO.createChannel(channelOfProduct, context);

		try {
			// During relearning no autolinks, label or supervision data are set up; the channel is
			// only stored and announced.
			if (!isRelearning) {
				automaticLinkService.createOrUpdateAutolinks(newChannel);

				// create a new label
				Map<String, Object> modifiedLabels = new HashMap<>();
				// The name label is set to an empty string.
				modifiedLabels.put(PropertyId.NAME.getName(), "");
				channelKnxService.updateChannelLabels(newChannel, modifiedLabels, true);

				supervisionService.addOrRemoveExportableInfos(newChannel);
			}
		} catch (AddressingException e) {
			// Running out of group addresses marks the channel non-exportable but does not stop
			// storing or announcing it.
			logger.error("No more free groupAddresses. Can't export channel.", e);
			newChannel.setExportable(false);
		}

		try {
			// The channel is stored after its exportable flag may have been cleared, so the call
			// receives that flag too.
			channelDAO.updateChannelInConfiguration(newChannel);
		} catch (ChannelException e) {
			logger.error("Error when trying to add the channel", e);
		}

		if (!isRelearning)
			initParameterFramesService.sendFrames(newChannel);
		// The ADDED event is posted for every created channel, relearning or not, even if storing
		// failed.
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/ADDED", newChannel);
	}

	private void postEvent(String topic, Channel channel) {
		// Event properties are the id, plus the catalog reference and the state as strings, each
		// null when absent.
		Map<String, Object> params = new HashMap<>();
		params.put("channel.id", channel.getId());
		params.put("channeltype",
				channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString());
		params.put("State", channel.getState() == null ? null : channel.getState().toString());

		// EventAdmin.postEvent delivers asynchronously, so handlers may run after this method
		// returns.
		eventAdmin.postEvent(new Event(topic, params));
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	protected void bindAutomaticLinkService(AutomaticLinkService automaticLinkService) {
		this.automaticLinkService = automaticLinkService;
	}

	protected void unbindAutomaticLinkService(AutomaticLinkService service) {
		if (automaticLinkService == service) {
			automaticLinkService = null;
		}
	}

	protected void bindSupervisionService(SupervisionLinkService supervisionService) {
		this.supervisionService = supervisionService;
	}

	protected void unbindSupervisionService(SupervisionLinkService service) {
		if (supervisionService == service) {
			supervisionService = null;
		}
	}

	protected void bindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
		this.initParameterFramesService = initParameterFramesService;
	}

	protected void unbindInitParameterFramesService(InitParameterFramesService service) {
		if (initParameterFramesService == service) {
			initParameterFramesService = null;
		}
	}

	protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	protected void unbindChannelKnxService(ChannelKnxService service) {
		if (channelKnxService == service) {
			channelKnxService = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}

	protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
		this.channelCleanerService = channelCleanerService;
	}

	protected void unbindChannelCleanerService(ChannelCleanerService service) {
		if (channelCleanerService == service) {
			channelCleanerService = null;
		}
	}

}
