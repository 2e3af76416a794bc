package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The private parameters of a channel of product, written together in one block.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "privateParameters", propOrder = { "parameter" })
public class PrivateParameters {

	@XmlAttribute(name = "defaultValues")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] defaultValues;
	@XmlAttribute(name = "parameterSize")
	protected int parameterSize;
	@XmlElement(name = "parameter")
	protected List<ParameterOfChannel> parameter;

	/**
	 * The default values of the whole block.
	 *
	 * @return the default values of the whole block
	 */
	public byte[] getDefaultValues() {
		return defaultValues;
	}

	/**
	 * The size of the block.
	 *
	 * @return the size of the block
	 */
	public int getParameterSize() {
		return parameterSize;
	}

	/**
	 * The parameters.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the parameter list
	 */
	public List<ParameterOfChannel> getParameter() {
		if (parameter == null) {
			parameter = new ArrayList<ParameterOfChannel>();
		}
		return this.parameter;
	}
}
