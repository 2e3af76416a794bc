package com.welvera.easy.services.reportgenerator.pdf.viewwriter;

/**
 * The views of the PDF report, in the order of their pages.
 */
public enum ViewWriterOrder {
	COVER, PRODUCTS, INPUT_CHANNELS, OUTPUTCHANNELS, INPUT_CHANNELS_DETAILS, OUTPUT_CHANNELS_DETAILS, NOTES;
}
