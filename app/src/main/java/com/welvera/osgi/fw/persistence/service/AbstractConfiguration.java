/*
 * Turns each Configuration call into one call on the bound PersistenceService and wraps any
 * PersistenceException it raises in a ConfigurationException, with a code chosen by the operation.
 * The service reference is the only state: OSGi declarative services sets it through the bind
 * method and clears it through the unbind method. Events received as an EventHandler go straight
 * to the subclass through doHandleEvent.
 */
package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.utils.configtree.Configuration;
import com.welvera.osgi.fw.utils.configtree.ConfigurationException;
import com.welvera.osgi.fw.utils.configtree.ConfigurationExceptionCode;

import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Base of the components that keep the entities of one type through the
 * {@link PersistenceService}: each entity is stored as the node named by its node name in its
 * configurable. The component is also an {@link EventHandler} (for the topics a subclass
 * registers it for), whose events go to {@link #doHandleEvent(Event)}.
 *
 * @param <T>
 *            the entity type
 */
@Component
public abstract class AbstractConfiguration<T extends MappableEntity> implements Configuration<T>, EventHandler {

	/**
	 * Every method below calls this reference directly, so the service must be bound before any of
	 * them is used.
	 */
	@Reference
	protected PersistenceService configTreePersistenceService;

	/**
	 * @return every stored entity of the type
	 */
	public abstract List<T> getAll();

	@Override
	public void add(T entity) throws ConfigurationException {
		// add and update share store and differ only in the code attached to a failure. Because
		// addOrUpdateEntity replaces any stored node of the same name, adding an entity that
		// already exists overwrites it instead of failing.
		store(entity, ConfigurationExceptionCode.ENTITY_NOT_ADDED);
	}

	@Override
	public void update(T entity) throws ConfigurationException {
		store(entity, ConfigurationExceptionCode.PERSISTENCE_ERROR);
	}

	private void store(T entity, ConfigurationExceptionCode failureCode) throws ConfigurationException {
		// A null entity is refused with VALIDATION_ERROR before the service is reached, which also
		// lets the failure message below call getNodeName and getConfigurable.
		if (entity == null) {
			throw new ConfigurationException("no entity to store", ConfigurationExceptionCode.VALIDATION_ERROR);
		}
		try {
			configTreePersistenceService.addOrUpdateEntity(entity);
		} catch (PersistenceException e) {
			throw new ConfigurationException("cannot store " + entity.getNodeName() + " in " + entity.getConfigurable(), e,
					failureCode);
		}
	}

	@Override
	public void remove(T entity) throws ConfigurationException {
		if (entity == null) {
			throw new ConfigurationException("no entity to remove", ConfigurationExceptionCode.VALIDATION_ERROR);
		}
		// Removal is addressed by the configurable and node name alone, so any entity with the
		// same names is removed.
		remove(entity.getConfigurable(), entity.getNodeName());
	}

	@Override
	public void remove(String configurable, String nodeName) throws ConfigurationException {
		try {
			// The service does nothing for an entity that is not stored, so removing an absent
			// entity succeeds here.
			configTreePersistenceService.deleteEntity(configurable, nodeName);
		} catch (PersistenceException e) {
			throw new ConfigurationException("cannot remove " + nodeName + " from " + configurable, e,
					ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
	}

	@Override
	public void removeConfigurable(String configurable) throws ConfigurationException {
		try {
			configTreePersistenceService.deleteConfigurable(configurable);
		} catch (PersistenceException e) {
			throw new ConfigurationException("cannot remove " + configurable, e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
	}

	@Override
	public void updateNode(String configurableName, String[] path, String nodeName, Map<String, Object> data)
			throws ConfigurationException {
		try {
			configTreePersistenceService.updateNode(configurableName, path, nodeName, data);
		} catch (PersistenceException e) {
			// Any PersistenceException from updateNode is reported as ENTITY_NOT_FOUND, whatever
			// its cause; the wrapped exception keeps the detail.
			throw new ConfigurationException("cannot update node " + nodeName + " in " + configurableName, e,
					ConfigurationExceptionCode.ENTITY_NOT_FOUND);
		}
	}

	@Override
	public void updateProperty(String configurableName, Long id, String propertyKey, Object value) throws ConfigurationException {
		try {
			// The id serves as the entity's node name, so id 42 addresses node "42"; a null id
			// becomes the text "null".
			configTreePersistenceService.updateProperty(configurableName, String.valueOf(id), propertyKey, value);
		} catch (PersistenceException e) {
			throw new ConfigurationException("cannot update property " + propertyKey + " of " + id + " in " + configurableName,
					e, ConfigurationExceptionCode.ENTITY_NOT_FOUND);
		}
	}

	@Override
	public void handleEvent(Event event) {
		doHandleEvent(event);
	}

	/**
	 * Treats an event of the topics the component registered for.
	 */
	protected abstract void doHandleEvent(Event event);

	protected void bindConfigTreePersistenceService(PersistenceService persistenceService) {
		this.configTreePersistenceService = persistenceService;
	}

	protected void unbindConfigTreePersistenceService(PersistenceService persistenceService) {
		// The identity check keeps a newer binding when the old service is unbound after the new
		// one was bound.
		if (this.configTreePersistenceService == persistenceService) {
			this.configTreePersistenceService = null;
		}
	}
}
