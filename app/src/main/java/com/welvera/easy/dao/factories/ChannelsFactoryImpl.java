/*
 * Builds the Channel objects of one product, either fresh from a product context map or restored
 * from a map of persisted properties. A valid context is used to fetch the product from the
 * catalog service, then catalog channels, device channels or both are created, with each catalog
 * channel handed to one of four injected factories chosen from its catalog flags and type.
 * Restoring reads a persisted index, function id, channel id, device flag and catalog reference to
 * narrow the catalog down, then lets each channel read the properties and merge the persisted
 * functional blocks and subunit. The injected services are set and cleared by the bind and unbind
 * methods.
 */
package com.welvera.easy.dao.factories;

import com.welvera.easy.channel.Channel;
import com.welvera.easy.channel.LocalizationChannelImpl;
import com.welvera.easy.common.ChannelCatalogReference;
import com.welvera.easy.factory.ChannelsFactory;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.DeviceChannelOfProduct;
import com.welvera.easy.services.catalog.MAMCCatalog;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.easy.common.ProductProfile;
import com.welvera.easy.services.localization.LocalizationChannelType;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ChannelsFactory.class)
public class ChannelsFactoryImpl implements ChannelsFactory {

	private static Logger logger = LoggerFactory.getLogger(ChannelsFactoryImpl.class);

	/**
	 * The injected references are used without null checks, so a call made while one is unbound
	 * fails with a NullPointerException.
	 */
	@Reference private CatalogService catalogService;

	@Reference private DeviceChannelFactoryImpl deviceChannelFactory;

	@Reference private GenericChannelFactoryImpl genericChannelFactory;

	@Reference private LocalizationChannelFactory localizationChannelFactory;

	@Reference private BasicChannelFactory basicChannelFactory;

	@Override
	public List<Channel> createChannelsFromPersistence(Map<String, Object> persistenceProperties) {
		// These casts expect Integer, Map, Boolean and Long values under these keys; a value of
		// another type throws ClassCastException here.
		Integer index = (Integer) persistenceProperties.get("Index");
		Integer userFunctionId = (Integer) persistenceProperties.get("SelectedFunction");
		@SuppressWarnings("unchecked")
		Map<String, Object> context = (Map<String, Object>) persistenceProperties.get("Context");
		Boolean isDevice = (Boolean) persistenceProperties.get("isDevice");
		Long channelId = (Long) persistenceProperties.get("channel.id");
		ChannelCatalogReference reference = null;
		// With no "channeltype" the reference stays null, which turns off the reference check in
		// isLoadChannel and, with isDevice true, selects device channels instead of catalog
		// channels.
		if (persistenceProperties.get("channeltype") != null) {
			reference = new ChannelCatalogReference((String) persistenceProperties.get("channeltype"));
		}
		List<Channel> catalogChannels = createChannelsFromContext(context, index, userFunctionId, channelId, isDevice, reference);
		return completeChannelsWithPersistenceInfos(persistenceProperties, catalogChannels);
	}

	@Override
	public List<Channel> createChannelsFromContext(Map<String, Object> context) {
		// With every filter null, both catalog and device channels load, and catalog channels are
		// kept only when they have no MAMC parameter or a default one.
		return createChannelsFromContext(context, null, null, null, null, null);
	}

	@SuppressWarnings("unchecked")
	private List<Channel> completeChannelsWithPersistenceInfos(Map<String, Object> persistenceProperties, List<Channel> catalogChannels) {
		List<Channel> result = new ArrayList<Channel>();
		for (Channel catalogChannel : catalogChannels) {
			try {
				catalogChannel.fromMap(persistenceProperties);
				catalogChannel.mergePersistenceToCatalog(((Map<String, Object>) persistenceProperties
						.get("FunctionalBlocks")), ((Integer) persistenceProperties
						.get("SubUnit")));
				result.add(catalogChannel);
			} catch (PersistenceException e) {
				logger.error("Could not update the channel with the information of the map {}", persistenceProperties, e);
			}
		}
		return result;
	}

	private List<Channel> createChannelsFromContext(Map<String, Object> context, Integer filteredIndex, Integer userFunctionId, Long channelId,
			Boolean isDevice, ChannelCatalogReference reference) {
		List<Channel> channelList = new ArrayList<Channel>();
		// An invalid context or an unknown product gives an empty list, never null.
		if (!isValidContext(context)) {
			logger.error("Channel Context is not valid when creating a channel from the context {}", context);
			return channelList;
		}

		ProductCatalog product = getProductFromCatalog(context);
		if (product == null) {
			logger.error("No product found in the catalog from the context {} when creating its channels.", context);
			return channelList;
		}

		if (isLoadChannels(isDevice, reference)) {
			loadChannelsFromCatalog(context, filteredIndex, userFunctionId, channelId, channelList, product, reference);
		}
		if (isLoadDeviceChannels(isDevice, reference)) {
			loadChannelDevicesFromCatalog(context, channelList, product, filteredIndex, channelId);
		}
		return channelList;
	}

	/**
	 * Together with isLoadChannels: a null isDevice loads both kinds; true with no reference loads
	 * only device channels; true with a reference or false loads only catalog channels.
	 */
	private boolean isLoadDeviceChannels(Boolean isDevice, ChannelCatalogReference reference) {
		return isDevice == null || (isDevice && reference == null);
	}

	private boolean isLoadChannels(Boolean isDevice, ChannelCatalogReference reference) {
		return isDevice == null || (!isDevice || reference != null);
	}

	private void loadChannelsFromCatalog(Map<String, Object> context, Integer filteredIndex, Integer userFunctionId, Long channelId,
			List<Channel> channelList, ProductCatalog product, ChannelCatalogReference reference) {
		// The catalog's channel list is copied into a new list before iterating.
		List<ChannelOfProduct> channels = new ArrayList<ChannelOfProduct>(product.getChannels().getChannel());
		int nbChannel = 0;
		// baseOffset is the running sum of datapoint counts of the channels created so far;
		// skipped channels do not advance it, e.g. kept channels with 5 and 3 datapoints get
		// offsets 0 and 5, and a third gets 8.
		int baseOffset = 0;
		for (ChannelOfProduct channelOfProduct : channels) {
			int index = channelOfProduct.getIndex();
			if (!isLoadChannel(filteredIndex, index, channelOfProduct.getMAMCParameterRef(), reference, channelOfProduct.getChannelref())) {
				continue;
			}

			ChannelCatalog channelCatalog = catalogService.getChannelCatalog(channelOfProduct.getChannelref());

			Channel channel = createChannel(channelCatalog, channelOfProduct, context, filteredIndex, userFunctionId, channelId, baseOffset);
			// For SEC products, non-localization channels are counted in catalog order, and one
			// whose index is above 32 takes its 1-based position in that count as localization
			// index, e.g. the third such channel with index 40 gets 3.
			if (product.getProfile() == ProductProfile.SEC && channel.getClass() != LocalizationChannelImpl.class) {
				nbChannel++;
				if (channel.getIndex() > 32) {
					channel.setLocalizationIndex(nbChannel);
				}
			}
			channel.setProductCommercialReference(product.getCommercialReference());
			channelList.add(channel);
			baseOffset += channelCatalog.getNbDatapoint();
		}

	}

	@Override
	public Channel createChannel(ChannelCatalog channelCatalog, ChannelOfProduct channelOfProduct, Map<String, Object> context, Integer filteredIndex,
			Integer userFunctionId, Long channelId, int baseOffset) {
		AbstractChannelFactory channelFactory = getChannelFactory(channelCatalog);
		return channelFactory.createChannel(channelCatalog, channelOfProduct, context, baseOffset, userFunctionId, channelId);
	}

	private void loadChannelDevicesFromCatalog(Map<String, Object> ctxt, List<Channel> channelList, ProductCatalog product, Integer filteredIndex,
			Long channelId) {
		// Device channels are optional in the product; only the index filter applies to them, so
		// with no filtered index every one is loaded.
		if (product.getDeviceChannels() != null) {
			List<DeviceChannelOfProduct> deviceChannels = product.getDeviceChannels().getDeviceChannel();
			for (DeviceChannelOfProduct deviceChannelOfProduct : deviceChannels) {
				int index = deviceChannelOfProduct.getIndex();
				if (!isLoadChannel(filteredIndex, index, null, null, null)) {
					continue;
				}
				Channel channel = deviceChannelFactory.createChannel(deviceChannelOfProduct, ctxt, channelId);
				channelList.add(channel);
			}
		}
	}

	/**
	 * Without a persisted index, a channel is kept if it has no MAMC parameter or that parameter
	 * is the default. With one, MAMC is ignored and the catalog index must match, plus the catalog
	 * reference must equal the persisted one ignoring version when a persisted one is given.
	 */
	private boolean isLoadChannel(Integer persistenceIndex, int catalogIndex, MAMCCatalog mamcCatalog,
			ChannelCatalogReference persitenceReference, byte[] catalogReference) {
		if (persistenceIndex == null) {
			return (mamcCatalog == null || mamcCatalog.isDefault());
		} else {
			return (persitenceReference == null || persitenceReference.isEqualWithoutVersion(new ChannelCatalogReference(catalogReference)))
					&& (catalogIndex == persistenceIndex);
		}
	}

	/**
	 * The checks run in priority order: the generic flag wins over a localization type, which wins
	 * over the device flag, and the basic factory takes everything else, e.g. a channel flagged
	 * both generic and device goes to the generic factory.
	 */
	private AbstractChannelFactory getChannelFactory(ChannelCatalog channelCatalog) {
		byte[] channelType = channelCatalog.getChannelType();
		String channelRef = new ChannelCatalogReference(channelType).toString();
		if (channelCatalog.isIsGenericChannel()) {
			return genericChannelFactory;
		} else if (LocalizationChannelType.getTypes().contains(channelRef)) {
			return localizationChannelFactory;
		} else if (channelCatalog.isIsDeviceChannel()) {
			return deviceChannelFactory;
		} else {
			return basicChannelFactory;
		}
	}

	/**
	 * All eight keys must hold non-null values; any missing one makes the context invalid.
	 */
	private boolean isValidContext(Map<String, Object> context) {
		if (context == null) {
			return false;
		}
		boolean valid = context.get("product.id") != null;
		valid &= context.get("product.media") != null;
		valid &= context.get("product.profile") != null;
		valid &= context.get("product.serialNumber") != null;
		valid &= context.get("product.address") != null;
		valid &= context.get("product.catalogRef") != null;
		valid &= context.get("product.channelInfo") != null;
		valid &= context.get("configurationObjectIndex") != null;
		return valid;
	}

	/**
	 * The product is looked up by catalog reference and the channel-info bytes; a null result is
	 * handled by the caller.
	 */
	private ProductCatalog getProductFromCatalog(Map<String, Object> context) {
		return catalogService.getProduct((String) context.get("product.catalogRef"),
				(byte[]) context.get(("product.channelInfo")));
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	/**
	 * The field is cleared only if it still holds the service being unbound, so a late unbind of a
	 * replaced instance leaves the newer binding in place.
	 */
	protected void unbindCatalogService(CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}

	protected void bindDeviceChannelFactory(DeviceChannelFactoryImpl deviceChannelFactory) {
		this.deviceChannelFactory = deviceChannelFactory;
	}

	protected void unbindDeviceChannelFactory(DeviceChannelFactoryImpl impl) {
		if (deviceChannelFactory == impl) {
			deviceChannelFactory = null;
		}
	}

	protected void bindGenericChannelFactory(GenericChannelFactoryImpl genericChannelFactory) {
		this.genericChannelFactory = genericChannelFactory;
	}

	protected void unbindGenericChannelFactory(GenericChannelFactoryImpl impl) {
		if (genericChannelFactory == impl) {
			genericChannelFactory = null;
		}
	}

	protected void bindLocalizationChannelFactory(LocalizationChannelFactory localizationChannelFactory) {
		this.localizationChannelFactory = localizationChannelFactory;
	}

	protected void unbindLocalizationChannelFactory(LocalizationChannelFactory factory) {
		if (localizationChannelFactory == factory) {
			localizationChannelFactory = null;
		}
	}

	protected void bindBasicChannelFactory(BasicChannelFactory basicChannelFactory) {
		this.basicChannelFactory = basicChannelFactory;
	}

	/**
	 * Same identity check as the other unbind methods.
	 */
	protected void unbindBasicChannelFactory(BasicChannelFactory factory) {
		if (basicChannelFactory == factory) {
			basicChannelFactory = null;
		}
	}
}
