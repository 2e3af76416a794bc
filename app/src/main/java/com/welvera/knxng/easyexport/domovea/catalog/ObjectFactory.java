package com.welvera.knxng.easyexport.domovea.catalog;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the package. An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content.
 * It is what JAXBContext.newInstance("com.welvera.knxng.easyexport.domovea.catalog") finds to know the classes of the package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.welvera.knxng.easyexport.domovea.catalog
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DomoveaCatalog }
     * 
     */
    public DomoveaCatalog createDomoveaCatalog() {
        return new DomoveaCatalog();
    }

}
