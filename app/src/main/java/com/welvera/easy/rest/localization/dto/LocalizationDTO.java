/*
 * Carries a localization's state, duration, visualization flag and visualized channel id as a
 * serializable value, with Gson names for the last two. Equality and hashing look only at state
 * and duration, so two instances that differ only in visualization or channel id are equal. The
 * two shorter constructors leave the flag false and the channel id null.
 */
package com.welvera.easy.rest.localization.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public final class LocalizationDTO implements Serializable {

	/**
	 * Serial version UID with the visualization. 
	 */
	private static final long serialVersionUID = 1725787287863364155L;

    @SuppressWarnings("unused")
    private int state;
    @SuppressWarnings("unused")
    private int duration;	

	/**
	 * Gson reads and writes this field under the all-lower-case key rather than the Java field
	 * name.
	 */
	@SerializedName("isvisualization")
    private boolean isVisualization;
	
	@SerializedName("visualizedchannelid")
	private String visualizedChannelId;
	
	public boolean isVisualization() {
		return isVisualization;
	}

	public void setVisualization(boolean isVisualization) {
		this.isVisualization = isVisualization;
	}

	public LocalizationDTO(int state, int duration) {
        super();
        this.state = state;
        this.duration = duration;
    }
	
	public LocalizationDTO(int state, int duration, boolean isVisualization) {
        super();
        this.state = state;
        this.duration = duration;
        this.isVisualization = isVisualization;
    }

	public LocalizationDTO(int state, int duration, boolean isVisualization, Long visualizedChannelId) {
        super();
        this.state = state;
        this.duration = duration;
        this.isVisualization = isVisualization;
        
        // A null channel id is stored as an empty string, so this constructor never leaves the
        // field null; for example 42L is stored as "42".
        if(visualizedChannelId != null)
        	this.visualizedChannelId = String.valueOf(visualizedChannelId);
        else
        	this.visualizedChannelId = "";
    }

    public int getState() {
        return state;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(state, duration);        
    }
    
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj instanceof LocalizationDTO == false) {
            return false;
        }
        LocalizationDTO dto = (LocalizationDTO)obj;
        boolean result = false;
        // The int fields are autoboxed for Objects.equals, so the result is plain value equality
        // of state and then duration.
        result = Objects.equals(state, dto.state);
        result &= Objects.equals(duration, dto.duration);
        return result;
    }

	public String getVisualizedChannelId() {
		return visualizedChannelId;
	}	
}
