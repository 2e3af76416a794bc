package com.welvera.osgi.fw.parsing.txh.entity;

import org.joda.time.DateTime;

/**
 * What a .txh installation file tells about itself: when it was created and last modified.
 */
public class TxhInstallationInfo {

	private final DateTime creatDate;

	private final DateTime modifDate;

	/**
	 * @param creatDate
	 *            when the installation was created, or null when the file does not tell.
	 * @param modifDate
	 *            when the installation was last modified, or null when the file does not tell.
	 */
	public TxhInstallationInfo(final DateTime creatDate, final DateTime modifDate) {
		this.creatDate = creatDate;
		this.modifDate = modifDate;
	}

	public DateTime getCreatDate() {
		return creatDate;
	}

	public DateTime getModifDate() {
		return modifDate;
	}
}
