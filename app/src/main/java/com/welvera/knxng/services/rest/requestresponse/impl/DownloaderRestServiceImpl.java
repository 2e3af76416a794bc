/*
 * Publishes the state of the download manager as a JSON REST resource and lets clients switch
 * between batch and direct processing. getDownloader reads per-state item counts, the mode, the
 * downloader state and the last flush date from the download manager, adds whether the request
 * processing monitor is started, and packs them into one DownloaderDTO. Mode changes go to the
 * download manager, while deletion goes to the request manager instead. The three references are
 * set by the bind methods and cleared by the matching unbind methods, so each endpoint needs its
 * references bound when it is called.
 */
package com.welvera.knxng.services.rest.requestresponse.impl;

import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.knxng.rest.requestresponse.dto.DownloaderDTO;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.knxng.services.requestresponse.RequestProcessingMonitor;
import com.welvera.knxng.services.requestresponse.entity.DownloadItemState;
import com.welvera.knxng.services.requestresponse.entity.DownloaderState;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.rest.requestresponse.DownloaderRestService;
import com.welvera.osgi.fw.utils.date.DateTimeMapper;
import com.welvera.utils.services.RequestProcessingMode;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * Service implementation of the downloader REST-API.
 *
 */
@Path("/v1/easy/downloader")
@Component
@Service
@Property(name = "Publish", value = "true")
public class DownloaderRestServiceImpl implements DownloaderRestService {

    /**
     * Used by every endpoint except deleteDownloader.
     */
    @Reference private DownloadManager downloadManager;
    /**
     * Used only by deleteDownloader.
     */
    @Reference private RequestManager requestManager;
    /**
     * Read only for the started flag in getDownloader.
     */
    @Reference private RequestProcessingMonitor requestProcessingMonitor;


    /* (non-Javadoc)
     * @see com.welvera.knxng.services.rest.requestresponse.DownloaderRestService#getDownloader()
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Override
    public DownloaderDTO getDownloader() {
        // DONE items are reported as flushed, IDLE items as pending and ERROR items as errors,
        // each through its own call to the manager.
        final int nbItemsFlushed = downloadManager.getNbItemsProducts(DownloadItemState.DONE);
        final int nbItemsPending = downloadManager.getNbItemsProducts(DownloadItemState.IDLE);
        final int nbItemsError  = downloadManager.getNbItemsProducts(DownloadItemState.ERROR);
        // Argument order must match the DTO constructor: mode, state, last flush date, then the
        // flushed, pending and error counts, then the monitor flag.
        return new DownloaderDTO(getDownloadModeInt(),
                                 getDownloaderStateInt(),
                                 getLastFlushDateString(),
                                 nbItemsFlushed,
                                 nbItemsPending,
                                 nbItemsError,
                                 requestProcessingMonitor.isStarted());
    }

    /* (non-Javadoc)
     * @see com.welvera.knxng.services.rest.requestresponse.DownloaderRestService#setBatchMode()
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setbatchmode")
    @Override
    public void setBatchMode() throws RequestResponseException {
        // In BATCH mode the per-item download endpoint of DownloadItemRestServiceImpl does
        // nothing, because that endpoint forwards ids only in DIRECT mode.
        downloadManager.setDownloadMode(RequestProcessingMode.BATCH);
    }

    /* (non-Javadoc)
     * @see com.welvera.knxng.services.rest.requestresponse.DownloaderRestService#setDirectMode()
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setdirectmode")
    @Override
    public void setDirectMode() throws RequestResponseException {
        // DIRECT mode is what lets the per-item download endpoint of DownloadItemRestServiceImpl
        // pass ids on to the manager.
        downloadManager.setDownloadMode(RequestProcessingMode.DIRECT);
    }

    /* (non-Javadoc)
     * @see com.welvera.knxng.services.rest.requestresponse.DownloaderRestService#deleteDownloader()
     */
    @DELETE
    @Override
    public void deleteDownloader() {
        // Clears the request manager, not the download manager.
        requestManager.clear();
    }

    private String getLastFlushDateString() {
        final DateTime lastFlushDate = downloadManager.getLastFlushDate();
        // How the date is rendered, including when the manager reports none, is left to
        // DateTimeMapper.
        return DateTimeMapper.asString(lastFlushDate);
    }

    private int getDownloaderStateInt() {
        // Defaults to 0 when the manager reports no state, so the DTO always receives a number.
        int downloaderStateInt = 0;
        final DownloaderState downloaderState = downloadManager.getDownloadState();
        if (downloaderState != null) {
            downloaderStateInt = downloaderState.getIntValue();
        }
        return downloaderStateInt;
    }

    private int getDownloadModeInt() {
        // Same fallback as for the state: a null mode is reported as 0.
        int downloadModeInt = 0;
        final RequestProcessingMode downloadMode = downloadManager.getDownloadMode();
        if (downloadMode != null) {
            downloadModeInt =  downloadMode.getIntValue();
        }
        return downloadModeInt;
    }

    /**
     * Binds the downloadManager to the downloaderRestService
     *
     * @param downloadManager the downloadManager
     */
    protected void bindDownloadManager(final DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * unBinds the downloadManager to no longer associate it with this service.
     *
     * @param downloadManager the downloadManager to unbind
     */
    protected void unbindDownloadManager(final DownloadManager downloadManager) {
        // The identity check keeps a newly bound manager when the previous one is unbound
        // afterwards.
        if (this.downloadManager == downloadManager) {
            this.downloadManager = null;
        }
    }

    /**
     * Binds the requestManager to the downloaderService
     *
     * @param requestManager the requestManager
     */
    protected void bindRequestManager(final RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * unBinds the requestManager to no longer associate it with this service.
     *
     * @param requestManager the requestManager
     */
    protected void unbindRequestManager(final RequestManager requestManager) {
        // Same identity check as for the download manager, so a replacement bound earlier survives
        // the old one's unbind.
        if (this.requestManager == requestManager) {
            this.requestManager = null;
        }
    }

    /**
     * Sets the monitor whose started flag getDownloader reports; the matching unbind clears it
     * only if it is the instance currently held.
     */
    protected void bindRequestProcessingMonitor(final RequestProcessingMonitor requestProcessingMonitor) {
        this.requestProcessingMonitor = requestProcessingMonitor;
    }

    protected void unbindRequestProcessingMonitor(final RequestProcessingMonitor requestProcessingMonitor) {
        if (this.requestProcessingMonitor == requestProcessingMonitor) {
            this.requestProcessingMonitor = null;
        }
    }
}
