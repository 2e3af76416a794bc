package com.welvera.knxng.easyexport.domovea.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Classe Java pour DomoveaMapping complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="DomoveaMapping">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Functions">
 *           &lt;complexType>
 *             &lt;sequence>
 *               &lt;element name="Function" type="{}Function" maxOccurs="unbounded"/>
 *             &lt;/sequence>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="Kind" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="Type" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="Code" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="Version" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="DeviceType" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * Kind 0 maps a channel: Type is its 6 byte channel catalog reference, Code its 2 byte channel
 * code and Version its 2 byte channel version. Kind 1 maps a product: Type is its 5 byte product
 * catalog reference, DeviceType its 2 byte device type and Version its application version on 2
 * bytes.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DomoveaMapping", propOrder = {
                "functions"
})
public class DomoveaMapping {

    @XmlElement(name = "Functions", required = true)
    protected DomoveaMapping.Functions functions;
    @XmlAttribute(name = "Kind", required = true)
    protected int kind;
    @XmlAttribute(name = "Type")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] type;
    @XmlAttribute(name = "Code")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] code;
    @XmlAttribute(name = "Version")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] version;
    @XmlAttribute(name = "DeviceType")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] deviceType;

    /**
     * Obtient la valeur de la propriété functions.
     * 
     * @return
     *     possible object is
     *     {@link DomoveaMapping.Functions }
     *     
     */
    public DomoveaMapping.Functions getFunctions() {
        return functions;
    }

    /**
     * Obtient la valeur de la propriété kind.
     * 
     */
    public int getKind() {
        return kind;
    }

    /**
     * Obtient la valeur de la propriété type.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getType() {
        return type;
    }

    /**
     * Obtient la valeur de la propriété code.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getCode() {
        return code;
    }

    /**
     * Obtient la valeur de la propriété version.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getVersion() {
        return version;
    }

    /**
     * Obtient la valeur de la propriété deviceType.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getDeviceType() {
        return deviceType;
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
     *         &lt;element name="Function" type="{}Function" maxOccurs="unbounded"/>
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
                    "function"
    })
    public static class Functions {

        @XmlElement(name = "Function", required = true)
        protected List<Function> function;

        /**
         * Gets the value of the function property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the function property.
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link Function }
         * 
         * 
         */
        public List<Function> getFunction() {
            if (function == null) {
                function = new ArrayList<Function>();
            }
            return this.function;
        }

    }

}
