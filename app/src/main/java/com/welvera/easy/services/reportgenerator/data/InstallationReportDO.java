/*
 * Flattens an installation into single-value getters for the report: project number, modification
 * date, and the customer's name, phone, email and address lines. Each getter walks from the
 * installation to the customer and then to the address through the two private helpers, stopping
 * at the first null, so report templates read the fields without checks of their own.
 */
package com.welvera.easy.services.reportgenerator.data;

import com.welvera.knxng.services.installation.entity.Address;
import com.welvera.knxng.services.installation.entity.Customer;
import com.welvera.knxng.services.installation.entity.Installation;

import org.joda.time.DateTime;

/**
 * The installation in the report, with the contact details of its customer. A missing customer
 * or address gives null details.
 */
public class InstallationReportDO {

	/**
	 * May be null, since the constructor takes it unchecked, so every getter tests it before use.
	 */
	private final Installation installation;

	/**
	 * @param installation
	 *            the installation of the report
	 */
	public InstallationReportDO(final Installation installation) {
		this.installation = installation;
	}

	public Installation getInstallation() {
		return installation;
	}

	/**
	 * @return the contract (project) number of the installation
	 */
	public String getContractNumber() {
		return installation == null ? null : installation.getProjectNumber();
	}

	public DateTime getModificationDate() {
		return installation == null ? null : installation.getModificationDate();
	}

	public String getCustomerName() {
		return getCustomer() == null ? null : getCustomer().getName();
	}

	public String getPhoneNumber() {
		return getCustomer() == null ? null : getCustomer().getPhoneNumber();
	}

	public String getEmail() {
		return getCustomer() == null ? null : getCustomer().getEmail();
	}

	public String getAddress1() {
		return getAddress() == null ? null : getAddress().getFirst();
	}

	public String getAddress2() {
		return getAddress() == null ? null : getAddress().getSecond();
	}

	public String getZipCode() {
		return getAddress() == null ? null : getAddress().getPostalCode();
	}

	public String getCity() {
		return getAddress() == null ? null : getAddress().getCity();
	}

	/**
	 * Nothing is cached: each call reads the customer from the installation again, so a getter
	 * such as getCity, going through getAddress, reads it several times per call.
	 */
	private Customer getCustomer() {
		return installation == null ? null : installation.getCustomer();
	}

	private Address getAddress() {
		return getCustomer() == null ? null : getCustomer().getAddress();
	}
}
