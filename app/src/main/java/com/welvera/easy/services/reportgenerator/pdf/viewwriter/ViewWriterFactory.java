/*
 * Builds the fixed set of PDF view writers for the report generator and gives each one the same
 * font, translation and header/footer helpers. Only the two input-channel and two output-channel
 * writers also receive the event admin and thread pool manager. Each call creates a new set of
 * writers.
 */
package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.event.EventAdmin;

public class ViewWriterFactory {

    private ViewWriterFactory() {
        // Factory
    }

    public static Collection<PdfViewWriter> getViewWriters(PdfFontService fontService, TranslationManager translationServiceManager,
            HeaderFooterEventHelper headerFooterEventHelper, EventAdmin eventAdmin, ThreadPoolManager threadPoolManager) {
        // A HashSet keeps no insertion order, so callers must not rely on getting the writers back
        // in the order they are added below. The synchronized wrapper locks single calls, but
        // iterating the set still needs a lock on it.
        Set<PdfViewWriter> viewWriters = Collections.synchronizedSet(new HashSet<PdfViewWriter>());
        viewWriters.add(new PdfCoverViewWriter(fontService, translationServiceManager, headerFooterEventHelper));

        viewWriters.add(new PdfInputChannelsDetailsViewWriter(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin,
                threadPoolManager));
        viewWriters.add(new PdfInputChannelsViewWriter(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager));
        viewWriters.add(new PdfNotesViewWriter(fontService, translationServiceManager, headerFooterEventHelper));
        viewWriters.add(new PdfOutputChannelsDetailsViewWriter(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin,
                threadPoolManager));
        viewWriters.add(new PdfOutputChannelsViewWriter(fontService, translationServiceManager, headerFooterEventHelper, eventAdmin, threadPoolManager));
        viewWriters.add(new PdfProductsViewWriter(fontService, translationServiceManager, headerFooterEventHelper));
        return viewWriters;
    }

}
