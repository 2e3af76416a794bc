package com.welvera.knxng.easyexport.domovea.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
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
 *         &lt;element ref="{}MetaDataProperty" maxOccurs="unbounded"/>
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
                "metaDataProperty"
})
public class MetadataProperties {

    // Required is not checked on marshal. An empty or never-created list produces no
    // MetaDataProperty elements.
    @XmlElement(name = "MetaDataProperty", required = true)
    protected List<MetaDataProperty> metaDataProperty;

    /**
     * Gets the value of the metaDataProperty property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the metaDataProperty property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMetaDataProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link MetaDataProperty }
     * 
     * 
     */
    public List<MetaDataProperty> getMetaDataProperty() {
        // Created on first call, so the getter never returns null, while the raw field can be null
        // after construction or unmarshalling.
        if (metaDataProperty == null) {
            metaDataProperty = new ArrayList<MetaDataProperty>();
        }
        return this.metaDataProperty;
    }

}
