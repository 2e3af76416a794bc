package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.ConnectionCodesLists;
import com.welvera.easy.channel.FunctionalBlock;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.factory.FunctionalBlockFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;

import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template for building a channel. Subclasses create the concrete instance and supply the function
 * and connection-code details, while the shared steps fill in product and catalog data. The
 * instance being built lives in the channel field, so each call to createChannel replaces it.
 */
@Component
public abstract class AbstractChannelFactory {
	protected static Logger logger = LoggerFactory.getLogger(AbstractChannelFactory.class);

	@Reference
	protected CatalogService catalogService;

	@Reference
	protected FunctionalBlockFactory functionalBlockFactory;

	protected Channel channel;

	/**
	 * Creates a new instance of Channel depending on the Product Profile
	 * @param channelId id of the channel to be created
	 */
	public abstract void createNewChannel(Long channelId);

	/**
	 * Completes the channel with function infos depending on the Product Profile
	 * @param channelCatalog the channel description from xml catalog (not modelized)
	 * @param channelOfProduct the channel description from product catalog (not modelized)
	 * @param objectIndex index of the conditioned object for 'Blind' Channels
	 * @param propertyId Id of the Object property controlled by the channel
	 * @param userFunctionId the user function id
	 */
	protected abstract void completeChannelWithFunctionInfos(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
			int objectIndex, int propertyId, Integer userFunctionId);

	/**
	 * Completes the channel with connection codes lists depending on the product profile
	 * @param channelCatalog the channel description from xml catalog (not modelized)
	 * @param channelOfProduct the channel description from product catalog (not modelized)
	 */
	protected abstract void completeChannelWithConnectionCodesInfo(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct);

	/**
	 * Create a abstract channel based on Product profile
	 *
	 * @param channelCatalog the catalog channel description
	 * @param channelOfProduct the channel of product description
	 * @param context the channel context
	 * @return the channel
	 */
	public Channel createChannel(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Map<String, Object> context,
                                 int baseOffset, Integer userFunctionId, Long channelId) {
		// Must run first, because every later step writes to the channel field. Product infos
		// precede catalog infos so that a product-level picture or ASCII code takes precedence
		// over the catalog one.
		createNewChannel(channelId);
		completeChannelWithProductInfos(channelOfProduct, context, baseOffset);
		completeChannelWithCatalogInfos(channelCatalog);
		// Read from the channel after product and catalog infos are applied, then passed to the
		// function infos step.
		int propertyId = channel.getPropertyId();
		int objectIndex = getObjectIndex(context, channelOfProduct);
		completeChannelWithFunctionInfos(channelCatalog, channelOfProduct, objectIndex, propertyId, userFunctionId );
		completeChannelWithConnectionCodesInfo(channelCatalog, channelOfProduct);
		return channel;
	}

	/**
	 * Complete the channel with channel of product datas
	 *
	 * @param channelOfProduct the channel of product description
	 * @param context the channel context
	 * @param baseOffset the base offset of the channel
	 */
	private void completeChannelWithProductInfos(ChannelOfProduct channelOfProduct, Map<String, Object> context, int baseOffset) {
		channel.setContext(context);
		channel.setIndex(channelOfProduct.getIndex());
		// When the product gives no localization index, it defaults to the channel index.
		if (channelOfProduct.getLocalizationIndex() != null) {
			channel.setLocalizationIndex((channelOfProduct.getLocalizationIndex()));
		} else {
			channel.setLocalizationIndex(channelOfProduct.getIndex());
		}
		channel.setDisplayIndex(channelOfProduct.getDisplayIndex());
		channel.setBaseOffset(baseOffset);
		completeWithOptionalProperties(channelOfProduct);

		// parse object from profile
		if (ProductProfile.FEC.equals(channel.getProductProfile())) {
			// FEC channels take the first byte of the object index, so the array must be
			// non-empty. The byte is sign-extended, so 0x80 becomes -128.
			channel.setObjectIndex((int) channelOfProduct.getObjectIndex()[0]);
		} else {
			channel.setObjectIndex(0);
		}
		if (channelOfProduct.getInitParameterFrames() != null) {
			channel.setInitParameterFrames(channelOfProduct.getInitParameterFrames().getInitParameterFrame());
		}
		// An empty picture or ASCII code counts as absent, leaving completeChannelWithCatalogInfos
		// to fill it from the catalog.
		if (channelOfProduct.getPicture() != null && channelOfProduct.getPicture().length() > 0) {
			channel.setPicture(channelOfProduct.getPicture());
		}
		if (channelOfProduct.getAsciiCode() != null && channelOfProduct.getAsciiCode().length > 0) {
			channel.setAsciiCode(channelOfProduct.getAsciiCode());
		}
	}

	/**
	 * Complete the channel with optional properties (isFpl, isSensor,..)
	 *
	 * @param channelOfProduct channel of product definition
	 */
	private void completeWithOptionalProperties(ChannelOfProduct channelOfProduct) {
		// Each flag is copied only when present; an absent flag keeps the channel's own default.
		if (channelOfProduct.isIsFpl() != null) {
			channel.setFpl(channelOfProduct.isIsFpl().booleanValue());
		}
		if (channelOfProduct.isIsSensor() != null) {
			channel.setSensor(channelOfProduct.isIsSensor().booleanValue());
		}
		if (channelOfProduct.isBattery() != null) {
			channel.setBattery(channelOfProduct.isBattery().booleanValue());
		}
		if (channelOfProduct.isLogical() != null) {
			channel.setLogical(channelOfProduct.isLogical().booleanValue());
		}
		if (channelOfProduct.isLedcontrol() != null) {
			channel.setLedcontrol(channelOfProduct.isLedcontrol().booleanValue());
		}
		if (channelOfProduct.isMasterslave() != null) {
			channel.setMasterslave(channelOfProduct.isMasterslave().booleanValue());
		}
		if (channelOfProduct.isInfrared() != null) {
			channel.setInfrared(channelOfProduct.isInfrared().booleanValue());
		}
		if (channelOfProduct.isIsNoRocker() != null) {
			channel.setNoRocker(channelOfProduct.isIsNoRocker().booleanValue());
		}
	}

	/**
	 * Complete the channel with channel catalog datas
	 *
	 * @param channelCatalog the channel catalog
	 */
	private void completeChannelWithCatalogInfos(ChannelCatalog channelCatalog) {
		channel.setChannelCatalogReference(new ChannelCatalogReference(channelCatalog.getChannelType()));
		channel.setContainerSize(channelCatalog.getContainerSize());
		// These input and output flags are what PersistenceChannelConsumer uses to count new
		// inputs and outputs.
		channel.setInput(channelCatalog.isIsInput());
		channel.setOutput(channelCatalog.isIsOutput());
		channel.setSupervisable(channelCatalog.isIsDomovea());
		channel.setExportable(channelCatalog.isIsExportableDefaultValue());
		// optional properties at ChannelCatalog level
		if (channel.getPicture() == null || channel.getPicture().length() == 0) {
			channel.setPicture(channelCatalog.getPicture());
		}
		if (channel.getAsciiCode() == null || channel.getAsciiCode().length == 0) {
			channel.setAsciiCode(channelCatalog.getAsciiCode());
		}
	}

	/**
	 * gets the object index for fec channels
	 *
	 * @param context the product context
	 * @param channelOfProduct the channelOfProduct
	 * @return the object index
	 */
	private int getObjectIndex(Map<String, Object> context, ChannelOfProduct channelOfProduct) {
		int objectIndex = 0;
		// The context must hold "product.profile" as an Integer. A missing entry fails on unboxing
		// with a NullPointerException. The byte is sign-extended as in
		// completeChannelWithProductInfos.
		if (ProductProfile.FEC.getIntValue() == ((Integer) context.get("product.profile")).intValue()) {
			byte[] byteObjectIndex = channelOfProduct.getObjectIndex();
			objectIndex = (int) byteObjectIndex[0];
		} else {
			objectIndex = 0;
		}
		return objectIndex;
	}

	protected void completeChannelWithFunctionalBlocks(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
                                                       Integer userFunctionId, int objectIndex, int propertyId) {
        Collection<FunctionalBlock> functionalBlocks = functionalBlockFactory.create(channelCatalog, channelOfProduct, userFunctionId, objectIndex, propertyId, channel);
        // The created blocks are appended to the channel's existing list rather than replacing it.
        channel.getFunctionalBlocks().addAll(functionalBlocks);
	}

	protected void completeChannelWithConnectionCodesLists(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct,
			boolean isGeneric) {

		// isGeneric is passed through unchanged, and the resulting map replaces any
		// connection-code lists already on the channel.
		Map<Integer, ConnectionCodesLists> connectionCodesLists = ConnectionCodesListsFactory.createConnectionCodesLists(channelCatalog,
				channelOfProduct, isGeneric);
		channel.setConnectionCodesLists(connectionCodesLists);
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService catalogService) {
		if (this.catalogService == catalogService) {
			this.catalogService = null;
		}
	}

	protected void bindFunctionalBlockFactory(FunctionalBlockFactory functionalBlockFactory) {
		this.functionalBlockFactory = functionalBlockFactory;
	}

	protected void unbindFunctionalBlockFactory(FunctionalBlockFactory functionalBlockFactory) {
		if (this.functionalBlockFactory == functionalBlockFactory) {
			this.functionalBlockFactory = null;
		}
	}
}
