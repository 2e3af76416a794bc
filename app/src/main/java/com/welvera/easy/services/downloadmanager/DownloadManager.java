package com.welvera.easy.services.downloadmanager;

import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.entity.DownloaderState;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

public interface DownloadManager {

    /**
     * @return the downloader state.
     */
    DownloaderState getDownloadState();

    /**
     * DownloadItemsFilterBuilder.build() returns a map of this type, keyed by
     * DownloadableItemConstants.ID and STATE.
     */
    Collection<DownloadableItem> getDownloadableItemsExternal(Map<String, Object> filter);

    /**
     * download, cancel and setDownloadMode all report failure through RequestResponseException.
     */
    void download(Long id) throws RequestResponseException;

    void cancel() throws RequestResponseException;

    /**
     * @param downloadMode the new {@link RequestProcessingMode} that will be set on the downloader
     * @throws RequestResponseException if the new download mode cannot be set correctly
     */
    void setDownloadMode(final RequestProcessingMode downloadMode) throws RequestResponseException;

    /**
     * @return the download mode
     */
    RequestProcessingMode getDownloadMode();

    /**
     * @return the date on wich the download manager flashed the last time
     */
    DateTime getLastFlushDate();

    void onProductRemoved(Long productId);

    /**
     * Returns a primitive int count for the given DownloadItemState.
     */
    int getNbItemsProducts(DownloadItemState itemState);

    /**
     * Loads the {@link DownloadableItem}s from persistence.
     */
    void loadFromPersistence();
}
