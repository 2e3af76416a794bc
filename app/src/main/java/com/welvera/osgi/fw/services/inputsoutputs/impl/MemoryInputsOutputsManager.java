package com.welvera.osgi.fw.services.inputsoutputs.impl;

import com.welvera.osgi.fw.services.inputsoutputs.InputsOutputsManager;
import com.welvera.osgi.fw.services.inputsoutputs.Led;
import com.welvera.osgi.fw.services.inputsoutputs.LedFunction;
import com.welvera.osgi.fw.services.inputsoutputs.exception.InputOutputException;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;

/**
 * Stand-in for the LEDs and the switches of the box, devices: the box has one LED for each
 * function, whose last set color and state are kept in memory; the switches are those of the
 * platform component that has no LED, which this one is ranked above.
 */
@Component
@Service(value = InputsOutputsManager.class)
@Property(name = "service.ranking", intValue = 100)
public class MemoryInputsOutputsManager extends InputsOutputsManagerImpl {

	private final Map<LedFunction, Led> leds = new EnumMap<LedFunction, Led>(LedFunction.class);

	public MemoryInputsOutputsManager() {
		for (LedFunction function : LedFunction.values()) {
			leds.put(function, new Led(function));
		}
	}

	@Override
	public synchronized List<Led> getLeds() {
		return new ArrayList<Led>(leds.values());
	}

	@Override
	public synchronized Led getLedByFunction(LedFunction currentFunction) {
		return leds.get(currentFunction);
	}

	@Override
	public synchronized void setLeds(List<Led> ledsState) throws InputOutputException {
		for (Led led : ledsState) {
			setLed(led);
		}
	}

	@Override
	public synchronized Led setLed(Led ledState) throws InputOutputException {
		leds.put(ledState.getFunction(), ledState);
		return ledState;
	}
}
