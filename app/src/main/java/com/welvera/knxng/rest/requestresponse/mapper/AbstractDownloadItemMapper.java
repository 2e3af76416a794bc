/*
 * Converts service-side downloadable items into REST item DTOs. A single item is mapped here. The
 * list conversion is left to subclasses, which are expected to reuse this single-item method.
 */
package com.welvera.knxng.rest.requestresponse.mapper;

import com.welvera.knxng.rest.requestresponse.dto.DownloadItemDTO;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.util.List;

public abstract class AbstractDownloadItemMapper {

    public DownloadItemDTO downloadItemToDownloadItemDTO(DownloadableItem downloadableItem) {
        // A null item maps to null, not to an empty DTO.
        if (downloadableItem == null) {
            return null;
        }
        DownloadItemDTO downloadItemDTO = new DownloadItemDTO();
        // The product id becomes the DTO's text id; for example, product 42 gives "42".
        downloadItemDTO.setId(String.valueOf(downloadableItem.getProductId()));
        downloadItemDTO.setCreationDate(DateTimeMapper.asString(downloadableItem.getCreationDate()));
        if (downloadableItem.getState() != null) {
            downloadItemDTO.setState(downloadableItem.getState().getIntValue());
        } else {
            // A missing state is sent as 0.
            downloadItemDTO.setState(0);
        }
        return downloadItemDTO;
    }

    public abstract List<DownloadItemDTO> downloadItemsToDownloadItemDTOs(List<DownloadableItem> downloadableItems);
}
