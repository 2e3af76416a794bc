/*
 * Persists the localization effect setting as a mappable entity. toMap stores the enum's integer
 * value under "effect", and fromMap reads it back, stored under the "PlatformConfiguration"
 * configurable and "LocalizationManager" node. A fresh instance, or one loaded from a map lacking
 * a usable value, keeps VISUAL_EFFECT.
 */
package com.welvera.easy.services.localization.impl;

import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Entity to hold the localization service configuration
 */
public class LocalizationManagerConfiguration implements MappableEntity {

    public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
    public static final String CONFIGURATION_NODE = "LocalizationManager";

    public final static String LOCALIZATION_PRODUCT_EFFECT = "effect";
    public static final LocalizationEffectsEnum LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE = LocalizationEffectsEnum.VISUAL_EFFECT;

    private LocalizationEffectsEnum localizationEffects = LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE;

    public LocalizationManagerConfiguration() {
    }

    public LocalizationManagerConfiguration(  LocalizationEffectsEnum localizationEffect) {
        this();

        this.localizationEffects = localizationEffect;
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> config = new HashMap<String, Object>();
        // The enum is stored by its integer value rather than its name, and fromMap converts it
        // back through LocalizationEffectsEnum.getEnum.
        config.put(LOCALIZATION_PRODUCT_EFFECT, localizationEffects.getIntValue());

        return config;
    }

    public void fromMap(final Map<String, Object> properties) throws PersistenceException {
        // A null map, a missing key or a non-Integer value leaves the current setting unchanged,
        // so the default survives incomplete stored data.
        if(properties != null && properties.containsKey(LOCALIZATION_PRODUCT_EFFECT)){
            final Object locMode = properties.get(LOCALIZATION_PRODUCT_EFFECT);
            if(locMode instanceof Integer){
                this.localizationEffects = LocalizationEffectsEnum.getEnum((Integer)locMode);
            }
        }
    }

    public String getConfigurable() {
        return CONFIGURABLE_TYPE;
    }

    public String getNodeName() {
        return CONFIGURATION_NODE;
    }

    /**
     * Retrieve currently set localization mode
     */
    public LocalizationEffectsEnum getLocalizationEffects() {
        return localizationEffects;
    }

    /**
     * Set a localization mode based on KNX frame or visual one
     */
    public void getLocalizationEffects(final LocalizationEffectsEnum localizationEffects) {
        // Despite the get prefix, this one-argument overload replaces the stored effect. toMap
        // writes whatever is held here.
        this.localizationEffects = localizationEffects;
    }

}
