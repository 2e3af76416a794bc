/*
 * Turns a parsed installation into a MappableInstallation. mapTxhInputModel first has readParts
 * write each part of the root element back to XML, import it into one shared temporary
 * configurable through ConfigTreeAdmin, read every entity back through PersistenceService and
 * delete the configurable. The entity maps are then handed to the product, channel and group link
 * factories, and the coupler node becomes a CouplerConfiguration. Because every call uses the same
 * configurable name, the synchronized method keeps two mappings from importing into, or deleting,
 * each other's parts.
 */
package com.welvera.knxng.mapping.services.impl;

import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.factory.ChannelsFactory;
import com.welvera.easy.factory.GroupLinkFactory;
import com.welvera.easy.factory.ProductFactory;
import com.welvera.easy.knx.communication.KnxCommunicationConstants;
import com.welvera.easy.knx.communication.entity.CouplerConfiguration;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.product.MappableProduct;
import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.services.TxhMappingService;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Maps a parsed .txh installation into the entities of the program. The root element of a .txh
 * file holds the parts of the installation in the form of the installation archive's configuration
 * files: one element {@code <node name="...">} per part (Products, Channels, GroupLinks, RfCoupler),
 * holding one node per entity. The parts are read through the configuration tree, in a
 * configurable of their own that is removed once read, and each entity is built by the reader of
 * its own configuration. A file with any other part is refused.
 */
@Component
@Service(TxhMappingService.class)
public class TxhMappingServiceImpl implements TxhMappingService {

	/** The configurable the parts are read in. */
	private static final String TXH_CONFIGURABLE = "TxhMapping";

	/**
	 * The only part names readParts accepts; their order here does not matter, since
	 * mapTxhInputModel reads the parts in its own fixed order.
	 */
	private static final List<String> PARTS = Arrays.asList("Products", "Channels", "GroupLinks",
			KnxCommunicationConstants.KNX_COUPLER_CONFIGURABLE_NAME);

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ConfigTreeAdmin configTreeAdmin;

	@Reference
	private PersistenceService persistenceService;

	@Reference
	private ProductFactory productFactory;

	@Reference
	private ChannelsFactory channelsFactory;

	@Reference
	private GroupLinkFactory groupLinkFactory;

	/**
	 * Null input, or input without a root element or installation info, fails before the
	 * configuration tree is touched.
	 */
	@Override
	public synchronized MappableInstallation mapTxhInputModel(final TxhInstallation projet) throws MappingException {
		if (projet == null) {
			throw new MappingException("no parsed installation to map");
		}
		if (projet.getRootElement() == null || projet.getInstallationInfo() == null) {
			throw new MappingException("the parsed installation has no content");
		}
		logger.debug("mapping the installation of root element {} created {} modified {}", projet.getRootElement()
				.getNodeName(), projet.getInstallationInfo().getCreatDate(), projet.getInstallationInfo().getModifDate());

		// Must run before the loops: it yields the entity maps, keyed by part name and then by
		// node name, that every loop below reads.
		final Map<String, Map<String, Object>> parts = readParts(projet.getRootElement());
		final List<MappableProduct> products = new ArrayList<MappableProduct>();
		final List<MappableChannel> channels = new ArrayList<MappableChannel>();
		final List<GroupLink> groupLinks = new ArrayList<GroupLink>();
		final MappableInstallation installation = new MappableInstallation();
		try {
			for (Map.Entry<String, Map<String, Object>> entity : entities(parts, "Products")) {
				// The node name is the product id; a key that is not a number throws
				// NumberFormatException, which the catch below turns into a MappingException.
				products.add(productFactory.create(Long.parseLong(entity.getKey()), entity.getValue()));
			}
			for (Map.Entry<String, Map<String, Object>> entity : entities(parts, "Channels")) {
				// The id is put into the entity's own map under "channel.id" before the factory
				// reads it, and one entity may yield several channels, hence addAll.
				entity.getValue().put("channel.id", Long.valueOf(entity.getKey()));
				channels.addAll(channelsFactory.createChannelsFromPersistence(entity.getValue()));
			}
			for (Map.Entry<String, Map<String, Object>> entity : entities(parts, "GroupLinks")) {
				groupLinks.add(groupLinkFactory.create(Long.valueOf(entity.getKey()), entity.getValue()));
			}
			for (Map.Entry<String, Map<String, Object>> entity : entities(parts, KnxCommunicationConstants.KNX_COUPLER_CONFIGURABLE_NAME)) {
				// Only the node named KNX_COUPLER_CONF_NODE is read and any other node of the
				// coupler part is skipped; without it the coupler is never set.
				if (KnxCommunicationConstants.KNX_COUPLER_CONF_NODE.equals(entity.getKey())) {
					final CouplerConfiguration coupler = new CouplerConfiguration();
					coupler.fromMap(entity.getValue());
					installation.setCoupler(coupler);
				}
			}
		} catch (RuntimeException e) {
			// Any runtime failure of a factory or of the coupler's fromMap aborts the whole
			// mapping, so no partly built installation is returned.
			throw new MappingException("an entity of the installation file can not be read", e);
		}
		installation.setProducts(products.toArray(new MappableProduct[0]));
		installation.setChannels(channels.toArray(new MappableChannel[0]));
		// Localization channels and file-missing channels are always empty for this input.
		installation.setLocalizationChannels(new MappableChannel[0]);
		installation.setGroupLinks(groupLinks);
		installation.setFileMissingChannels(new ArrayList<MappableChannel>());
		return installation;
	}

	/**
	 * @return the parts of the root element by name, each a map of its entities by node name
	 */
	private Map<String, Map<String, Object>> readParts(final Element rootElement) throws MappingException {
		try {
			// One transformer serializes every part in turn.
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			for (Node part = rootElement.getFirstChild(); part != null; part = part.getNextSibling()) {
				// Whitespace text and comments between parts are skipped rather than refused.
				if (part.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				final String name = ((Element) part).getAttribute("name");
				// Any element that is not a node named after a known part, for example <node
				// name="Rooms">, refuses the whole file; the finally block still removes what was
				// already imported.
				if (!"node".equals(part.getLocalName()) || !PARTS.contains(name)) {
					throw new MappingException("unknown part " + part.getLocalName() + " '" + name + "' in the installation file");
				}
				final ByteArrayOutputStream xml = new ByteArrayOutputStream();
				transformer.transform(new DOMSource(part), new StreamResult(xml));
				// All parts go into the same configurable, so they accumulate until getAllEntities
				// reads them together.
				configTreeAdmin.importConfig(TXH_CONFIGURABLE, new ByteArrayInputStream(xml.toByteArray()), "xml", new String[0]);
			}
			return persistenceService.getAllEntities(TXH_CONFIGURABLE);
		} catch (TransformerException | IOException e) {
			throw new MappingException("the parts of the installation file can not be read", e);
		} finally {
			// Runs on success and failure alike, so the next call always starts from an empty
			// configurable.
			configTreeAdmin.deleteConfig(TXH_CONFIGURABLE);
		}
	}

	/**
	 * A missing part gives an empty list, so a file without GroupLinks simply yields no group
	 * links; the raw map is needed because the persistence result is typed with Object values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Iterable<Map.Entry<String, Map<String, Object>>> entities(Map<String, Map<String, Object>> parts, String part) {
		final Map entities = parts.get(part);
		return entities == null ? Collections.<Map.Entry<String, Map<String, Object>>> emptyList() : entities.entrySet();
	}

	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	/**
	 * Clears the field only when the unbound service is the one held, so unbinding an already
	 * replaced service keeps the newer one; the other unbind methods below follow the same rule.
	 */
	protected void unbindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		if (this.configTreeAdmin == configTreeAdmin) {
			this.configTreeAdmin = null;
		}
	}

	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	protected void unbindPersistenceService(PersistenceService persistenceService) {
		if (this.persistenceService == persistenceService) {
			this.persistenceService = null;
		}
	}

	protected void bindProductFactory(ProductFactory productFactory) {
		this.productFactory = productFactory;
	}

	protected void unbindProductFactory(ProductFactory productFactory) {
		if (this.productFactory == productFactory) {
			this.productFactory = null;
		}
	}

	protected void bindChannelsFactory(ChannelsFactory channelsFactory) {
		this.channelsFactory = channelsFactory;
	}

	protected void unbindChannelsFactory(ChannelsFactory channelsFactory) {
		if (this.channelsFactory == channelsFactory) {
			this.channelsFactory = null;
		}
	}

	protected void bindGroupLinkFactory(GroupLinkFactory groupLinkFactory) {
		this.groupLinkFactory = groupLinkFactory;
	}

	protected void unbindGroupLinkFactory(GroupLinkFactory groupLinkFactory) {
		if (this.groupLinkFactory == groupLinkFactory) {
			this.groupLinkFactory = null;
		}
	}
}
