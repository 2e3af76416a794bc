package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The private datapoints of a channel of product.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "privateDatapoints", propOrder = { "datapoint" })
public class PrivateDatapoints {

	@XmlElement(name = "datapoint")
	protected List<DatapointOfChannel> datapoint;

	/**
	 * The datapoints.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the datapoint list
	 */
	public List<DatapointOfChannel> getDatapoint() {
		if (datapoint == null) {
			datapoint = new ArrayList<DatapointOfChannel>();
		}
		return this.datapoint;
	}
}
