package com.welvera.knxng.easyexport.domovea.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour anonymous complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DomoveaMapping" type="{}DomoveaMapping" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * The root of the mapping catalog (mapping/MappingCatalog.xml): the mappings of products (kind 1)
 * and channels (kind 0) to export devices, searched in document order.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
                "domoveaMapping"
})
@XmlRootElement(name = "DomoveaCatalog")
public class DomoveaCatalog {

    @XmlElement(name = "DomoveaMapping")
    protected List<DomoveaMapping> domoveaMapping;

    /**
     * Gets the value of the domoveaMapping property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the domoveaMapping property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link DomoveaMapping }
     * 
     * 
     */
    public List<DomoveaMapping> getDomoveaMapping() {
        if (domoveaMapping == null) {
            domoveaMapping = new ArrayList<DomoveaMapping>();
        }
        return this.domoveaMapping;
    }

}
