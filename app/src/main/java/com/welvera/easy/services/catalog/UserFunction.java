package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A user function of the catalog.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "userFunction", propOrder = {})
public class UserFunction {

	@XmlAttribute(name = "id")
	protected Integer id;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "categoryid")
	protected int categoryid;
	@XmlAttribute(name = "asciiCode")
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] asciiCode;

	/**
	 * The id of the user function.
	 *
	 * @return the id of the user function
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * The name of the user function.
	 *
	 * @return the name of the user function
	 */
	public String getName() {
		return name;
	}

	/**
	 * The category id of the user function (see Category).
	 *
	 * @return the category id of the user function (see Category)
	 */
	public int getCategoryid() {
		return categoryid;
	}

	/**
	 * The icon code of the user function.
	 *
	 * @return the icon code of the user function
	 */
	public byte[] getAsciiCode() {
		return asciiCode;
	}
}
