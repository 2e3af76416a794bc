/*
 * Holds everything one report is built from, as set by its caller: a copy of the report
 * description, the product and channel report objects, the links between input and output
 * channels, the address translations, the coupler configuration, the installation, the installer
 * and the software version. The description decides which pages are appended and how products and
 * channels are laid out, and each missing key falls back to a default. Products are kept twice, as
 * a list in display order and as a map by product id, and only setProductReportDO rebuilds both.
 * Channels sit in insertion-ordered maps keyed by channel id, which the sort methods replace with
 * sorted copies. Links are stored in both directions so either side can be looked up.
 */
package com.welvera.easy.services.reportgenerator.data.impl;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.services.reportgenerator.data.ChannelReportDO;
import com.welvera.easy.services.reportgenerator.data.InstallationReportDO;
import com.welvera.easy.services.reportgenerator.data.ProductReportDO;
import com.welvera.easy.services.reportgenerator.data.ReportLayoutStrategy;
import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.osgi.fw.services.platform.SoftwareVersion;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The data of the installation report, built by the ReportDataBuilderImpl from the description
 * the report was asked with.
 */
public class TXA100ReportDataImpl implements TXA100ReportData {

	/**
	 * Never null. getReportDescription hands out this copy itself, so keys changed through it
	 * change the layout and page choices read afterwards.
	 */
	private final Map<String, String> reportDescription;

	/**
	 * The display order of the products. sortProducts reorders this list in place, while the map
	 * below keeps serving lookups by id.
	 */
	private List<ProductReportDO> productReportDOs = new ArrayList<ProductReportDO>();

	private Map<Long, ProductReportDO> productReportDOsById = new HashMap<Long, ProductReportDO>();

	/**
	 * Keyed by channel id. Adding a channel whose id is already present replaces the object but
	 * keeps the position of the first insertion.
	 */
	private Map<Long, ChannelReportDO> inputChannelReportDOs = new LinkedHashMap<Long, ChannelReportDO>();

	private Map<Long, ChannelReportDO> outputChannelReportDOs = new LinkedHashMap<Long, ChannelReportDO>();

	/** Each linked channel is listed once per channel, in the order the links are added. */
	private final Map<Long, Set<Long>> outputChannelIdsByInputChannelId = new HashMap<Long, Set<Long>>();

	/**
	 * Mirror of the previous map: for each output channel id, the input channel ids linked to it.
	 * addLink fills both maps together so they stay consistent.
	 */
	private final Map<Long, Set<Long>> inputChannelIdsByOutputChannelId = new HashMap<Long, Set<Long>>();

	private Map<ExtendedGroupAddress, GroupAddress> translations = new HashMap<ExtendedGroupAddress, GroupAddress>();

	private CouplerConfiguration couplerConfiguration;

	private InstallationReportDO installationReportDO;

	private Installer installer;

	private SoftwareVersion softwareVersion;

	/**
	 * @param reportDescription
	 *            the description the report is asked with, null for the default report
	 */
	public TXA100ReportDataImpl(final Map<String, String> reportDescription) {
		// The map is copied, so later changes by the caller do not reach the report. A null
		// description gives an empty map, so every page is appended and every strategy takes its
		// default.
		this.reportDescription = reportDescription == null ? new HashMap<String, String>()
				: new HashMap<String, String>(reportDescription);
	}

	@Override
	public Map<String, String> getReportDescription() {
		// Returns the internal map, not a copy.
		return reportDescription;
	}

	@Override
	public String getLanguage() {
		// Null when the description has no language key.
		return reportDescription.get(LANGUAGE);
	}

	@Override
	public Collection<String> getAvailableLayoutStrategiesKeys() {
		return Arrays.asList(PRODUCT_ORDER, INPUT_CHANNEL_ORDER, OUTPUT_CHANNEL_ORDER);
	}

	/**
	 * Products are grouped by commercial reference unless the description asks otherwise.
	 */
	@Override
	public ReportLayoutStrategy getProductLayoutStrategy() {
		return getLayoutStrategy(PRODUCT_ORDER, ReportLayoutStrategy.REFERENCE);
	}

	/**
	 * Channels are grouped by location unless the description asks otherwise.
	 */
	@Override
	public ReportLayoutStrategy getInputChannelLayoutStrategy() {
		return getLayoutStrategy(INPUT_CHANNEL_ORDER, ReportLayoutStrategy.TOPOLOGY);
	}

	@Override
	public ReportLayoutStrategy getOutputChannelLayoutStrategy() {
		return getLayoutStrategy(OUTPUT_CHANNEL_ORDER, ReportLayoutStrategy.TOPOLOGY);
	}

	private ReportLayoutStrategy getLayoutStrategy(final String key, final ReportLayoutStrategy defaultStrategy) {
		final String value = reportDescription.get(key);
		// The value is trimmed and upper-cased in the root locale, so " usage " selects USAGE. A
		// value naming no constant makes valueOf throw IllegalArgumentException.
		return value == null ? defaultStrategy : ReportLayoutStrategy.valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	@Override
	public boolean shouldAppendProductPage() {
		return shouldAppendPage(PRODUCTS_PAGE);
	}

	@Override
	public boolean shouldAppendInputChannelsPage() {
		return shouldAppendPage(INPUT_CHANNELS_PAGE);
	}

	@Override
	public boolean shouldAppendInputChannelsDetailsPage() {
		return shouldAppendPage(INPUT_CHANNELS_DETAILS_PAGE);
	}

	@Override
	public boolean shouldAppendOutputChannelsPage() {
		return shouldAppendPage(OUTPUT_CHANNELS_PAGE);
	}

	@Override
	public boolean shouldAppendOutputChannelsDetailsPage() {
		return shouldAppendPage(OUTPUT_CHANNELS_DETAILS_PAGE);
	}

	/**
	 * A page is left out only when its key says "false".
	 */
	private boolean shouldAppendPage(final String key) {
		final String value = reportDescription.get(key);
		// Only a value equal to "false", ignoring case and surrounding spaces, leaves the page
		// out. For example "FALSE" or " false " drop it, while "no" or "0" still append it.
		return value == null || !"false".equalsIgnoreCase(value.trim());
	}

	// products

	@Override
	public void setProductReportDO(final List<ProductReportDO> productReportDOs) {
		// The list is copied, so later changes to the caller's list do not reorder the report.
		this.productReportDOs = new ArrayList<ProductReportDO>(productReportDOs);
		// The map is rebuilt from scratch, so products from an earlier call do not linger. With
		// two products sharing an id, both stay in the list but the later one wins in the map.
		productReportDOsById = new HashMap<Long, ProductReportDO>();
		for (final ProductReportDO productReportDO : productReportDOs) {
			productReportDOsById.put(productReportDO.getProduct().getId(), productReportDO);
		}
	}

	@Override
	public List<ProductReportDO> getProductReportDO() {
		return productReportDOs;
	}

	@Override
	public ProductReportDO getProductReportDOById(final Long productId) {
		return productReportDOsById.get(productId);
	}

	@Override
	public int getProductsSize() {
		return productReportDOs.size();
	}

	@Override
	public boolean hasProducts() {
		return !productReportDOs.isEmpty();
	}

	@Override
	public void sortProducts(final Comparator<ProductReportDO> comparator) {
		// The list returned by getProductReportDO is this same object, so a caller holding it sees
		// the new order.
		Collections.sort(productReportDOs, comparator);
	}

	// channels

	@Override
	public void addInputChannelReportDO(final ChannelReportDO channelReportDO) {
		inputChannelReportDOs.put(channelReportDO.getChannel().getId(), channelReportDO);
	}

	@Override
	public void addOutputChannelReportDO(final ChannelReportDO channelReportDO) {
		outputChannelReportDOs.put(channelReportDO.getChannel().getId(), channelReportDO);
	}

	@Override
	public Map<Long, ChannelReportDO> getInputChannelsReportDO() {
		return inputChannelReportDOs;
	}

	@Override
	public Map<Long, ChannelReportDO> getOutputChannelsReportDO() {
		return outputChannelReportDOs;
	}

	@Override
	public List<ChannelReportDO> getChannelReportDOById(final List<Long> channelIds) {
		final List<ChannelReportDO> channelReportDOs = new ArrayList<ChannelReportDO>();
		for (final Long channelId : channelIds) {
			// The input map is searched first, so an id present in both maps yields the input
			// channel.
			ChannelReportDO channelReportDO = inputChannelReportDOs.get(channelId);
			if (channelReportDO == null) {
				channelReportDO = outputChannelReportDOs.get(channelId);
			}
			// Unknown ids are skipped, so the result can be shorter than the request and follows
			// the order of the given ids. For example, [5, 9], where 5 is only an output channel
			// and 9 is unknown, gives just channel 5.
			if (channelReportDO != null) {
				channelReportDOs.add(channelReportDO);
			}
		}
		return channelReportDOs;
	}

	@Override
	public void sortInputChannels(final Comparator<ChannelReportDO> comparator) {
		// The field gets a new map, so a map obtained earlier from getInputChannelsReportDO keeps
		// the old order.
		inputChannelReportDOs = sort(inputChannelReportDOs, comparator);
	}

	@Override
	public void sortOutputChannels(final Comparator<ChannelReportDO> comparator) {
		outputChannelReportDOs = sort(outputChannelReportDOs, comparator);
	}

	private static Map<Long, ChannelReportDO> sort(final Map<Long, ChannelReportDO> channels,
			final Comparator<ChannelReportDO> comparator) {
		// A map cannot be sorted in place, so its values are sorted as a list and reinserted into
		// a new LinkedHashMap, which keeps that order.
		final List<ChannelReportDO> sortedChannels = new ArrayList<ChannelReportDO>(channels.values());
		Collections.sort(sortedChannels, comparator);
		final Map<Long, ChannelReportDO> sortedMap = new LinkedHashMap<Long, ChannelReportDO>();
		for (final ChannelReportDO channel : sortedChannels) {
			sortedMap.put(channel.getChannel().getId(), channel);
		}
		return sortedMap;
	}

	// links

	@Override
	public void addLink(final Long inputChannelId, final Collection<Long> outputChannelIds) {
		// Each pair is recorded in both directions. An empty collection adds nothing, and the
		// input channel then has no entry at all.
		for (final Long outputChannelId : outputChannelIds) {
			addLinkedChannel(outputChannelIdsByInputChannelId, inputChannelId, outputChannelId);
			addLinkedChannel(inputChannelIdsByOutputChannelId, outputChannelId, inputChannelId);
		}
	}

	private static void addLinkedChannel(final Map<Long, Set<Long>> links, final Long channelId, final Long linkedChannelId) {
		Set<Long> linkedChannelIds = links.get(channelId);
		// The set is created on the first link of a channel. Being a LinkedHashSet, it ignores a
		// repeated id and keeps the order of first addition.
		if (linkedChannelIds == null) {
			linkedChannelIds = new LinkedHashSet<Long>();
			links.put(channelId, linkedChannelIds);
		}
		linkedChannelIds.add(linkedChannelId);
	}

	@Override
	public List<Long> getOutputChannelsIdByInputChannelId(final Long inputChannelId) {
		return getLinkedChannels(outputChannelIdsByInputChannelId, inputChannelId);
	}

	@Override
	public List<Long> getInputChannelsIdByOutputChannelId(final Long outputChannelId) {
		return getLinkedChannels(inputChannelIdsByOutputChannelId, outputChannelId);
	}

	private static List<Long> getLinkedChannels(final Map<Long, Set<Long>> links, final Long channelId) {
		final Set<Long> linkedChannelIds = links.get(channelId);
		// A fresh list is returned, so callers cannot change the stored links. An unlinked or
		// unknown id gives an empty list rather than null.
		return linkedChannelIds == null ? new ArrayList<Long>() : new ArrayList<Long>(linkedChannelIds);
	}

	// coupler

	@Override
	public void setTranslations(final Map<ExtendedGroupAddress, GroupAddress> translations) {
		// Null becomes an empty map, so the lookup below always has a map to search. A non-null
		// map is kept as given, not copied.
		this.translations = translations == null ? new HashMap<ExtendedGroupAddress, GroupAddress>() : translations;
	}

	/**
	 * The extended addresses translated to a KNX address, and the KNX address an extended address
	 * is translated to.
	 */
	@Override
	public Collection<GroupAddress> getAllTranslatedGroupAddresses(final GroupAddress groupAddress) {
		return CollectionUtils.getMappings(translations, groupAddress);
	}

	@Override
	public void setCouplerConfiguration(final CouplerConfiguration couplerConfiguration) {
		this.couplerConfiguration = couplerConfiguration;
	}

	// installation, installer, software

	@Override
	public void setInstallationReportDO(final InstallationReportDO installationReportDO) {
		this.installationReportDO = installationReportDO;
	}

	@Override
	public InstallationReportDO getInstallationReportDO() {
		return installationReportDO;
	}

	@Override
	public void setInstaller(final Installer installer) {
		this.installer = installer;
	}

	@Override
	public String getInstallerCompany() {
		// Each installer getter returns null while no installer is set.
		return installer == null ? null : installer.getCompany();
	}

	@Override
	public String getInstallerName() {
		return installer == null ? null : installer.getName();
	}

	@Override
	public String getInstallerMobilePhoneNumber() {
		return installer == null ? null : installer.getMobilePhoneNumber();
	}

	@Override
	public String getInstallerPhoneNumber() {
		return installer == null ? null : installer.getPhoneNumber();
	}

	@Override
	public String getInstallerEmail() {
		return installer == null ? null : installer.getEmail();
	}

	@Override
	public String getInstallerAddress1() {
		// Null when either the installer or its address is missing. getInstallerAddress reads the
		// installer again on each call.
		return getInstallerAddress() == null ? null : getInstallerAddress().getFirst();
	}

	@Override
	public String getInstallerAddress2() {
		return getInstallerAddress() == null ? null : getInstallerAddress().getSecond();
	}

	@Override
	public String getInstallerZipCode() {
		return getInstallerAddress() == null ? null : getInstallerAddress().getPostalCode();
	}

	@Override
	public String getInstallerCity() {
		return getInstallerAddress() == null ? null : getInstallerAddress().getCity();
	}

	private Address getInstallerAddress() {
		return installer == null ? null : installer.getAddress();
	}

	@Override
	public void setSoftwareVersion(final SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	@Override
	public SoftwareVersion getSoftwareVersion() {
		return softwareVersion;
	}
}
