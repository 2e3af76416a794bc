package com.welvera.knxng.services.rest.requestresponse;

import com.welvera.knxng.rest.requestresponse.dto.DownloaderDTO;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;

/**
 * Topmost interface of the downloader REST service.
 *
 */
public interface DownloaderRestService {

    /**
     * Returns the current downloader information.
     *
     * @return the downloader information
     * @see com.welvera.knxng.services.requestresponse.entity.DownloaderState
     */
    DownloaderDTO getDownloader() throws RequestResponseException;

    /**
     * Sets downloader in batch mode.
     *
     * @throws RequestResponseException
     *          on download error
     * @see com.welvera.knxng.services.requestresponse.entity.DownloaderState
     */
    void setBatchMode() throws RequestResponseException;

    /**
     * Sets downloader in direct mode.
     *
     * @throws RequestResponseException
     *          on download error
     * @see com.welvera.knxng.services.requestresponse.entity.DownloaderState
     */
    void setDirectMode() throws RequestResponseException;

    /**
     * Deletes all registered download items.
     */
    void deleteDownloader();
}
