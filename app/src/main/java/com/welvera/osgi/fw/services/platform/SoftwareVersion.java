/*
 * Holds the operating system, JVM, software and vendor strings that
 * PlatformManager.getSoftwareVersion returns. Its fields are filled one at a time through setters,
 * so a new instance has every field null until it is set.
 */
package com.welvera.osgi.fw.services.platform;

/**
 * The versions of the operating system, the JVM and the software, with the vendor information.
 */
public class SoftwareVersion {

	private String osName;

	private String osVersion;

	private String jvmVersion;

	private String softwareName;

	private String softwareVersion;

	private String vendor;

	private String vendorInfo;

	private String vendorURL;

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setJvmVersion(String jvmVersion) {
		this.jvmVersion = jvmVersion;
	}

	public void setSoftwareName(String softwareName) {
		this.softwareName = softwareName;
	}

	/**
	 * The software version is the only field with a getter; the other fields come out only through
	 * toString.
	 */
	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVendorInfo(String vendorInfo) {
		this.vendorInfo = vendorInfo;
	}

	public void setVendorURL(String vendorURL) {
		this.vendorURL = vendorURL;
	}

	@Override
	public String toString() {
		// Joins the fields by string concatenation, so a field that was never set prints as the
		// text null, e.g. "osName=null" when setOsName was not called.
		return "SoftwareVersion [osName=" + osName + ", osVersion=" + osVersion + ", jvmVersion=" + jvmVersion
				+ ", softwareName=" + softwareName + ", softwareVersion=" + softwareVersion + ", vendor=" + vendor
				+ ", vendorInfo=" + vendorInfo + ", vendorURL=" + vendorURL + "]";
	}
}
