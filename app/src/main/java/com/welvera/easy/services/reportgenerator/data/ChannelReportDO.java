package com.welvera.easy.services.reportgenerator.data;

import com.google.common.base.Strings;
import com.welvera.easy.channel.Channel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A channel in the report: the channel itself, its product, its translated location, use or user
 * function, and its translated parameters.
 */
public class ChannelReportDO {

	private final Channel channel;

	private String productDefaultName;

	private String productName;

	private String productCommercialReference;

	private String translatedLocation;

	private String completeTranslatedLocationsPath;

	private UseReportDO translatedUse;

	/** Set for generic channels only, whose user function shows instead of the use. */
	private FunctionReportDO translatedFunction;

	/** Translated parameter name to translated value, in the order they are added. */
	private final Map<String, String> parametersTranslatedValues = new LinkedHashMap<String, String>();

	/**
	 * @param channel
	 *            the channel of the installation
	 */
	public ChannelReportDO(final Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * @return the name of the channel, or the name of its product when the channel has none
	 */
	public String getName() {
		return Strings.isNullOrEmpty(channel.getName()) ? productName : channel.getName();
	}

	/**
	 * @return the default name of the product of the channel ("REF - 2")
	 */
	public String getProductDefaultName() {
		return productDefaultName;
	}

	public void setProductDefaultName(final String productDefaultName) {
		this.productDefaultName = productDefaultName;
	}

	public void setProductName(final String productName) {
		this.productName = productName;
	}

	public String getProductCommercialReference() {
		return productCommercialReference;
	}

	public void setProductCommercialReference(final String productCommercialReference) {
		this.productCommercialReference = productCommercialReference;
	}

	public String getTranslatedLocation() {
		return translatedLocation;
	}

	public void setTranslatedLocation(final String translatedLocation) {
		this.translatedLocation = translatedLocation;
	}

	public String getCompleteTranslatedLocationsPath() {
		return completeTranslatedLocationsPath;
	}

	public void setCompleteTranslatedLocationsPath(final String completeTranslatedLocationsPath) {
		this.completeTranslatedLocationsPath = completeTranslatedLocationsPath;
	}

	public UseReportDO getTranslatedUse() {
		return translatedUse;
	}

	public void setTranslatedUse(final UseReportDO translatedUse) {
		this.translatedUse = translatedUse;
	}

	public void setTranslatedFunction(final FunctionReportDO translatedFunction) {
		this.translatedFunction = translatedFunction;
	}

	/**
	 * @return the translated name of the user function when the channel has one, else the
	 *         translated use, empty when the report does not show that use
	 */
	public String getDisplayUseOrFunction() {
		if (translatedFunction != null) {
			return translatedFunction.getTranslatedName();
		}
		return translatedUse == null ? null : translatedUse.isDiplayableUse() ? translatedUse.getTranslatedUse() : "";
	}

	/**
	 * @return the icon of the user function when the channel has one, else the icon of its use
	 */
	public String getDisplayIcon() {
		if (translatedFunction != null) {
			return translatedFunction.getIcon();
		}
		return translatedUse == null ? null : translatedUse.getIcon();
	}

	public Map<String, String> getParametersTranslatedValues() {
		return parametersTranslatedValues;
	}

	/**
	 * A parameter added twice keeps its first position and takes the last value.
	 */
	public void addParameter(final String translatedName, final String translatedValue) {
		parametersTranslatedValues.put(translatedName, translatedValue);
	}
}
