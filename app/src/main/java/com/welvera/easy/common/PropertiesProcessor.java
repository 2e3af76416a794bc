package com.welvera.easy.common;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>PropertiesProcessor</code> process a properties (given as Map or as Instance) to instanciate the good
 * MappableEntity <br>
 */
public class PropertiesProcessor {

    /**
     * Logger.
     */
    Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Process
     *
     * @param className
     * @param properties
     * @return the entity, null if it can't be built
     */
    public <T extends MappableEntity> T process(Class<T> className, Object properties) {
        if (className == null || properties == null) {
            return null;
        }
        T property = null;
        // A map is turned into a new entity through its fromMap. The class needs an accessible
        // no-argument constructor; otherwise the failure is logged and null is returned.
        if (properties instanceof Map<?, ?>) {
            try {
                property = className.newInstance();
                property.fromMap((Map<String, Object>) properties);
            } catch (InstantiationException | IllegalAccessException | PersistenceException e) {
                logger.error("impossible to create an instance from class " + className
                        + ". Check the class has a no argument constructor", e);
            }
        } else if (properties.getClass().equals(className)) {
            // Only the exact class matches. A subclass instance, or any other type, gives null.
            property = className.cast(properties);
        }
        return property;
    }

}
