/*
 * Converts between Media entities and MediaDTO objects, turning the entity's type and state enums
 * into their int codes and back. The list method applies the single-entity conversion to each
 * element in order.
 */
package com.welvera.knx.system.rest.entities.mapper;

import com.welvera.easy.common.MediaState;
import com.welvera.easy.common.MediaType;
import com.welvera.knx.system.api.Media;
import com.welvera.knx.system.rest.entities.dto.MediaDTO;

import java.util.ArrayList;
import java.util.List;

public class MediaMapperImpl {

    public MediaDTO knxEntityToKnxEntityDTO(Media knxEntity) {
        if ( knxEntity == null ) {
            return null;
        }

        MediaDTO mediaDTO = new MediaDTO();

        mediaDTO.setId( knxEntity.getId() );
        // A null media type or state on the entity makes this line throw a NullPointerException.
        mediaDTO.setMediaType( knxEntity.getMediaType().getIntValue() );
        mediaDTO.setMediaState( knxEntity.getMediaState().getIntValue() );

        return mediaDTO;
    }

    public Media knxEntityDTOToKnxEntity(MediaDTO knxEntityDTO) {
        if ( knxEntityDTO == null ) {
            return null;
        }

        Media media = new Media();

        media.setId( knxEntityDTO.getId() );
        // The DTO's int codes are turned back into enums by each enum's own lookup method.
        media.setMediaState( MediaState.fromIntValue( knxEntityDTO.getMediaState() ) );
        media.setMediaType( MediaType.getEnum( knxEntityDTO.getMediaType() ) );
        return media;
    }

    public List<MediaDTO> knxEntitiesToKnxEntitiesDTO(List<Media> knxEntities) {
        if ( knxEntities == null ) {
        	
            // A null input yields an empty list rather than null, so callers can iterate over the
            // result directly.
            return new ArrayList<>();
        }

        List<MediaDTO> list = new ArrayList<>();
        for ( Media media : knxEntities ) {
            // Null elements map to null entries, so the output keeps the input's size and order.
            list.add( knxEntityToKnxEntityDTO( media ) );
        }

        return list;
    }

}
