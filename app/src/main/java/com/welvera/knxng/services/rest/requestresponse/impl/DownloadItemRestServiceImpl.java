/*
 * Exposes the download manager's queued items as JSON over REST and lets clients cancel or trigger
 * downloads. Lookups build a filter map with DownloadItemsFilterBuilder, ask the manager for
 * matching DownloadableItems and convert them to DTOs through the mapper. The single-item lookup
 * reuses the list path and keeps only the first match. Every endpoint reads the downloadManager
 * field, which is set by bindDownloadManager or the second constructor and cleared by
 * unbindDownloadManager.
 */
package com.welvera.knxng.services.rest.requestresponse.impl;

import com.welvera.easy.services.downloadmanager.DownloadItemsFilterBuilder;
import com.welvera.easy.services.downloadmanager.DownloadManager;
import com.welvera.knxng.rest.requestresponse.dto.DownloadItemDTO;
import com.welvera.knxng.rest.requestresponse.mapper.AbstractDownloadItemMapper;
import com.welvera.knxng.rest.requestresponse.mapper.AbstractDownloadItemMapperImpl;
import com.welvera.knxng.services.requestresponse.entity.DownloadableItem;
import com.welvera.knxng.services.requestresponse.exception.RequestResponseException;
import com.welvera.knxng.services.rest.requestresponse.DownloadItemRestService;
import com.welvera.osgi.fw.utils.collection.CollectionUtils;
import com.welvera.utils.services.RequestProcessingMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the downloadItem rest service.
 */


@Path("/v1/easy/downloaditems")
@Component
@Service
@Property(name = "Publish", value = "true")
public class DownloadItemRestServiceImpl implements DownloadItemRestService {

    @Reference
    DownloadManager downloadManager;

    /**
     * Created per instance rather than injected, so it is usable as soon as the object exists,
     * whether or not a manager is bound.
     */
    private final AbstractDownloadItemMapper downloadItemMapper = new AbstractDownloadItemMapperImpl();

    public DownloadItemRestServiceImpl() {
        super();
    }

    /**
     * Assigns the manager directly, so the service works without a call to bindDownloadManager.
     */
    public DownloadItemRestServiceImpl(final DownloadManager downloadManager) {
        this();
        this.downloadManager = downloadManager;
    }

    @GET
    @Path("/{id}")
    @Produces("application/json")
    @Override
    public DownloadItemDTO getDownloadItem(@PathParam("id") final Long id) {
        // Filters by a single id; the result is null when nothing matches, not an error.
        final Map<String, Object> filter = new DownloadItemsFilterBuilder().withId(id).build();
        return firstDownloadableItemDTO(filter);
    }

    @GET
    @Produces("application/json")
    @Override
    public List<DownloadItemDTO> getDownloadItems(@QueryParam("id") final List<Long> ids) {
        Map<String, Object> filter = null;
        final List<DownloadItemDTO> result = new ArrayList<DownloadItemDTO>();
        // With a query such as ?id=3&id=7 the filter is restricted to those ids; a missing or
        // empty id parameter instead passes a null filter to the manager.
        if (!CollectionUtils.isNullOrEmpty(ids)) {
            filter = new DownloadItemsFilterBuilder().withIds(ids).build();
            result.addAll(getDownloadItemDTOs(filter));
        } else {
            result.addAll(getDownloadItemDTOs(null));
        }
        return result;
    }

    @DELETE
    @Override
    public void deleteDownloadItem() throws RequestResponseException {
        // Deletion is delegated to the manager's cancel call; no items are removed here directly.
        downloadManager.cancel();
    }

    @POST
    @Path("/{id}/download")
    @Produces("application/json")
    @Override
    public void download(@PathParam("id") final Long id) throws RequestResponseException {
        // The id is forwarded only in DIRECT mode; in BATCH or any other mode, including a null
        // one, the request returns without calling the manager.
        if (RequestProcessingMode.DIRECT.equals(downloadManager.getDownloadMode())) {
            downloadManager.download(id);
        }
    }

    @POST
    @Path("/download")
    @Override
    public void download() throws RequestResponseException {
        // Passes null as the id and, unlike the per-item endpoint, is not gated on the download
        // mode.
        downloadManager.download(null);
    }

    private List<DownloadItemDTO> getDownloadItemDTOs(final Map<String, Object> filter) {
        List<DownloadItemDTO> downloadItemDTOs = new ArrayList<DownloadItemDTO>();
        final Collection<DownloadableItem> downloadItems = downloadManager.getDownloadableItemsExternal(filter);
        // A null collection from the manager yields an empty list, so callers never get null; the
        // copy into an ArrayList gives the mapper the List it takes.
        if (downloadItems != null) {
            downloadItemDTOs = downloadItemMapper.downloadItemsToDownloadItemDTOs(new ArrayList<DownloadableItem>(downloadItems));
        }
        return downloadItemDTOs;
    }

    private DownloadItemDTO firstDownloadableItemDTO(final Map<String, Object> filter) {
        final List<DownloadItemDTO> downloadItemDTOs = getDownloadItemDTOs(filter);
        // Returns the first DTO in the order the mapper produced, or null when the list is empty.
        if (CollectionUtils.isNullOrEmpty(downloadItemDTOs)) {
            return null;
        }
        return downloadItemDTOs.get(0);
    }

    /**
     * Binds the downloadManager to the downloaderRestService
     *
     * @param downloadManager
     *            the downloadManager
     */
    protected void bindDownloadManager(final DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    /**
     * unBinds the downloadManager to no longer associate it with this service.
     *
     * @param downloadManager
     *            the downloadManager to unbind
     */
    protected void unbindDownloadManager(final DownloadManager downloadManager) {
        // The identity check means that unbinding an old manager after a replacement has been
        // bound leaves the newer one in place.
        if (this.downloadManager == downloadManager) {
            this.downloadManager = null;
        }
    }

}
