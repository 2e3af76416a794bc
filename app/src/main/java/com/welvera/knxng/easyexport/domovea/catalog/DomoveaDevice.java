package com.welvera.knxng.easyexport.domovea.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour DomoveaDevice complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="DomoveaDevice">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Mappings" minOccurs="0">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="Mapping" type="{}Mapping" maxOccurs="unbounded"/>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="BasicType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * An export device: its basic type, written as is in the export file, and how its group
 * addresses and properties are read from the channels.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomoveaDevice", propOrder = {
                "mappings"
})
public class DomoveaDevice {

    @XmlElement(name = "Mappings")
    protected DomoveaDevice.Mappings mappings;
    @XmlAttribute(name = "BasicType", required = true)
    protected String basicType;

    /**
     * Obtient la valeur de la propriété mappings.
     * 
     * @return
     *     possible object is
     *     {@link DomoveaDevice.Mappings }
     *     
     */
    public DomoveaDevice.Mappings getMappings() {
        return mappings;
    }

    /**
     * Obtient la valeur de la propriété basicType.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBasicType() {
        return basicType;
    }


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
     *         &lt;element name="Mapping" type="{}Mapping" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
                    "mapping"
    })
    public static class Mappings {

        @XmlElement(name = "Mapping", required = true)
        protected List<Mapping> mapping;

        /**
         * Gets the value of the mapping property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the mapping property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link Mapping }
         * 
         * 
         */
        public List<Mapping> getMapping() {
            if (mapping == null) {
                mapping = new ArrayList<Mapping>();
            }
            return this.mapping;
        }

    }

}
