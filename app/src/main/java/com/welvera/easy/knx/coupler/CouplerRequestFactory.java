/*
 * Static factory for request-response Request objects. It builds three coupler requests (discover,
 * relearn configuration, write) with near-identical transient settings in the fixed "media/TP"
 * group, and one persisted, retried translation request whose group comes from a product id. Each
 * method fills a fresh RequestBuilder and returns the result of build().
 */
package com.welvera.easy.knx.coupler;

import com.welvera.easy.address.ExtendedGroupAddress;
import com.welvera.easy.address.GroupAddress;
import com.welvera.easy.address.IndividualAddress;
import com.welvera.easy.common.MediaType;
import com.welvera.easy.common.SerialNumber;
import com.welvera.knxng.services.requestresponse.constants.ErrorMode;
import com.welvera.knxng.services.requestresponse.constants.MessageState;
import com.welvera.knxng.services.requestresponse.constants.OverrideMode;
import com.welvera.knxng.services.requestresponse.entity.Request;
import com.welvera.knxng.services.requestresponse.entity.RequestBuilder;
import com.welvera.knxng.services.requestresponse.utils.EasyGroupFormatter;

public class CouplerRequestFactory {

	private CouplerRequestFactory() {
	}

	public static Request createDiscoverCouplerRequest() {
		RequestBuilder builder = new RequestBuilder();
		builder.withPersist(false);
		builder.withState(MessageState.IDLE);
		builder.withOverrideMode(OverrideMode.DIRECT);
		// This literal equals KnxCouplerConstants.DISCOVER_COUPLER_REQUEST, but the two are
		// separate strings, so renaming one without the other makes them differ.
		builder.withType("discoverCoupler");
		builder.withGroup(GROUP_MEDIA);
		builder.withErrorMode(ErrorMode.IGNORE);
		builder.withPriority(-1);
		builder.withSkipDownloadableItem(true);
		builder.withIsMonitored(false);
		return builder.build();
	}

	public static Request createRelearnConfigurationCouplerRequest(IndividualAddress couplerAddress
			, SerialNumber couplerSerialNumber) { 
		RequestBuilder builder = new RequestBuilder();
		builder.withPersist(false);
		builder.withState(MessageState.IDLE);
		builder.withOverrideMode(OverrideMode.DIRECT);
		builder.withType("relearnConfigurationCoupler");
		// The keys come from KnxCouplerConstants, so whatever reads this request must look up the
		// address and serial number with the same constants.
		builder.withProperty(KnxCouplerConstants.COUPLER_ADRESS, couplerAddress);
		builder.withProperty(KnxCouplerConstants.COUPLER_SERIAL_NUMBER, couplerSerialNumber);
		builder.withGroup(GROUP_MEDIA);
		builder.withErrorMode(ErrorMode.IGNORE);
		builder.withPriority(-1);
		builder.withSkipDownloadableItem(true);
		builder.withIsMonitored(false);
		return builder.build();
	}

	/**
	 * Unlike the other two coupler requests, this one never calls withIsMonitored, so the flag
	 * keeps whatever default RequestBuilder gives it.
	 */
	public static Request createWriteCouplerRequest() {
		RequestBuilder builder = new RequestBuilder();
		builder.withPersist(false);
		builder.withState(MessageState.IDLE);
		builder.withOverrideMode(OverrideMode.DIRECT);
		builder.withType("writeCoupler");
		builder.withGroup(GROUP_MEDIA);
		builder.withPriority(-1);
		builder.withErrorMode(ErrorMode.IGNORE);
		builder.withSkipDownloadableItem(true);
		return builder.build();
	}

	private static final String GROUP_MEDIA = "media/TP";

	public static Request createTranslationRequest(ExtendedGroupAddress rfGroupAddress,
			GroupAddress tpGroupAddress, String type,
			Long productId) {
		RequestBuilder builder = new RequestBuilder();
		builder.withState(MessageState.IDLE);
		builder.withType(type);
		builder.withGroup(getGroup(productId));
		// Failures use ErrorMode.RETRY with a retry count of 3, and the request is persisted and
		// batched, unlike the transient DIRECT coupler requests that ignore errors.
		builder.withErrorMode(ErrorMode.RETRY);
		builder.withRetry(3);
		builder.withOverrideMode(OverrideMode.BATCH);
		builder.withPersist(true);
		builder.withSkipDownloadableItem(false);
		// Both addresses are stored as their toString() text, so a null address throws
		// NullPointerException here.
		builder.withProperty("rfGroupAddress", rfGroupAddress.toString());
		builder.withProperty("tpGroupAddress", tpGroupAddress.toString());
		return builder.build();
	}

	/**
	 * Passes the RF media type name and the product id, both as strings, to EasyGroupFormatter; a
	 * null productId becomes the text "null" through String.valueOf.
	 */
	private static String getGroup(Long productId) {
		String[] ids = new String[] { MediaType.RF.toString(),
				String.valueOf(productId) };
		return EasyGroupFormatter.getGroupNameFromIdsString(ids);
	}
}
