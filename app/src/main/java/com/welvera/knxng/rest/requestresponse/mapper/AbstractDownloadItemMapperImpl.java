/*
 * Supplies the list conversion by mapping each element through the inherited single-item method.
 * Input order is kept.
 */
package com.welvera.knxng.rest.requestresponse.mapper;

import com.welvera.knxng.rest.requestresponse.dto.DownloadItemDTO;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;

import java.util.ArrayList;
import java.util.List;

public class AbstractDownloadItemMapperImpl extends AbstractDownloadItemMapper {

    private final DateTimeMapper dateTimeMapper = new DateTimeMapper();

    @Override
    public List<DownloadItemDTO> downloadItemsToDownloadItemDTOs(List<DownloadableItem> downloadableItems) {
        // A null list returns null, not an empty list, and an empty list gives an empty list.
        if (downloadableItems == null) {
            return null;
        }
        List<DownloadItemDTO> list = new ArrayList<>();
        for (DownloadableItem downloadableItem : downloadableItems) {
            // A null element becomes a null entry at the same position, because the single-item
            // mapper returns null for it.
            list.add(downloadItemToDownloadItemDTO(downloadableItem));
        }
        return list;
    }

}
