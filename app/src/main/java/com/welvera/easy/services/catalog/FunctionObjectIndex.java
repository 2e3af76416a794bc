package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The object index of each function (AJS) of a channel of product.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "functionObjectIndex", propOrder = { "objectIndex" })
public class FunctionObjectIndex {

	@XmlElement(name = "objectIndex")
	protected List<FunctionObjectIndex.ObjectIndex> objectIndex;

	/**
	 * The object indexes.
	 * <p>The live list, never null: JAXB fills it while unmarshalling and changes to it
	 * change the catalog.</p>
	 *
	 * @return the objectIndex list
	 */
	public List<FunctionObjectIndex.ObjectIndex> getObjectIndex() {
		if (objectIndex == null) {
			objectIndex = new ArrayList<FunctionObjectIndex.ObjectIndex>();
		}
		return this.objectIndex;
	}

	/**
	 * The object index of one function; a value of 00 marks a function that the channel does not
	 * offer.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ObjectIndex {

		@XmlAttribute(name = "ajs")
		protected Integer ajs;
		@XmlValue
		@XmlJavaTypeAdapter(HexBinaryAdapter.class)
		@XmlSchemaType(name = "hexBinary")
		protected byte[] value;

		/**
		 * The AJS value of the function.
		 *
		 * @return the AJS value of the function
		 */
		public Integer getAjs() {
			return ajs;
		}

		/**
		 * The object index.
		 *
		 * @return the object index
		 */
		public byte[] getValue() {
			return value;
		}
	}
}
