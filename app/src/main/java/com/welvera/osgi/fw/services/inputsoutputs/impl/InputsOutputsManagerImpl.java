/*
 * Registers an OSGi component as InputsOutputsManager that reaches no hardware and holds no state,
 * so call order is irrelevant. Reads return fixed answers: no LEDs, no LED for any function, an
 * ONLINE front switch, a NONE network switch and null file paths. Both LED writes throw
 * InputOutputException.
 */
package com.welvera.osgi.fw.services.inputsoutputs.impl;

import com.welvera.osgi.fw.services.inputsoutputs.AbstractLedFilePaths;
import com.welvera.osgi.fw.services.inputsoutputs.FrontSwitchState;
import com.welvera.osgi.fw.services.inputsoutputs.InputsOutputsManager;
import com.welvera.osgi.fw.services.inputsoutputs.Led;
import com.welvera.osgi.fw.services.inputsoutputs.LedFunction;
import com.welvera.osgi.fw.services.inputsoutputs.NetworkSwitchState;
import com.welvera.osgi.fw.services.inputsoutputs.exception.InputOutputException;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(value = InputsOutputsManager.class)
public class InputsOutputsManagerImpl implements InputsOutputsManager {

    @Override
    public List<Led> getLeds() {
        // A new empty list on every call, so a caller that adds to it changes nothing shared.
        return new ArrayList<Led>();
    }

    @Override
    public Led getLedByFunction(LedFunction currentFunction) {
        // Null for every function, so callers must check the result before use.
        return null;
    }

    @Override
    public void setLeds(List<Led> ledsState) throws InputOutputException {
        // Throws before reading the list, so a null or empty argument fails the same way.
        throw new InputOutputException("not implemented on Windows platform");
    }

    @Override
    public Led setLed(Led ledState) throws InputOutputException {
        throw new InputOutputException("not implemented on Windows platform");
    }

    @Override
    public FrontSwitchState getFrontSwitchState() {
        return FrontSwitchState.ONLINE;
    }

    @Override
    public NetworkSwitchState getNetworkSwitchState() {
        return NetworkSwitchState.NONE;
    }

    @Override
    public AbstractLedFilePaths getLedsFilePaths() {
        return null;
    }

}
