/*
 * Provides static conversions between LocalizationItem entities and LocalizationItemDTO objects,
 * one at a time or as a collection. Null input and unknown enum values become a
 * LocalizationException with BAD_REQUEST, which LocalizationExceptionMapper answers with 400.
 * Going to the DTO, the id becomes text and the type and effect become their int values; going
 * back, those ints are looked up in the enums.
 */
package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.rest.localization.dto.LocalizationItemDTO;
import com.welvera.easy.services.localization.LocalizationEffectsEnum;
import com.welvera.easy.services.localization.LocalizationItemTypesEnum;
import com.welvera.easy.services.localization.entity.LocalizationItem;
import com.welvera.easy.services.localization.exception.LocalizationException;
import com.welvera.easy.services.localization.exception.LocalizationExceptionCode;
import com.welvera.osgi.fw.utils.validation.EnumUtils;

import java.util.ArrayList;
import java.util.Collection;

public class LocalizationItemMapper {

    /**
     * The private constructor stops instantiation, so the class is used only through its static
     * methods.
     */
    private LocalizationItemMapper() {
        super();       
    }
    
    public static LocalizationItemDTO convertToLocalizationItemDTO(LocalizationItem li) throws LocalizationException {
        if(li == null) {
            throw new LocalizationException("LocalizationItem is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        
        return new LocalizationItemDTO(li.getItemId().toString(), li.getItemType().getIntValue(),li.getEffect().getIntValue());
    }
    
    public static LocalizationItem convertToLocalizationItem(LocalizationItemDTO li) throws LocalizationException {
        if(li == null) {
            throw new LocalizationException("LocalizationItemDTO is null", LocalizationExceptionCode.BAD_REQUEST);            
        }
        
        // A null result from the lookup means the int has no matching constant, and it is reported
        // as a bad request.
        LocalizationItemTypesEnum itemType = EnumUtils.getEnum(LocalizationItemTypesEnum.class, li.getItemType());
        if(itemType == null) {
            throw new LocalizationException("Item type is not a valid value", LocalizationExceptionCode.BAD_REQUEST); 
        }
        
        LocalizationEffectsEnum effect = EnumUtils.getEnum(LocalizationEffectsEnum.class, li.getEffect());
        if(effect == null) {
            throw new LocalizationException("Effect is not a valid value", LocalizationExceptionCode.BAD_REQUEST); 
        }
        
        // The text id is parsed back to a long, so "17" becomes 17L; a non-numeric id throws
        // NumberFormatException here instead of a LocalizationException.
        return new LocalizationItem(Long.parseLong(li.getItemId()), itemType, effect);                                
    }
    
    public static Collection<LocalizationItemDTO> convertToCollectionOfLocalizationItemDTO(Collection<LocalizationItem> source) throws LocalizationException {
        if(source == null) {
            throw new LocalizationException("Try to convert a source of localization item null", LocalizationExceptionCode.BAD_REQUEST);   
        }
        
        // Results follow the source's iteration order, and an empty source yields an empty list.
        // Any null element makes the single-item conversion throw, so the whole call fails with
        // BAD_REQUEST.
        Collection<LocalizationItemDTO> result = new ArrayList<LocalizationItemDTO>();
        for(LocalizationItem item : source) {
            result.add(convertToLocalizationItemDTO(item));
        }
        
        return result;
    }
}
