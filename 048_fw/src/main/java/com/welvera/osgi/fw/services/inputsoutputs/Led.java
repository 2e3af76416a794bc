package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * A LED of the box, with the color and the state to set it to.
 */
public class Led {

	private LedColor color;

	private LedState state;

	public void setColor(LedColor color) {
		this.color = color;
	}

	public void setState(LedState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Led [color=" + color + ", state=" + state + "]";
	}
}
