package com.welvera.easy.services.reportgenerator.pdf.impl;

import com.welvera.easy.services.reportgenerator.data.TXA100ReportData;
import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.HeaderFooterEventHelper;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.PdfViewWriter;
import com.welvera.easy.services.reportgenerator.pdf.viewwriter.ViewWriterFactory;
import com.welvera.easy.services.reportgenerator.utils.PdfGeneratorConstants;
import com.welvera.osgi.fw.services.reportgenerator.ReportGenerator;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.translation.TranslationManager;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF generator
 */
@Component
@Service(value = { ReportGenerator.class })
public class TXA100PdfReportGeneratorImpl implements ReportGenerator<TXA100ReportData> {

	/** The Logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Font service. */
	@Reference
	private PdfFontService fontService;

	/** The translation manager injected from OSGI */
	@Reference
	private TranslationManager translationServiceManager;

	/** The event admin. */
	@Reference
	private EventAdmin eventAdminService;

	/** The thread pool manager service. */
	@Reference
	private ThreadPoolManager threadPoolManager;

	// Built lazily by init and dropped by clean and deactivate.
	private HeaderFooterEventHelper headerFooterEventHelper;

	private ComponentContext ctxt;

	@Activate
	protected void activate(final ComponentContext ctxt) {
		logger.debug("Activate " + TXA100PdfReportGeneratorImpl.class.getCanonicalName());
		this.ctxt = ctxt;
	}

	@Deactivate
	protected void deactivate() {
		logger.debug("Deactivate " + TXA100PdfReportGeneratorImpl.class.getCanonicalName());
		headerFooterEventHelper = null;
		ctxt = null;
	}

	/**
	 * Get the document title.
	 * 
	 * @param reportData
	 *            reposrt data
	 * @return document name
	 */
	private String getDocumentTitle(final TXA100ReportData reportData) {
		// default value
		String key = "";

		// if installation name is correctly filled
		if (reportData.getInstallationReportDO() != null && reportData.getInstallationReportDO().getInstallation() != null
				&& reportData.getInstallationReportDO().getInstallation().getName() != null) {
			key = reportData.getInstallationReportDO().getInstallation().getName();
		}
		return key;
	}

	/**
	 * Create a pdf document.
	 * 
	 * @param reportData
	 *            the reportData model to build
	 * @return the built document.
	 */
	private Document createAndConfigureDocument(final TXA100ReportData reportData) {
		// These margins only hold until the first writer sets its own margins.
		final Document document = new Document(PageSize.A4, PdfGeneratorConstants.CONTENT_MARGIN.getLeft(),
				PdfGeneratorConstants.CONTENT_MARGIN.getRight(), PdfGeneratorConstants.CONTENT_MARGIN.getTop(),
				PdfGeneratorConstants.CONTENT_MARGIN.getBottom());
		if (reportData != null) {
			document.setDocumentLanguage(reportData.getLanguage());
			// We give the installation name as document title
			document.addTitle(getDocumentTitle(reportData));
		}
		return document;
	}

	/**
	 * Init all the objects needed for the generation at the service level.
	 */
	private void init() {
		if (headerFooterEventHelper == null) {
			headerFooterEventHelper = new HeaderFooterEventHelper(ctxt, fontService, translationServiceManager);
		}
	}

	/**
	 * Utility to cleanup some writers.
	 */
	private void clean() {
		headerFooterEventHelper = null;
	}

	@Override
	public synchronized byte[] generateReport(final TXA100ReportData reportData) {

		// Null report data yields an empty byte array.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		if (reportData != null) {
			// Must run before the writer list and the PdfWriter are built, since both use the
			// header/footer helper.
			init();
			// Paired with the global stop event below, which is posted even when no writer
			// matches.
			startGenerateReportStopwatchesHandler(reportData);
			final List<PdfViewWriter> writers = buildPdfViewWritersList(reportData);

			final Document document = createAndConfigureDocument(reportData);
			final PdfWriter pdfWriter = createAndConfigurePdfWriter(reportData, document, byteArrayOutputStream);
			int currentStepWeight = 0;
			// The count equals the list size, so this sums every writer's weight.
			final int totalWeight = getStepsWeight(writers, writers.size());
			final Iterator<PdfViewWriter> writerIterator = writers.iterator();

			PdfViewWriter writer = null;
			int step = 0;
			// With no matching writer the document is never opened or closed, and clean is
			// skipped.
			if (writerIterator.hasNext()) {
				writer = writerIterator.next();

				// Post-increment sums only the writers before this one. Example: weights 10, 30
				// and 60 give a total of 100, and the second writer starts at 10.
				currentStepWeight = getStepsWeight(writers, step++);
				sendProgressEvent(totalWeight, writer, currentStepWeight);
				setDocumentMargin(document, writer);

				// setMargins applies to the next page, so it is called before open here and before
				// each newPage below.
				document.open();
				addContentToDocument(writer, document, reportData, pdfWriter);

				while (writerIterator.hasNext()) {
					writer = writerIterator.next();
					currentStepWeight = getStepsWeight(writers, step++);
					sendProgressEvent(totalWeight, writer, currentStepWeight);
					setDocumentMargin(document, writer);

					document.newPage();
					addContentToDocument(writer, document, reportData, pdfWriter);
				}

				// The PDF bytes are complete only after close, so toByteArray must follow it.
				document.close();
				clean();
			}
			stopGenerateReportStopwatchesHandler(reportData);
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Get the total progress weight.
	 * 
	 * @param writers
	 *            the writers liste
	 * @param currentStepCount
	 *            current step
	 * @return the summed weight of the first currentStepCount writers
	 */
	private int getStepsWeight(final List<PdfViewWriter> writers, final int currentStepCount) {
		// A count beyond the list size simply sums every writer.
		int step = 0;
		int totalWeight = 0;
		final Iterator<PdfViewWriter> writerIterator = writers.iterator();
		while (writerIterator.hasNext() && step < currentStepCount) {
			step++;
			final PdfViewWriter writer = writerIterator.next();
			totalWeight += writer.getProgressWeight();
		}
		return totalWeight;
	}

	/**
	 * Fire a progress event.
	 * 
	 * @param totalWeight
	 *            the total weight
	 * @param writer
	 *            the writer
	 * @param weightSoFar
	 *            weight computed so far
	 */
	private void sendProgressEvent(final int totalWeight, final PdfViewWriter writer, final int weightSoFar) {
		// Integer weight times 100, then float division. With the example weights, 10 gives 10.0.
		// If every weight is 0, the result is NaN rather than an exception.
		final float progressSoFar = (float) (weightSoFar * 100) / totalWeight;
		// postEvent delivers asynchronously, so listeners may see progress after generation has
		// moved on.
		eventAdminService.postEvent(
				ReportGeneratorEventUtils.buildGenerationProgressEvent("generateReportInProgress", progressSoFar));
		// The interval spans this writer's own share, e.g. 10.0 to 40.0 for a weight of 30 out of
		// 100.
		writer.setProgressInterval(progressSoFar, (float) ((weightSoFar + writer.getProgressWeight()) * 100) / totalWeight);
	}

	/**
	 * Set document margin according to a page writer.
	 * 
	 * @param document
	 *            the document
	 * @param writer
	 *            the writer
	 */
	private void setDocumentMargin(final Document document, final PdfViewWriter writer) {
		document.setMargins(writer.getMargin().getLeft(), writer.getMargin().getRight(), writer.getMargin().getTop(),
				writer.getMargin().getBottom());
	}

	/**
	 * Stop chronometries.
	 * 
	 * @param reportData
	 */
	private void stopGenerateReportStopwatchesHandler(final TXA100ReportData reportData) {
		eventAdminService.postEvent(
				ReportGeneratorEventUtils.buildGlobalProcessStoppedEvent(computeKey(reportData), getClass().toString()));
	}

	/**
	 * Start chronometries.
	 * 
	 * @param reportData
	 */
	private void startGenerateReportStopwatchesHandler(final TXA100ReportData reportData) {
		eventAdminService.postEvent(
				ReportGeneratorEventUtils.buildGlobalProcessStartedEvent(computeKey(reportData), getClass().toString()));
	}

	/**
	 * Build the list of writers to invokes during the write step.
	 * 
	 * @param reportData
	 * @return the list of writers
	 */
	private List<PdfViewWriter> buildPdfViewWritersList(final TXA100ReportData reportData) {
		final List<PdfViewWriter> listOfWriters = new ArrayList<PdfViewWriter>();

		for (final PdfViewWriter writer : ViewWriterFactory.getViewWriters(fontService, translationServiceManager,
				headerFooterEventHelper, eventAdminService, threadPoolManager)) {
			if (writer.shouldBeAddedToReport(reportData)) {
				listOfWriters.add(writer);
			}
		}
		// PdfViewWriter's natural ordering sets the page order of the report.
		Collections.sort(listOfWriters);
		return listOfWriters;
	}

	/**
	 * Create and configure the PdfWriter component.
	 * 
	 * @param reportData
	 *            the report data
	 * @param document
	 *            the document
	 * @param byteArrayOutputStream
	 *            output stream
	 * @return the PdfWriter
	 */
	private PdfWriter createAndConfigurePdfWriter(final TXA100ReportData reportData, final Document document,
			final ByteArrayOutputStream byteArrayOutputStream) {
		PdfWriter pdfWriter = null;
		try {
			pdfWriter = PdfWriter.getInstance(document, byteArrayOutputStream);
			pdfWriter.setBoxSize("art", PdfGeneratorConstants.CONTENT_PAGE);
			pdfWriter.setPdfVersion(PdfWriter.PDF_VERSION_1_7);
			// PDF 1.7, tagging and XMP metadata are set before the document is opened.
			pdfWriter.setTagged();
			// display the document title in the viewer title bar
			pdfWriter.setViewerPreferences(131072);
			pdfWriter.createXmpMetadata();

			// Build data from installation
			headerFooterEventHelper.initializeInstallationData(reportData);
			// Registered before the document opens, so header and footer events fire from the
			// first page on.
			pdfWriter.setPageEvent(headerFooterEventHelper);
		} catch (final DocumentException e) {
			logger.error("Error during report generation : unable to create writer", e);
		}
		return pdfWriter;
	}

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.reportgenerator.ReportGenerator#getFormat() */
	@Override
	public String getFormat() {
		return "PDF";
	}

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.services.reportgenerator.ReportGenerator#getType() */
	@Override
	public String getType() {
		return "TXA100";
	}

	/**
	 * Invoke current writer to append it's data to the report.
	 * 
	 * @param currentPage the current page
	 * @param document the document
	 * @param reportData the full report datas
	 * @param pdfWriter the pdf writer in charge of building PDF.
	 */
	private void addContentToDocument(final PdfViewWriter currentPage, final Document document,
			final TXA100ReportData reportData, final PdfWriter pdfWriter) {
		// The step name is the writer's class name, so two writers of the same class share one
		// timing entry for an installation.
		startWriterStopwatchesHandler(currentPage, reportData);

		// append content
		currentPage.appendView(document, reportData, pdfWriter);

		stopWriterStopwatchesHandler(currentPage, reportData);
	}

	/**
	 * Stop chronometries.
	 * 
	 * @param writer
	 * @param reportData
	 */
	private void stopWriterStopwatchesHandler(final PdfViewWriter writer, final TXA100ReportData reportData) {
		eventAdminService.postEvent(ReportGeneratorEventUtils.buildStepStoppedEvent(computeKey(reportData),
				writer.getClass().toString()));
	}

	/**
	 * Start chronometries.
	 * 
	 * @param writer
	 * @param reportData
	 */
	private void startWriterStopwatchesHandler(final PdfViewWriter writer, final TXA100ReportData reportData) {
		eventAdminService.postEvent(ReportGeneratorEventUtils.buildStepStartedEvent(computeKey(reportData),
				writer.getClass().toString()));
	}

	/**
	 * Compute chronometries unique key based on installation id.
	 * 
	 * @param reportData
	 * @return an unique key
	 */
	private String computeKey(final TXA100ReportData reportData) {
		// default value
		String key = "";
		// if installation id is correctly filled
		if (reportData != null && reportData.getInstallationReportDO() != null
				&& reportData.getInstallationReportDO().getInstallation() != null
				&& reportData.getInstallationReportDO().getInstallation().getId() != null) {
			// Without an installation id the key is empty, so all such reports share one timing
			// entry.
			key = reportData.getInstallationReportDO().getInstallation().getId().toString();
		}
		return key;
	}

	/**
	 * Font Service binder.
	 * 
	 * @param fontService
	 *            the service to bind
	 */
	protected void bindFontService(final PdfFontService fontService) {
		this.fontService = fontService;
	}

	/**
	 * Font Service unbinder.
	 * 
	 * @param service
	 *            the service to unbind
	 */
	protected void unbindFontService(final PdfFontService service) {
		// Only the currently bound instance is cleared, so a late unbind of a replaced service
		// keeps the new one.
		if (this.fontService == service) {
			this.fontService = null;
		}
	}

	/**
	 * TranslationServiceManager binder.
	 * 
	 * @param translationServiceManager
	 *            the service to bind
	 */
	protected void bindTranslationServiceManager(final TranslationManager translationServiceManager) {
		this.translationServiceManager = translationServiceManager;
	}

	/**
	 * TranslationServiceManager unbinder.
	 * 
	 * @param manager
	 *            the service to unbind
	 */
	protected void unbindTranslationServiceManager(final TranslationManager manager) {
		if (this.translationServiceManager == manager) {
			this.translationServiceManager = null;
		}
	}

	/**
	 * EventAdmin service binder.
	 * 
	 * @param eventAdminService
	 *            the service to bind
	 */
	protected void bindEventAdminService(final EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	/**
	 * EventAdmin service unbind method.
	 */
	protected void unbindEventAdminService(final EventAdmin admin) {
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	/**
	 * ThreadPoolManager service binder.
	 * 
	 * @param threadPoolManager
	 *            the service to bind
	 */
	protected void bindThreadPoolManager(final ThreadPoolManager threadPoolManager) {
		this.threadPoolManager = threadPoolManager;
	}

	/**
	 * ThreadPoolManager service unbind method.
	 */
	protected void unbindThreadPoolManager(final ThreadPoolManager manager) {
		if (this.threadPoolManager == manager) {
			this.threadPoolManager = null;
		}
	}
}
