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
 * Classe Java pour Mapping complex type.
 * 
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Mapping">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InputValue" type="{}InputValue" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="ChannelIndex" type="{http://www.w3.org/2001/XMLSchema}int" />
 *       &lt;attribute name="ProductType" type="{http://www.w3.org/2001/XMLSchema}hexBinary" />
 *       &lt;attribute name="Input" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="InputKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Output" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="OutputKey" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="OutputDefaultValue" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="Required" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * One value of an export device. Input is where the value is read in the channel: DPT (the group
 * address of the datapoint whose catalog id is InputKey), PARAM (the value of the parameter named
 * InputKey, translated through the InputValue list), CHANNEL (the channel name) or ACTIVATION.
 * Output is where it is written in the device: DPT (a group address) or PARAM (a metadata
 * property), under the name OutputKey. ChannelIndex picks the channel of a product mapping;
 * ProductType limits a channel mapping to one product.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mapping", propOrder = {
                "inputValue"
})
public class Mapping {

    @XmlElement(name = "InputValue")
    protected List<InputValue> inputValue;
    @XmlAttribute(name = "ChannelIndex")
    protected Integer channelIndex;
    @XmlAttribute(name = "ProductType")
    @XmlJavaTypeAdapter(HexBinaryAdapter.class)
    protected byte[] productType;
    @XmlAttribute(name = "Input", required = true)
    protected String input;
    @XmlAttribute(name = "InputKey")
    protected String inputKey;
    @XmlAttribute(name = "Output", required = true)
    protected String output;
    @XmlAttribute(name = "OutputKey", required = true)
    protected String outputKey;
    @XmlAttribute(name = "OutputDefaultValue")
    protected String outputDefaultValue;
    @XmlAttribute(name = "Required")
    protected Boolean required;

    /**
     * Gets the value of the inputValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the inputValue property.
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link InputValue }
     * 
     * 
     */
    public List<InputValue> getInputValue() {
        if (inputValue == null) {
            inputValue = new ArrayList<InputValue>();
        }
        return this.inputValue;
    }

    /**
     * Obtient la valeur de la propriété channelIndex.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getChannelIndex() {
        return channelIndex;
    }

    /**
     * Obtient la valeur de la propriété productType.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public byte[] getProductType() {
        return productType;
    }

    /**
     * Obtient la valeur de la propriété input.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInput() {
        return input;
    }

    /**
     * Obtient la valeur de la propriété inputKey.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInputKey() {
        return inputKey;
    }

    /**
     * Obtient la valeur de la propriété output.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutput() {
        return output;
    }

    /**
     * Obtient la valeur de la propriété outputKey.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputKey() {
        return outputKey;
    }

    /**
     * Obtient la valeur de la propriété outputDefaultValue.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOutputDefaultValue() {
        return outputDefaultValue;
    }

    /**
     * Obtient la valeur de la propriété required.
     * 
     */
    public boolean isRequired() {
        if (required == null) {
            return false;
        } else {
            return required;
        }
    }

}
