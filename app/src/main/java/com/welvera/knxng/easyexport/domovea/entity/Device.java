package com.welvera.knxng.easyexport.domovea.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour Device complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Device">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="GroupAddresses" type="{}GroupAddresses"/>
 *         &lt;element name="MetadataProperties" type="{}MetadataProperties"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ID" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="BasicType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Device", propOrder = {
                "groupAddresses",
                "metadataProperties"
})
public class Device {

    @XmlElement(name = "GroupAddresses", required = true)
    protected GroupAddresses groupAddresses;
    @XmlElement(name = "MetadataProperties", required = true)
    protected MetadataProperties metadataProperties;
    // The id is the one listed by the DevicesInGroup of the groups holding the device.
    @XmlAttribute(name = "ID", required = true)
    protected int id;
    @XmlAttribute(name = "BasicType", required = true)
    protected String basicType;
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "Description")
    protected String description;

    /**
     * Obtient la valeur de la propriété groupAddresses.
     * 
     * @return
     *     possible object is
     *     {@link GroupAddresses }
     *     
     */
    public GroupAddresses getGroupAddresses() {
        return groupAddresses;
    }

    /**
     * Définit la valeur de la propriété groupAddresses.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupAddresses }
     *     
     */
    public void setGroupAddresses(GroupAddresses value) {
        this.groupAddresses = value;
    }

    /**
     * Obtient la valeur de la propriété metadataProperties.
     * 
     * @return
     *     possible object is
     *     {@link MetadataProperties }
     *     
     */
    public MetadataProperties getMetadataProperties() {
        return metadataProperties;
    }

    /**
     * Définit la valeur de la propriété metadataProperties.
     * 
     * @param value
     *     allowed object is
     *     {@link MetadataProperties }
     *     
     */
    public void setMetadataProperties(MetadataProperties value) {
        this.metadataProperties = value;
    }

    /**
     * Obtient la valeur de la propriété id.
     * 
     */
    public int getId() {
        return id;
    }

    /**
     * Définit la valeur de la propriété id.
     * 
     */
    public void setId(int value) {
        this.id = value;
    }

    /**
     * Définit la valeur de la propriété basicType.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBasicType(String value) {
        this.basicType = value;
    }

    /**
     * Définit la valeur de la propriété name.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Définit la valeur de la propriété description.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
