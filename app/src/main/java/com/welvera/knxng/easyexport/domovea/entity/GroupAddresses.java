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
 *         &lt;element ref="{}GroupAddress" maxOccurs="unbounded"/>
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
                "groupAddress"
})
public class GroupAddresses {

    // The required flag is not enforced when marshalling. An empty list writes no GroupAddress
    // children at all.
    @XmlElement(name = "GroupAddress", required = true)
    protected List<GroupAddress> groupAddress;

    /**
     * Gets the value of the groupAddress property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the groupAddress property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getGroupAddress().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link GroupAddress }
     * 
     * 
     */
    public List<GroupAddress> getGroupAddress() {
        // Lazily creates the list, so callers can add entries without a null check. Code reading
        // the field directly may still see null.
        if (groupAddress == null) {
            groupAddress = new ArrayList<GroupAddress>();
        }
        return this.groupAddress;
    }

}
