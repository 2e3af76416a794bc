package com.welvera.easy.services.reportgenerator.data;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.knxng.services.installation.entity.Installer;
import com.welvera.osgi.fw.services.platform.SoftwareVersion;
import com.welvera.osgi.fw.services.reportgenerator.ReportData;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The data of the installation report: its products, input and output channels with their links,
 * the installation, the installer, the software version and the coupler translations, with the
 * description the report was asked with (language, pages, layout strategies).
 * <p>
 * The description is a map of string keys to string values:
 * <ul>
 * <li>{@link #LANGUAGE}: the language of the report;</li>
 * <li>{@link #PRODUCT_ORDER}, {@link #INPUT_CHANNEL_ORDER}, {@link #OUTPUT_CHANNEL_ORDER}: the
 * layout strategies (a {@link ReportLayoutStrategy} name, any case) of the product view and of the
 * input and output channel views;</li>
 * <li>{@link #PRODUCTS_PAGE}, {@link #INPUT_CHANNELS_PAGE}, {@link #INPUT_CHANNELS_DETAILS_PAGE},
 * {@link #OUTPUT_CHANNELS_PAGE}, {@link #OUTPUT_CHANNELS_DETAILS_PAGE}: "false" leaves that page
 * out; a page is written when its key is missing.</li>
 * </ul>
 */
public interface TXA100ReportData extends ReportData {

	String LANGUAGE = "language";

	String PRODUCT_ORDER = "productorder";

	String INPUT_CHANNEL_ORDER = "inputchannelorder";

	String OUTPUT_CHANNEL_ORDER = "outputchannelorder";

	String PRODUCTS_PAGE = "products";

	String INPUT_CHANNELS_PAGE = "inputchannels";

	String INPUT_CHANNELS_DETAILS_PAGE = "inputchannelsdetails";

	String OUTPUT_CHANNELS_PAGE = "outputchannels";

	String OUTPUT_CHANNELS_DETAILS_PAGE = "outputchannelsdetails";

	/**
	 * @return the description the report was asked with
	 */
	Map<String, String> getReportDescription();

	String getLanguage();

	/**
	 * @return the keys of the layout strategies of this report (product, input channel and output
	 *         channel order)
	 */
	Collection<String> getAvailableLayoutStrategiesKeys();

	ReportLayoutStrategy getProductLayoutStrategy();

	ReportLayoutStrategy getInputChannelLayoutStrategy();

	ReportLayoutStrategy getOutputChannelLayoutStrategy();

	boolean shouldAppendProductPage();

	boolean shouldAppendInputChannelsPage();

	boolean shouldAppendInputChannelsDetailsPage();

	boolean shouldAppendOutputChannelsPage();

	boolean shouldAppendOutputChannelsDetailsPage();

	// products

	void setProductReportDO(List<ProductReportDO> productReportDOs);

	List<ProductReportDO> getProductReportDO();

	/**
	 * @return the product of that id, or null when it is not in the report
	 */
	ProductReportDO getProductReportDOById(Long productId);

	int getProductsSize();

	boolean hasProducts();

	void sortProducts(Comparator<ProductReportDO> comparator);

	// channels

	void addInputChannelReportDO(ChannelReportDO channelReportDO);

	void addOutputChannelReportDO(ChannelReportDO channelReportDO);

	/**
	 * @return the input channels by channel id, in report order
	 */
	Map<Long, ChannelReportDO> getInputChannelsReportDO();

	/**
	 * @return the output channels by channel id, in report order
	 */
	Map<Long, ChannelReportDO> getOutputChannelsReportDO();

	/**
	 * @return a new list of the channels of those ids that are in the report, in the order of the
	 *         ids
	 */
	List<ChannelReportDO> getChannelReportDOById(List<Long> channelIds);

	void sortInputChannels(Comparator<ChannelReportDO> comparator);

	void sortOutputChannels(Comparator<ChannelReportDO> comparator);

	// links

	/**
	 * Links an input channel to output channels.
	 */
	void addLink(Long inputChannelId, Collection<Long> outputChannelIds);

	/**
	 * @return the ids of the output channels linked to that input channel, empty when none
	 */
	List<Long> getOutputChannelsIdByInputChannelId(Long inputChannelId);

	/**
	 * @return the ids of the input channels linked to that output channel, empty when none
	 */
	List<Long> getInputChannelsIdByOutputChannelId(Long outputChannelId);

	// coupler

	/**
	 * @param translations
	 *            the translation table of the coupler, extended (RF) address to KNX address
	 */
	void setTranslations(Map<ExtendedGroupAddress, GroupAddress> translations);

	/**
	 * @return the addresses that the coupler translates to or from that address, empty when none
	 */
	Collection<GroupAddress> getAllTranslatedGroupAddresses(GroupAddress groupAddress);

	/**
	 * @param couplerConfiguration
	 *            the configuration of the coupler of the installation, null without coupler
	 */
	void setCouplerConfiguration(CouplerConfiguration couplerConfiguration);

	// installation, installer, software

	void setInstallationReportDO(InstallationReportDO installationReportDO);

	InstallationReportDO getInstallationReportDO();

	void setInstaller(Installer installer);

	String getInstallerCompany();

	String getInstallerName();

	String getInstallerMobilePhoneNumber();

	String getInstallerPhoneNumber();

	String getInstallerAddress1();

	String getInstallerAddress2();

	String getInstallerZipCode();

	String getInstallerCity();

	String getInstallerEmail();

	void setSoftwareVersion(SoftwareVersion softwareVersion);

	SoftwareVersion getSoftwareVersion();
}
