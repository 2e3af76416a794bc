package com.welvera.easy.services.catalog;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry of the catalog model. A {@code JAXBContext} made from this class knows every type
 * of the model, and unmarshals the {@code catalog} root element of {@code catalog_Extract.xml} as
 * a {@code JAXBElement<Catalog>}.
 */
@XmlRegistry
public class ObjectFactory {

	private static final QName CATALOG_QNAME = new QName("", "catalog");

	/**
	 * Creates an empty catalog.
	 *
	 * @return a new {@link Catalog}
	 */
	public Catalog createCatalog() {
		return new Catalog();
	}

	/**
	 * Wraps a catalog as the {@code catalog} root element.
	 *
	 * @param value the catalog
	 * @return the root element holding the catalog
	 */
	@XmlElementDecl(namespace = "", name = "catalog")
	public JAXBElement<Catalog> createCatalog(Catalog value) {
		return new JAXBElement<Catalog>(CATALOG_QNAME, Catalog.class, null, value);
	}

}
