package com.welvera.knxng.services.rest.requestresponse;

import com.welvera.knxng.rest.requestresponse.dto.DownloadItemDTO;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

import java.util.List;

/**
 * The interface of the downloadItem rest service.
 *
 */

public interface DownloadItemRestService {

    /**
     * Returns a list of all download items identified by ids.
     *
     * @param ids the ids
     * @return the list of download items
     */
    List<DownloadItemDTO> getDownloadItems(List<Long> ids);

    /**
     * Returns the download item identified by id.
     *
     * @param id the identifier
     * @return the download item
     */
    DownloadItemDTO getDownloadItem(Long id);

    /**
     * Deletes all the download items.
     */
    void deleteDownloadItem() throws RequestResponseException;

    /**
     * Downloads and removes from list the downloaditem identified by id.
     *
     * @param id the id
     */
    void download(Long id) throws RequestResponseException;

    /**
     * Calls download on the downloader downloads all the download items and removes them from the list.
     */
    void download() throws RequestResponseException;
}
