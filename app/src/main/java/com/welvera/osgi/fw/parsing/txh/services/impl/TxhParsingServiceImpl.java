package com.welvera.osgi.fw.parsing.txh.services.impl;

import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallation;
import com.welvera.osgi.fw.parsing.txh.entity.TxhInstallationInfo;
import com.welvera.osgi.fw.parsing.txh.services.TxhParsingService;
import com.welvera.osgi.fw.parsing.txh.services.exception.ParsingException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Parses a .txh installation file as an XML document. Its root element tells when the installation
 * was created and last modified, in its attributes {@link #CREAT_DATE} and {@link #MODIF_DATE}
 * (ISO 8601 dates, each optional), and holds the parts of the installation, which the mapping
 * service reads from it.
 */
@Component
@Service(value = TxhParsingService.class)
public class TxhParsingServiceImpl implements TxhParsingService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/** Attribute of the root element: when the installation was created. */
	public static final String CREAT_DATE = "CreatDate";

	/** Attribute of the root element: when the installation was last modified. */
	public static final String MODIF_DATE = "ModifDate";

	@Override
	public TxhInstallation parse(String filePath) throws ParsingException {
		Element rootElement = readRootElement(filePath);
		return new TxhInstallation(readInstallationInfo(rootElement, filePath), rootElement);
	}

	@Override
	public TxhInstallationInfo getInstallationInfo(String filePath) throws ParsingException {
		return readInstallationInfo(readRootElement(filePath), filePath);
	}

	private Element readRootElement(String filePath) throws ParsingException {
		if (filePath == null) {
			throw new ParsingException("null file path in parameter");
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			throw new ParsingException("no installation file at " + filePath);
		}
		logger.debug("TxhParsingService: parsing {}", filePath);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			return document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ParsingException("impossible to parse installation file " + filePath, e);
		}
	}

	private TxhInstallationInfo readInstallationInfo(Element rootElement, String filePath) throws ParsingException {
		return new TxhInstallationInfo(readDate(rootElement, CREAT_DATE, filePath), readDate(rootElement, MODIF_DATE,
				filePath));
	}

	/**
	 * @return the date held by the attribute, or null when the attribute is missing or empty.
	 */
	private DateTime readDate(Element rootElement, String attribute, String filePath) throws ParsingException {
		String value = rootElement.getAttribute(attribute).trim();
		if (value.isEmpty()) {
			return null;
		}
		try {
			return DateTime.parse(value);
		} catch (IllegalArgumentException e) {
			throw new ParsingException("invalid " + attribute + " '" + value + "' in installation file " + filePath, e);
		}
	}
}
