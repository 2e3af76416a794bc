/*
 * Copies the setup of one set of channels onto another and duplicates the source channels' group
 * links onto the target channels. Source and target channels are paired by equal index and equal
 * device flag. Parameters and properties go through ChannelManager and ParameterChannelManager,
 * and each updated target channel gets an UPDATED channel event. Link duplication runs inside one
 * LinkSessionManager session: duplicateLinksForChannels opens it and flushes it at the end, and
 * every address read or write goes through that session's link request manager. Failures are
 * logged and rethrown as ProductException with DUPLICATION_ERROR and a numbered "Duplicate - Step"
 * message.
 */
package com.welvera.easy.services.product.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.DataPoint;
import com.welvera.easy.channel.Parameter;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.SerialNumber;
import com.welvera.easy.dao.link.GroupLinkDAO;
import com.welvera.easy.knx.coupler.KnxCouplerService;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.link.Link;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.services.address.impl.LinkSessionManager;
import com.welvera.easy.services.channel.ChannelManager;
import com.welvera.easy.services.channel.GroupLinkHelper;
import com.welvera.easy.services.channel.ParameterChannelManager;
import com.welvera.easy.services.channel.utils.ChannelUtils;
import com.welvera.easy.services.link.ChannelCleanerService;
import com.welvera.easy.services.link.filtering.FilterFactory;
import com.welvera.easy.services.link.utils.LinkUtils;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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

@Component(immediate = true)
@Service(value = DuplicateProductHelper.class)
public class DuplicateProductHelper {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Reference
	private ChannelManager channelManager;
	@Reference
	private ParameterChannelManager parameterChannelManager;
	@Reference
	private EventAdmin eventAdminService;
	@Reference
	private GroupLinkDAO linkDAO;
	/**
	 * Holds the link session that duplicateLinksForChannels opens and flushes; the address helpers
	 * call getLinkRequestManager() on it, so they must run between open and flush.
	 */
	@Reference
	private LinkSessionManager linkRequestManagerFactory;
	@Reference
	private GroupLinkHelper groupLinkHelper;
	@Reference
	ChannelCleanerService channelCleanerService;
	@Reference
	private ChannelUtils channelUtils;
	@Reference
	private LinkUtils linkUtils;
	@Reference
	private KnxCouplerService knxCouplerService;

	/**
	 * Copy device channels parameters from source to target.
	 * 
	 * @param sourceChannels
	 * @param targetChannels
	 * @throws ProductException
	 */
	public void copyDeviceChannels(final Collection<Channel> sourceChannels, final Collection<Channel> targetChannels)
			throws ProductException {
		// Only device source channels are used here; copyDeviceChannel picks the matching targets,
		// so a non-device source copies nothing in this pass.
		for (final Channel c : sourceChannels) {
			if (c.isDevice()) {
				for (final Channel c2 : targetChannels) {
					copyDeviceChannel(c, c2);
				}
			}
		}
	}

	private void copyDeviceChannel(final Channel source, final Channel target) throws ProductException {
		// A source at index 2 only updates device targets whose index equals 2; non-device targets
		// are left to copyNormalChannels.
		if (target.isDevice() && target.getIndex().equals(source.getIndex())) {
			try {
				copyChannelParameters(source, target);
			} catch (final ChannelException e) {
				logger.error("Error while copy of device channels parameters", e);
				// Any parameter failure stops the copy before the event is posted, so no UPDATED
				// event goes out for a partly copied channel.
				throw new ProductException("Duplicate - Step 2 : Error while copy of device channels parameters", e,
						ProductExceptionCode.DUPLICATION_ERROR);
			}
			postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", target);
		}
	}

	/**
	 * Copy channels properties and channels parameters from source to target
	 * 
	 * @param sourceChannels
	 * @param targetChannels
	 * @throws ProductException
	 */
	public void copyNormalChannels(final Collection<Channel> sourceChannels, final Collection<Channel> targetChannels)
			throws ProductException {
		for (final Channel c : sourceChannels) {
			// Mirror of copyDeviceChannels for non-device channels; each source is checked against
			// every target and copyNormalChannel keeps only the same index.
			if (!c.isDevice()) {
				for (final Channel c2 : targetChannels) {
					copyNormalChannel(c, c2);
				}
			}
		}
	}

	private void copyNormalChannel(final Channel source, final Channel target) throws ProductException {
		if (!target.isDevice() && target.getIndex().equals(source.getIndex())) {
			// The keys are the attribute names passed to updateChannel; the exportable flag is
			// autoboxed to a Boolean.
			final Map<String, Object> attributesMap = new HashMap<String, Object>();
			attributesMap.put("Description", source.getDescription());
			attributesMap.put("Landmark", source.getLandmark());
			attributesMap.put("Location", source.getLocation());
			attributesMap.put("Name", source.getName());
			attributesMap.put("SelectedFunction", source.getUserFunctionId());
			attributesMap.put("isExportable", source.isExportable());
			try {
				// Properties are written before parameters, so if this update fails the parameters
				// and the event are skipped for this target.
				channelManager.updateChannel(target.getId(), attributesMap);
			} catch (final ChannelException e) {
				logger.error("Error while copy of channels properties", e);
				throw new ProductException("Duplicate - Step 3 : Error while copy of channels properties", e,
						ProductExceptionCode.DUPLICATION_ERROR);
			}
			try {
				copyChannelParameters(source, target);
			} catch (final ChannelException e) {
				logger.error("Error while copy of channels paramters", e);
				throw new ProductException("Duplicate - Step 3 : Error while copy of channels parameters", e,
						ProductExceptionCode.DUPLICATION_ERROR);
			}
			postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", target);
		}
	}

	private void copyChannelParameters(final Channel sourceChannel, final Channel targetChannel)
			throws ChannelException {
		// Parameters are matched by name in copyChannelParameter, so the order of the two
		// parameter lists does not matter.
		for (final Parameter p : sourceChannel.getParameterList()) {
			copyChannelParameter(p, targetChannel);
		}
	}

	private void copyChannelParameter(final Parameter parameter, final Channel targetChannel) throws ChannelException {
		// Only the first target parameter with the same name is updated before the loop breaks; a
		// source parameter whose name has no match in the target is skipped without error.
		for (final Parameter p2 : targetChannel.getParameterList()) {
			if (p2.getName().equals(parameter.getName())) {
				final Map<String, Object> properties = new HashMap<String, Object>();
				// The update names the target's own parameter id, once as a one-element list and
				// once as a plain id, along with the target's name reference; only the value comes
				// from the source, as its toString form.
				properties.put("channel.parameters.id", Arrays.asList(new Long[] { p2.getId() }));
				properties.put("id", p2.getId());
				properties.put("value", parameter.getValue().toString());
				properties.put("name", p2.getNameRef());
				parameterChannelManager.updateParameter(targetChannel.getId(), properties);
				break;
			}
		}
	}

	/**
	 * Duplicate channels links from source to target
	 * 
	 * @param sourceChannels
	 * @param targetChannels
	 * @throws ProductException
	 */
	public void duplicateLinksForChannels(final Collection<Channel> sourceChannels,
			final Collection<Channel> targetChannels) throws ProductException {
		try {
			// The session is opened before any link is read; addresses set in the loop are held in
			// it, and the finally block flushes it even when an exception is thrown.
			linkRequestManagerFactory.open("duplicateLinksForChannels");
			for (final Channel c : sourceChannels) {
				for (final Channel c2 : targetChannels) {
					// Each source channel is paired with the first target of the same kind and
					// equal index; the break means later targets with that index get no links.
					if ((c.isDevice() == c2.isDevice()) && c2.getIndex().equals(c.getIndex())) {
						duplicateGroupLinks(c, c2);
						break;
					}
				}
			}
		} catch (AddressingException | GroupLinkException e) {
			logger.error("Error while duplicating links", e);
			throw new ProductException("Duplicate - Step 5 : Error while duplication of links", e,
					ProductExceptionCode.DUPLICATION_ERROR);
		} finally {
			linkRequestManagerFactory.flush();
		}
	}

	private void duplicateGroupLinks(final Channel source, final Channel target)
			throws AddressingException, GroupLinkException {
		// Fetches every group link that contains the source channel id.
		final Map<String, Object> filter = FilterFactory.getFilter("channel.id", Arrays.asList(new Long[] { source.getId() }));
		final List<GroupLink> groupLinks = linkDAO.find(filter);
		for (final GroupLink groupLink : groupLinks) {
			// Example: a link with inputs [5] and outputs [7, 8]; with source 7 and target 17 the
			// new link has inputs [5] and outputs [7, 8, 17]; with source 5 and target 15 it has
			// inputs [15] and outputs [7, 8].
			final ArrayList<Long> outputChannelIds = new ArrayList<Long>(groupLink.getOutputChannelIds());
			List<Long> inputChannelIds = null;
			if (groupLink.getInputChannelIds().contains(source.getId())) {
				inputChannelIds = Arrays.asList(new Long[] { target.getId() });
			} else if (outputChannelIds.contains(source.getId())) {
				outputChannelIds.add(target.getId());
				inputChannelIds = new ArrayList<Long>(groupLink.getInputChannelIds());
			}
			// Stays null when the source id is in neither list, and that group link is skipped.
			if (CollectionUtils.isNullOrEmpty(inputChannelIds)) {
				continue;
			}
			// The links are built without addresses; processingGroupAddressInLinks then assigns
			// addresses through the session.
			final List<Link> links = groupLinkHelper.initLinksWithoutAddress(inputChannelIds, outputChannelIds);
			processingGroupAddressInLinks(links, target, source);
		}
	}

	private void processingGroupAddressInLinks(final List<Link> links, final Channel targetChannel, final Channel sourceChannel)
			throws AddressingException {
		for (final Link link : links) {
			// Links in which the target channel has no datapoint are skipped.
			final DataPoint datapointOfTargetChannel = channelUtils.getDatapoint(link, targetChannel);
			if (datapointOfTargetChannel != null) {
				// Used to copy addresses from the source channel's datapoint that has the same
				// catalog id.
				final DataPoint matchedDatapointOfSourceChannel = getMatchedSourceDatapoint(datapointOfTargetChannel,
						sourceChannel.getDatapointList());
				final Channel linkedChannel = linkUtils.getLinkedChannel(link, datapointOfTargetChannel);
				final DataPoint linkedDataPoint = linkUtils.getLinkedDatapoint(link, datapointOfTargetChannel);
				GroupAddress groupAddress = null;
				// For an output datapoint a new address is chosen, set on the target, and then
				// either translated or also set on the linked datapoint when both channels use the
				// same media.
				if (datapointOfTargetChannel.isOutput()) {
					groupAddress = getGroupAddressAccordingDomovea(targetChannel, sourceChannel,
							datapointOfTargetChannel, matchedDatapointOfSourceChannel);
					linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(targetChannel,
							datapointOfTargetChannel, groupAddress);
					if (!channelUtils.isSameMedia(targetChannel, linkedChannel)) {
						addTranslation(groupAddress, targetChannel, linkedChannel, matchedDatapointOfSourceChannel);
					} else {
						linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(linkedChannel,
								linkedDataPoint, groupAddress);
					}
				} else {
					// For an input datapoint the target takes the address the session holds for
					// the linked datapoint; across media it takes that address's first translation
					// instead.
					final GroupAddress groupAddressOfOutputDatapoint = linkRequestManagerFactory
							.getLinkRequestManager().getUniqueAddress(linkedDataPoint.getId());
					groupAddress = groupAddressOfOutputDatapoint;
					if (!channelUtils.isSameMedia(targetChannel, linkedChannel)) {
						groupAddress = linkRequestManagerFactory.getLinkRequestManager()
								.getFirstTranslation(groupAddressOfOutputDatapoint);
					}
					linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(targetChannel,
							datapointOfTargetChannel, groupAddress);
				}
			}
		}
	}

	/**
	 * Registers a translation pair between an RF extended address and a TP address for one
	 * product; which side is new depends on whether the target channel is RF and on the source
	 * datapoint's address.
	 */
	private void addTranslation(final GroupAddress groupAddress, final Channel targetChannel, final Channel linkedChannel,
			final DataPoint matchedDatapointOfSourceChannel) throws AddressingException {
		ExtendedGroupAddress rfAddress = null;
		GroupAddress tpAddress = null;
		final GroupAddress groupAddressOfSourceChannel = linkRequestManagerFactory.getLinkRequestManager()
				.getUniqueAddress(matchedDatapointOfSourceChannel.getId());
		Long productId = null;
		// RF target: the chosen address is used as the RF side, the source address's first
		// translation as the TP side, and the target's product owns the entry.
		if (channelUtils.isRf(targetChannel)) {
			rfAddress = (ExtendedGroupAddress) groupAddress;
			tpAddress = linkRequestManagerFactory.getLinkRequestManager()
					.getFirstTranslation(groupAddressOfSourceChannel);
			productId = targetChannel.getProductId();
		} else if (groupAddressOfSourceChannel.getAddress() != groupAddress.getAddress()) {
			rfAddress = new ExtendedGroupAddress(groupAddress.getAddress(), getCouplerSN());
			tpAddress = groupAddress;
			productId = linkedChannel.getProductId();
		} else {
			rfAddress = (ExtendedGroupAddress) linkRequestManagerFactory.getLinkRequestManager()
					.getFirstTranslation(groupAddress);
			tpAddress = groupAddress;
			productId = linkedChannel.getProductId();
		}
		linkRequestManagerFactory.getLinkRequestManager().addTranslation(rfAddress, tpAddress, productId);
	}

	/**
	 * Returns null when no coupler is known, and the extended address is then built with a null
	 * serial number.
	 */
	private SerialNumber getCouplerSN() {
		if (knxCouplerService.getCoupler() == null) {
			return null;
		}
		return knxCouplerService.getCoupler().getSerialNumber();
	}

	/**
	 * Decides whether the duplicated output shares the source datapoint's address or gets its own:
	 * a supervised datapoint uses the target datapoint's own unique address, an RF target wraps
	 * the source address value with the target product's serial number, and any other case returns
	 * the source address unchanged.
	 */
	private GroupAddress getGroupAddressAccordingDomovea(final Channel targetChannel, final Channel sourceChannel,
			final DataPoint datapointOfTargetChannel, final DataPoint matchedDatapointOfSourceChannel)
			throws AddressingException {
		GroupAddress groupAddress = linkRequestManagerFactory.getLinkRequestManager()
				.getUniqueAddress(matchedDatapointOfSourceChannel.getId());
		// if supervised -> unique address
		if (isDatapointSupervised(sourceChannel, matchedDatapointOfSourceChannel)) {
			groupAddress = linkRequestManagerFactory.getLinkRequestManager()
					.getUniqueAddress(datapointOfTargetChannel.getId());
		}
		// if targetChannel is RF -> Extended group address
		else if (channelUtils.isRf(targetChannel)) {
			groupAddress = new ExtendedGroupAddress(groupAddress.getAddress(), targetChannel.getProductSerialNumber());
		}
		// else -> we keep the same address provided previously
		return groupAddress;
	}

	/**
	 * Called with the source channel and its matched datapoint; true only when the channel is
	 * exportable and the datapoint is supervisable.
	 */
	private boolean isDatapointSupervised(final Channel target, final DataPoint targetDatapoint) {
		return target.isExportable() && targetDatapoint.isSupervisable();
	}

	/**
	 * Returns the first source datapoint with an equal catalog id, or null when none matches.
	 */
	private DataPoint getMatchedSourceDatapoint(final DataPoint targetDatapoint, final List<DataPoint> sourceDatapointList) {
		for (final DataPoint sourceDatapoint : sourceDatapointList) {
			if (targetDatapoint.getCatalogId().equals(sourceDatapoint.getCatalogId())) {
				return sourceDatapoint;
			}
		}
		return null;
	}

	/**
	 * A null catalog reference or state is sent as a null value rather than the string "null".
	 */
	private void postEvent(final String topic, final Channel channel) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("channel.id", channel.getId());
		params.put("channeltype",
				channel.getChannelCatalogReference() == null ? null : channel.getChannelCatalogReference().toString());
		params.put("State", channel.getState() == null ? null : channel.getState().toString());
		// EventAdmin.postEvent delivers the event asynchronously, so listeners may run after this
		// method returns.
		eventAdminService.postEvent(new Event(topic, params));
	}

	/**
	 * Removes links from target channels
	 * 
	 * @param targetChannels
	 * @throws ProductException
	 */
	public void removeLinkFromTarget(final List<Channel> targetChannels) throws ProductException {
		// All target ids are collected first so the links are removed in one call; the messages
		// number this as step 1 of the duplicate.
		final Collection<Long> targetChannelIds = new ArrayList<Long>();
		for (final Channel c : targetChannels) {
			targetChannelIds.add(c.getId());
		}
		try {
			channelCleanerService.removeLinks(targetChannelIds);
		} catch (final GroupLinkException e) {
			logger.error("Error while deletion of links", e);
			throw new ProductException("Duplicate - Step 1 : Error while deletion of links", e,
					ProductExceptionCode.DUPLICATION_ERROR);
		}
	}

	/**
	 * Each bind method stores the injected service reference in its field.
	 */
	protected void bindChannelManager(final ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	/**
	 * Each unbind method clears its field only if it still holds the instance being unbound, so
	 * unbinding a replaced instance leaves the newer one in place.
	 */
	protected void unbindChannelManager(final ChannelManager manager) {
		if (channelManager == manager) {
			channelManager = null;
		}
	}

	protected void bindParameterChannelManager(final ParameterChannelManager parameterChannelManager) {
		this.parameterChannelManager = parameterChannelManager;
	}

	protected void unbindParameterChannelManager(final ParameterChannelManager manager) {
		if (parameterChannelManager == manager) {
			parameterChannelManager = null;
		}
	}

	protected void bindEventAdminService(final EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(final EventAdmin admin) {
		if (eventAdminService == admin) {
			eventAdminService = null;
		}
	}

	protected void bindLinkDAO(final GroupLinkDAO linkDAO) {
		this.linkDAO = linkDAO;
	}

	protected void unbindLinkDAO(final GroupLinkDAO dao) {
		if (linkDAO == dao) {
			linkDAO = null;
		}
	}

	protected void bindLinkRequestManagerFactory(final LinkSessionManager linkRequestManagerFactory) {
		this.linkRequestManagerFactory = linkRequestManagerFactory;
	}

	protected void unbindLinkRequestManagerFactory(final LinkSessionManager manager) {
		if (linkRequestManagerFactory == manager) {
			linkRequestManagerFactory = null;
		}
	}

	protected void bindGroupLinkHelper(final GroupLinkHelper groupLinkHelper) {
		this.groupLinkHelper = groupLinkHelper;
	}

	protected void unbindGroupLinkHelper(final GroupLinkHelper helper) {
		if (groupLinkHelper == helper) {
			groupLinkHelper = null;
		}
	}

	protected void bindChannelCleanerService(final ChannelCleanerService channelCleanerService) {
		this.channelCleanerService = channelCleanerService;
	}

	protected void unbindChannelCleanerService(final ChannelCleanerService service) {
		if (channelCleanerService == service) {
			channelCleanerService = null;
		}
	}

	protected void bindChannelUtils(final ChannelUtils channelUtils) {
		this.channelUtils = channelUtils;
	}

	protected void unbindChannelUtils(final ChannelUtils utils) {
		if (channelUtils == utils) {
			channelUtils = null;
		}
	}

	protected void bindLinkUtils(final LinkUtils linkUtils) {
		this.linkUtils = linkUtils;
	}

	protected void unbindLinkUtils(final LinkUtils utils) {
		if (linkUtils == utils) {
			linkUtils = null;
		}
	}

	protected void bindKnxCouplerService(final KnxCouplerService knxCouplerService) {
		this.knxCouplerService = knxCouplerService;
	}

	protected void unbindKnxCouplerService(final KnxCouplerService service) {
		if (knxCouplerService == service) {
			knxCouplerService = null;
		}
	}

}
