package com.welvera.easy.services.localization.entity;

/**
 * Localization mode contains state and duration of localization mode.
 */
public class Localization {

	/* Current state of localization mode, TRUE localization mode is active, FALSE otherwise. */
	private boolean state = false;
	/* The time out active for location mode. */
	private int durationLoc = 0;
	/* Current state of visualization mode, TRUE visualization mode is active, FALSE otherwise. */
	private boolean isVisualization;
	
	
	/**
	 * Constructor creates a {@link Localization} instance with state and duration.
	 * @param state The state of localization mode
	 * @param duration The duration of localization mode
	 */
	public Localization(boolean state, int duration) {
		// Leaves the visualization flag false.
		super();
		this.state = state;
		// The duration is stored as given, with no check on zero or negative values.
		this.durationLoc = duration;
	}
	
	/**
	 * Constructor creates a {@link Localization} instance with state, duration and mode.
	 * @param state The state of localization mode
	 * @param duration The duration of localization mode
	 * @param isVisualization The mode isVisualization
	 */
	public Localization(boolean state, int duration, boolean isVisualization) {
		super();
		this.state = state;
		this.durationLoc = duration;
		this.isVisualization = isVisualization;
	}
	
	/**
	 * Gets the state value.
	 * @return The state of localization mode
	 */
	public boolean getState() {
		return state;
	}
	/**
	 * Sets the state value.
	 * @param state The state of localization mode
	 */
	public void setState(boolean state) {
		// State, duration and visualization flag are set independently, so a change to one never
		// resets the others.
		this.state = state;
	}
	/**
	 * Gets the duration value.
	 * @return The duration of localization mode
	 */
	public int getDuration() {
		return durationLoc;
	}
	/**
	 * Sets the duration value.
	 * @param duration The duration of localization mode
	 */
	public void setDuration(int duration) {
		this.durationLoc = duration;
	}
	
	/**
	 * Gets the mode isVisualization value.
	 * @return The isVisualization of localization mode
	 */
	public boolean isVisualization() {
		return this.isVisualization;
	}
	/**
	 * Sets the mode value.
	 * @param isVisualization The mode isVisualization
	 */
	public void setVisualization(boolean isVisualization) {
		this.isVisualization = isVisualization;
	}
	
	
}
