package com.welvera.easy.services.reportgenerator.pdf.font;

import com.welvera.easy.services.reportgenerator.pdf.PdfFontService;
import com.welvera.easy.services.reportgenerator.pdf.exception.FontServiceException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfStream;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to handle font in generation process.
 */
@Component(immediate = true)
@Service(value = { PdfFontService.class })
public class PdfFontServiceImpl implements PdfFontService {

	/** The Logger */
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** The fonts used for PDF document. */
	private Map<ReportFont, Map<ReportColor, Font>> fontsMap = new HashMap<ReportFont, Map<ReportColor, Font>>();

	/** The base fonts used for PDF document, by alias. */
	private Map<String, BaseFont> baseFonts = new HashMap<String, BaseFont>();

	/**
	 * Activate. Will build all base font definition.
	 * 
	 * @param ctxt
	 * @throws FontServiceException
	 */
	@Activate
	protected void activate(final ComponentContext ctxt) throws FontServiceException {
		// This is a static FontFactory setting, so it affects every font built through FontFactory
		// in this JVM, not only these.
		FontFactory.defaultEmbedding = true;
		// Caches are cleared first, so a reactivation never keeps fonts built from earlier base
		// fonts.
		loadBaseFonts(ctxt);
	}

	/**
	 * Deactivate
	 */
	@Deactivate
	protected void deactivate() {
		clearMaps();
	}

	/**
	 * Utility to clear all cached fonts.
	 */
	private void clearMaps() {
		fontsMap.clear();
		baseFonts.clear();
	}

	/**
	 * Build base fonts from the resources of the given component context's bundle.
	 * 
	 * @param ctxt
	 * @throws FontServiceException
	 */
	private void loadBaseFonts(final ComponentContext ctxt) throws FontServiceException {
		// load baseFont from Osgi resources
		clearMaps();
		// Aliases must equal the ReportFont aliases used in getFont. If this resource is missing,
		// the exception ends activation before Arial is loaded.
		loadBaseFont(ctxt, "easytool_icons", "com/welvera/easy/services/reportgenerator/pdf/font/easytool_icons.ttf");
		loadBaseFont(ctxt, "Arial", "com/welvera/easy/services/reportgenerator/pdf/font/arial.ttf");
	}

	/**
	 * Load a base font from a given font path.
	 * 
	 * @param ctxt
	 *            the component context
	 * @param fontAlias
	 *            the font alias
	 * @param fontPath
	 *            the font path
	 * @throws FontServiceException
	 */
	private void loadBaseFont(final ComponentContext ctxt, final String fontAlias, final String fontPath)
			throws FontServiceException {
		BaseFont baseFont = null;
		final URL arialResx = ctxt.getBundleContext().getBundle().getResource(fontPath);
		if (arialResx != null) {

			try {
				// Identity-H encoding with embedded glyphs lets any Unicode text render in the
				// PDF.
				baseFont = BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, BaseFont.CACHED,
						Resources.toByteArray(arialResx), null);
				baseFont.setCompressionLevel(PdfStream.BEST_COMPRESSION);
			} catch (DocumentException | IOException e) {
				// A font that fails to parse is only logged. Its alias stays unmapped, and getFont
				// then passes a null base font for it.
				logger.error("Error when building baseFont for " + fontAlias, e);
			}
			if (baseFont != null) {
				baseFonts.put(fontAlias, baseFont);
			}
		} else {
			// Unlike a parse failure, a missing resource aborts activation.
			throw new FontServiceException("No resource found for {0}", new Object[] { fontAlias });
		}
	}

	/**
	 * Retrieve a base font instance.
	 * 
	 * @param fontAlias
	 *            the font alias
	 * @return the base font, or null if none was loaded for the alias
	 */
	private BaseFont getBaseFont(final String fontAlias) {
		return baseFonts.get(fontAlias);
	}

	@Override
	public Font getFont(final ReportFont reportFont, final ReportColor fontColor) {

		// One Font instance is cached per font and color pair and returned to every caller, so
		// changing it affects all later users.
		Map<ReportColor, Font> fonts = fontsMap.get(reportFont);
		if (fonts == null) {
			fonts = new HashMap<ReportColor, Font>();
			fontsMap.put(reportFont, fonts);
		}
		Font theFont = fonts.get(fontColor);
		if (theFont == null) {
			theFont = new Font(getBaseFont(reportFont.getFontAlias()), reportFont.getFontSize(),
					reportFont.getFontStyle());
			theFont.setColor(fontColor.getBaseColor());
			fonts.put(fontColor, theFont);
		}
		return theFont;
	}
}
