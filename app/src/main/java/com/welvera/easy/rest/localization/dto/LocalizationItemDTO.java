/*
 * Carries one localization item as a serializable value: its id as text and its type and effect as
 * raw ints. Identity rests on the id alone.
 */
package com.welvera.easy.rest.localization.dto;

import java.io.Serializable;
import java.util.Objects;

public final class LocalizationItemDTO implements Serializable {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 725903853399900756L;

    @SuppressWarnings("unused")
    private String id;
    @SuppressWarnings("unused")
    private int type;    
    @SuppressWarnings("unused")
    private int effect;
    
    /**
     * The ints are stored unchecked; LocalizationItemMapper.convertToLocalizationItem is where
     * they are matched against the enums.
     */
    public LocalizationItemDTO(String item_id, int itemType, int effect) {
        super();
        this.id = item_id;
        this.type=itemType;        
        this.effect=effect;
    }

    public String getItemId() {
        return id;
    }

    public int getItemType() {
        return type;
    }    
    
    public int getEffect() {
		return effect;
	}

	/**
	 * Hashing and equality use only id, so a HashSet keeps one of two items that share an id but
	 * differ in type or effect.
	 */
	@Override
    public int hashCode() {
        return Objects.hash(id);        
    }
        
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj instanceof LocalizationItemDTO == false) {
            return false;
        }
        LocalizationItemDTO dto = (LocalizationItemDTO)obj;
        return Objects.equals(id, dto.id);
    }
}
