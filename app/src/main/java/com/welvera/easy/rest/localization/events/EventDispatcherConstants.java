/*
 * Defines the slash-separated topic names of the localization, localization item and visualization
 * events. Each name is a prefix joined with an action suffix, so topics of one kind share a common
 * root.
 */
package com.welvera.easy.rest.localization.events;

public class EventDispatcherConstants {
   
	/**
	 * The trailing slash makes each suffix its own path segment, giving for example
	 * "com/welvera/txa100/localization/STARTED".
	 */
	public final static String LOCALIZATION_TOPIC_PREFIX="com/welvera/txa100/localization/";
	public final static String LOCALIZATION_TOPIC_STARTED=LOCALIZATION_TOPIC_PREFIX+"STARTED";
	public final static String LOCALIZATION_TOPIC_STOPPED=LOCALIZATION_TOPIC_PREFIX+"STOPPED";
	public final static String LOCALIZATION_TOPIC_REFRESH=LOCALIZATION_TOPIC_PREFIX+"REFRESH";
	
	public final static String LOCALIZATION_EFFECT_TOPIC_UPDATED=LOCALIZATION_TOPIC_PREFIX+"UPDATED";
	
	/**
	 * Item events use their own root, separate from the localization topics.
	 */
	public final static String LOCALIZATION_ITEM_TOPIC_PREFIX="com/welvera/txa100/localizationitems/";
	public final static String LOCALIZATION_ITEM_TOPIC_ADDED=LOCALIZATION_ITEM_TOPIC_PREFIX+"ADDED";
	public final static String LOCALIZATION_ITEM_TOPIC_REMOVED=LOCALIZATION_ITEM_TOPIC_PREFIX+"REMOVED";

	// Error topic
	 public final static String LOCALIZATION_TOPIC_ERROR=LOCALIZATION_TOPIC_PREFIX+"ERROR";
	 
	// Constants for localization and visualization	
	public final static String LOCALIZATION_AND_VISUALIZATION_TOPIC_STARTED=LOCALIZATION_TOPIC_PREFIX+"visualization/"+"STARTED";
	/**
	 * The extra "visualization/" segment places these two topics one level below the plain
	 * localization topics.
	 */
	public final static String LOCALIZATION_AND_VISUALIZATION_TOPIC_STOPPED=LOCALIZATION_TOPIC_PREFIX+"visualization/"+"STOPPED";
	
	/**
	 * Visualization item events use a third root, separate from the localization roots.
	 */
	public final static String VISUALIZATION_TOPIC_PREFIX="com/welvera/txa100/visualization/";
	public final static String VISUALIZATION_ITEM_ADDED=VISUALIZATION_TOPIC_PREFIX+"ADDED";
	public final static String VISUALIZATION_ITEM_DELETED=VISUALIZATION_TOPIC_PREFIX+"DELETED";
	
    /**
     * The private constructor stops instantiation, so the class serves only as a holder of the
     * constants.
     */
    private EventDispatcherConstants() {
        super();        
    }
}
