package com.welvera.knxng.easyexport.domovea.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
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
 *         &lt;element ref="{}Groups"/>
 *         &lt;element ref="{}Devices"/>
 *       &lt;/sequence>
 *       &lt;attribute name="Version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ContractID" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
                "groups",
                "devices"
})
@XmlRootElement(name = "HouseConfiguration")
public class HouseConfiguration {

    @XmlElement(name = "Groups", required = true)
    protected Groups groups;
    // Groups and Devices are written in propOrder order, groups first. Both start null, and a null
    // one is left out of the output even though it is marked required.
    @XmlElement(name = "Devices", required = true)
    protected Devices devices;
    // Version starts null, and the attribute is not written until it is set.
    @XmlAttribute(name = "Version", required = true)
    protected String version;
    // This is a long because xs:unsignedInt ranges from 0 to 4294967295, which does not fit in an
    // int.
    @XmlAttribute(name = "ContractID", required = true)
    protected long contractID;

    /**
     * Obtient la valeur de la propriété groups.
     * 
     * @return
     *     possible object is
     *     {@link Groups }
     *     
     */
    public Groups getGroups() {
        return groups;
    }

    /**
     * Définit la valeur de la propriété groups.
     * 
     * @param value
     *     allowed object is
     *     {@link Groups }
     *     
     */
    public void setGroups(Groups value) {
        this.groups = value;
    }

    /**
     * Obtient la valeur de la propriété devices.
     * 
     * @return
     *     possible object is
     *     {@link Devices }
     *     
     */
    public Devices getDevices() {
        return devices;
    }

    /**
     * Définit la valeur de la propriété devices.
     * 
     * @param value
     *     allowed object is
     *     {@link Devices }
     *     
     */
    public void setDevices(Devices value) {
        this.devices = value;
    }

    /**
     * Obtient la valeur de la propriété version.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Définit la valeur de la propriété version.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Obtient la valeur de la propriété contractID.
     * 
     */
    public long getContractID() {
        return contractID;
    }

    /**
     * Définit la valeur de la propriété contractID.
     * 
     */
    public void setContractID(long value) {
        this.contractID = value;
    }

}
