/*
 * Carries one flag, whether the wizard has been browsed, between JSON and Java, with Gson reading
 * and writing it under the key "hasbrowsedwizard". Equality and hash code both depend only on that
 * flag, so any two instances holding the same value compare equal and hash alike.
 */
package com.welvera.knxng.rest.usersettings.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class UserSettingsDTO implements Serializable {

    private static final long serialVersionUID = -8716338049791133466L;

    @SerializedName(value = "hasbrowsedwizard")
    private boolean hasBrowsedWizard;

    public boolean isHasBrowsedWizard(){
        return hasBrowsedWizard;
    }

    public void setHasBrowsedWizard(boolean hasBrowsedWizard){
        this.hasBrowsedWizard = hasBrowsedWizard;
    }


    @Override
    public int hashCode() {
        return Objects.hash(hasBrowsedWizard);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj){
            return true;
        }

        if(obj == null){
            return false;
        }

        if(!(obj instanceof  UserSettingsDTO)){
            return false;
        }

        UserSettingsDTO other = (UserSettingsDTO) obj;

        // Objects.equals boxes both booleans and compares them by value, so the result is the same
        // as comparing the two flags directly.
        return Objects.equals(hasBrowsedWizard, other.hasBrowsedWizard);
    }




}
