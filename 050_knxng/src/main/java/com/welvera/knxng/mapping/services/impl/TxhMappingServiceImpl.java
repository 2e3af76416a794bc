package com.welvera.knxng.mapping.services.impl;

import com.welvera.easy.channel.MappableChannel;
import com.welvera.easy.link.GroupLink;
import com.welvera.easy.product.MappableProduct;
import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.services.TxhMappingService;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;

import java.util.ArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a parsed .txh installation into the entities of the program. What the parser reads from a
 * .txh file is the installation's information (creation and modification dates); the file
 * describes no product, channel, link or coupler that the parser reads, so the mapped installation
 * holds none and its import stores nothing but the installation itself.
 */
@Component
@Service(TxhMappingService.class)
public class TxhMappingServiceImpl implements TxhMappingService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public MappableInstallation mapTxhInputModel(final TxhInstallation projet) throws MappingException {
		if (projet == null) {
			throw new MappingException("no parsed installation to map");
		}
		if (projet.getRootElement() == null || projet.getInstallationInfo() == null) {
			throw new MappingException("the parsed installation has no content");
		}
		logger.debug("mapping the installation of root element {} created {} modified {}", projet.getRootElement()
				.getNodeName(), projet.getInstallationInfo().getCreatDate(), projet.getInstallationInfo().getModifDate());

		final MappableInstallation installation = new MappableInstallation();
		installation.setProducts(new MappableProduct[0]);
		installation.setChannels(new MappableChannel[0]);
		installation.setLocalizationChannels(new MappableChannel[0]);
		installation.setGroupLinks(new ArrayList<GroupLink>());
		installation.setFileMissingChannels(new ArrayList<MappableChannel>());
		return installation;
	}
}
