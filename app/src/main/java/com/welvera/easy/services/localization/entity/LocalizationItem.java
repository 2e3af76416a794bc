/*
 * Holds an item's id, type and effect. Only the effect can be changed after construction. Equality
 * and hash code depend on itemId alone, so in hash-based collections an item is identified by its
 * id.
 */
package com.welvera.easy.services.localization.entity;

import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationItemTypesEnum;

import java.util.Objects;

/**
 * LocalizationItem is a Bean.
 */
public class LocalizationItem {

	private Long itemId;  
	private LocalizationItemTypesEnum itemType;
	private LocalizationEffectsEnum effect;
	
	public LocalizationItem(Long itemId, LocalizationItemTypesEnum itemType, LocalizationEffectsEnum effect)
	{
		this.itemId = itemId;
		this.itemType = itemType;
		this.effect = effect;
	}
	
	public Long getItemId() {
		return itemId;
	}	

	public LocalizationItemTypesEnum getItemType() {
		return itemType;
	}

	public LocalizationEffectsEnum getEffect() {
		return effect;
	}

	/**
	 * Effect is not part of equals or hashCode, so changing it does not move an item already
	 * stored in a hash set or map.
	 */
	public void setEffect(LocalizationEffectsEnum effect) {
		this.effect = effect;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
            return true;
        }

        // This also returns false for null, and accepts subclasses of LocalizationItem.
        if (!(obj instanceof LocalizationItem)) {
            return false;
        }

        LocalizationItem other = (LocalizationItem) obj;
		// Objects.equals treats two null ids as equal, so two items without ids compare equal
		// whatever their type or effect.
		return Objects.equals(this.itemId, other.itemId);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// This uses the same single field as equals, so equal items always give equal hash codes.
		return Objects.hash(this.itemId);
	}

}
