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
 * Classe Java pour Function complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Function">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DomoveaDevices">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="DomoveaDevice" type="{}DomoveaDevice" maxOccurs="unbounded"/>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="AJS" type="{http://www.w3.org/2001/XMLSchema}int" default="0" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * AJS is the function of the channel (the value of the function parameter of a generic channel)
 * whose export devices are listed.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Function", propOrder = {
                "domoveaDevices"
})
public class Function {

    @XmlElement(name = "DomoveaDevices", required = true)
    protected Function.DomoveaDevices domoveaDevices;
    @XmlAttribute(name = "AJS")
    protected Integer ajs;

    /**
     * Obtient la valeur de la propriété domoveaDevices.
     * 
     * @return
     *     possible object is
     *     {@link Function.DomoveaDevices }
     *     
     */
    public Function.DomoveaDevices getDomoveaDevices() {
        return domoveaDevices;
    }

    /**
     * Obtient la valeur de la propriété ajs.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getAJS() {
        if (ajs == null) {
            return 0;
        } else {
            return ajs;
        }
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
     *         &lt;element name="DomoveaDevice" type="{}DomoveaDevice" maxOccurs="unbounded"/>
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
                    "domoveaDevice"
    })
    public static class DomoveaDevices {

        @XmlElement(name = "DomoveaDevice", required = true)
        protected List<DomoveaDevice> domoveaDevice;

        /**
         * Gets the value of the domoveaDevice property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the domoveaDevice property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link DomoveaDevice }
         * 
         * 
         */
        public List<DomoveaDevice> getDomoveaDevice() {
            if (domoveaDevice == null) {
                domoveaDevice = new ArrayList<DomoveaDevice>();
            }
            return this.domoveaDevice;
        }

    }

}
