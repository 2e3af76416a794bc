/*
 * Carries one simulated product to REST clients as JSON. The Gson @SerializedName annotations fix
 * the wire keys, so renaming a Java field leaves the JSON unchanged, while changing an annotation
 * value changes what clients receive. SimulatedProductMapper fills it through the setters, and the
 * class computes nothing itself.
 */
package com.welvera.easy.simu.datalink.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class SimulatedProductDTO implements Serializable {

  private static final long serialVersionUID = 7841751497078974401L;

  @SerializedName("serialnumber")
  private String serialNumber;

  @SerializedName("catalogid")
  private String productCatalogReference;

  /**
   * The booleans default to false, so a product reads as unplugged, not a coupler and unaddressed
   * until a setter says otherwise.
   */
  @SerializedName("plugged")
  private boolean plugged = false;

  @SerializedName("coupler")
  private boolean coupler = false;

  @SerializedName("name")
  private String name;

  @SerializedName("isAddressed")
  private boolean isAddressed = false;

  public String getSerialNumber() {
    return serialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isAddressed() {
    return isAddressed;
  }

  public void setAddressed(boolean isAddressed) {
    this.isAddressed = isAddressed;
  }

  public void setProductCatalogReference(String ref) {
    this.productCatalogReference = ref;
  }

  public String getProductCatalogReference() {
    return productCatalogReference;
  }

  public void setPlugged(boolean value) {
    plugged = value;
  }

  public boolean getPlugged() {
    return plugged;
  }

  public void setCoupler(boolean value) {
    coupler = value;
  }

  public boolean getCoupler() {
    return coupler;
  }

}
