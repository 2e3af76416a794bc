package com.welvera.osgi.fw.services.inputsoutputs;

/**
 * A LED of the box, known by its function, with the color and the state to set it to.
 */
public class Led {

	private final LedFunction function;

	private LedColor color;

	private LedState state;

	public Led(LedFunction function) {
		this.function = function;
	}

	public LedFunction getFunction() {
		return function;
	}

	public void setColor(LedColor color) {
		this.color = color;
	}

	public void setState(LedState state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Led [function=" + function + ", color=" + color + ", state=" + state + "]";
	}
}
