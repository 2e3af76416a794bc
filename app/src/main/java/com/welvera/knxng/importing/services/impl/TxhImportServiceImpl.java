/*
 * Imports an installation file given by its path in three stages: the parsing service turns the
 * file into a TxhInstallation, the mapping service converts that into a MappableInstallation, and
 * each of its entities is then passed to the persistence service's addOrUpdateEntity. Parsing,
 * mapping and persistence exceptions from any stage are wrapped in a single ImportException. The
 * three services are held in fields that the component framework fills through the bind and unbind
 * methods at the end of the class.
 */
package com.welvera.knxng.importing.services.impl;

import com.welvera.knxng.importing.services.TxhImportService;
import com.welvera.knxng.importing.services.exception.ImportException;
import com.welvera.knxng.mapping.entity.MappableInstallation;
import com.welvera.knxng.mapping.exception.MappingException;
import com.welvera.knxng.mapping.services.TxhMappingService;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;
import com.welvera.osgi.fw.parsing.txh.services.TxhParsingService;
import com.welvera.osgi.fw.parsing.txh.services.exception.ParsingException;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Arrays;
import java.util.Collection;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
public class TxhImportServiceImpl implements TxhImportService {
	
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Reference
	private TxhParsingService parsingService;
	@Reference
	private TxhMappingService mappingService;
	@Reference
	private PersistenceService persistenceService;
	
	@Override
	public void importTx100V4(String filePath) throws ImportException {
		// A null path is rejected before any service is called.
		if (filePath == null) {
			throw new ImportException("null file path in parameter");
		}
		try {
			// Each stage is bracketed by timestamped debug lines, so the time spent in each stage
			// can be read from the log.
			logger.debug("start parsing " + DateTime.now());
			TxhInstallation txhInstallation = parsingService.parse(filePath);
			logger.debug("parsing done " + DateTime.now());
			logger.debug("start mapping " + DateTime.now());
			MappableInstallation mappableInstallation = mappingService.mapTxhInputModel(txhInstallation);
			logger.debug("mapping done " + DateTime.now());
			logger.debug("start persistence " + DateTime.now());
			this.persist(mappableInstallation);
			logger.debug("persistence done " + DateTime.now());
		} catch (ParsingException | PersistenceException | MappingException e) {
			throw new ImportException(e);
		}
	}

	/**
	 * Entity groups are written in a fixed order, with the coupler last; a null group or a null
	 * entity is skipped rather than failing.
	 */
	private void persist(final MappableInstallation mappableInstallation) throws PersistenceException, ImportException {
		if (mappableInstallation == null) {
			throw new ImportException("installation to persist is null");
		}

		// Each call resolves at compile time to the array or the Collection overload, depending on
		// the getter's declared return type.
		this.persistCollection(mappableInstallation.getProducts());
		this.persistCollection(mappableInstallation.getChannels());
		this.persistCollection(mappableInstallation.getFileMissingChannels());
		this.persistCollection(mappableInstallation.getGroupLinks());
		this.persistCollection(mappableInstallation.getLocalizationChannels());
		this.persistEntity(mappableInstallation.getCoupler());
	}

	private void persistCollection(MappableEntity[] mappableEntities) throws PersistenceException {
		if (mappableEntities != null) {
			// Arrays.asList views the array as a list, so the array and Collection overloads share
			// one loop and one null check.
			this.persistCollection(Arrays.asList(mappableEntities));
		} else {
			logger.debug("no entity to persist");
		}
	}

	private void persistCollection(Collection<? extends MappableEntity> mappableEntities) throws PersistenceException {
		if (mappableEntities != null) {
			for (MappableEntity entity : mappableEntities) {
				this.persistEntity(entity);
			}
		} else {
			logger.debug("no entity to persist");
		}
	}

	private void persistEntity(MappableEntity entity) throws PersistenceException {
		if (entity != null) {
			persistenceService.addOrUpdateEntity(entity);
		}
	}

	protected void bindParsingService(TxhParsingService parsingService) {
		this.parsingService = parsingService;
	}
	
	protected void unbindParsingService(TxhParsingService service) {
		// Only the instance that is currently bound is cleared, so a replacement bound before the
		// old service's unbind call is kept.
		if (this.parsingService == service) {
			this.parsingService = null;
		}
	}
	
	protected void bindMappingService(TxhMappingService mappingService) {
		this.mappingService = mappingService;
	}
	
	protected void unbindMappingService(TxhMappingService service) {
		if (this.mappingService == service) {
			this.mappingService = null;
		}
	}
	
	protected void bindPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	protected void unbindPersistenceService(PersistenceService service) {
		if (this.persistenceService == service) {
			this.persistenceService = null;
		}
	}
	
}
