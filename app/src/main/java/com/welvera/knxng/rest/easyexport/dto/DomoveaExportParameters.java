/*
 * Carries the JSON body of an automatic export: a target host, an optional port and an optional
 * language. The no-argument constructor lets JSON deserialization build it, and equals and
 * hashCode both use all three fields.
 */
package com.welvera.knxng.rest.easyexport.dto;

import java.io.Serializable;
import java.util.Objects;

public class DomoveaExportParameters implements Serializable {

	private static final long serialVersionUID = -1234959860439193189L;
	private String hostname;
	/**
	 * The value is 0 when the JSON omits it; the REST implementation sends a port only when it is
	 * above 0.
	 */
	private int port;
	private String language;
	
	public DomoveaExportParameters() {
	}
	
	public DomoveaExportParameters(String hostname, int port, String language) {
		super();
		this.hostname = hostname;
		this.port = port;
		this.language = language;
	}
	public String getHostname() {
		return hostname;
	}
	public int getPort() {
		return port;
	}		
	public String getLanguage() {
		return language;
	}
	@Override
	public final int hashCode() {
		return Objects.hash(hostname, port, language);
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DomoveaExportParameters)) {
			return false;
		}
		DomoveaExportParameters other = (DomoveaExportParameters) obj;
		boolean result = Objects.equals(hostname, other.hostname);	
		result = result && Objects.equals(port, other.port);
		result = result && Objects.equals(language, other.language);
		return result;
	}
}
