package com.welvera.osgi.fw.parsing.txh.entity;

import org.w3c.dom.Element;

/**
 * An installation parsed from a .txh file: its information and the root element of the file, from
 * which the mapping service reads the installation's content.
 */
public class TxhInstallation {

	private final TxhInstallationInfo installationInfo;

	private final Element rootElement;

	/**
	 * @param installationInfo
	 *            what the file tells about itself.
	 * @param rootElement
	 *            the root element of the file.
	 */
	public TxhInstallation(final TxhInstallationInfo installationInfo, final Element rootElement) {
		this.installationInfo = installationInfo;
		this.rootElement = rootElement;
	}

	public TxhInstallationInfo getInstallationInfo() {
		return installationInfo;
	}

	public Element getRootElement() {
		return rootElement;
	}
}
