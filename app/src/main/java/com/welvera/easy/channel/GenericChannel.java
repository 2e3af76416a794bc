/*
 * A channel whose function is chosen by writing a number into a function parameter, which must be
 * set through setFunctionParameter before setFunction, or setFunction throws ChannelException.
 */
package com.welvera.easy.channel;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;

public class GenericChannel extends AbstractBasicChannel {
	private Parameter functionParameter;

	public GenericChannel(Long id) {
        super(id);
        this.subunit = ChannelConstants.CHANNEL_DEFAULT_SUBUNIT;

    }

	public void setFunction(Integer ajs, int userFunctionId) throws ChannelException {

		if (ajs == null) {
			throw new ChannelException("No value to set to function parameter", ChannelExceptionCode.PARAMETER_ERROR);
		}

		if(functionParameter == null) {
			throw new ChannelException("No function parameter in  channel", ChannelExceptionCode.PARAMETER_ERROR);

		} else {
			// Both checks run first, so a failed call changes neither the user function id nor the
			// parameter value.
			setUserFunctionId(userFunctionId);
			functionParameter.setValue(ajs.toString());
		}
	}

	public void setFunction(Integer ajs, Integer userFunctionId, Integer subunit) throws ChannelException{
	    // A null userFunctionId throws NullPointerException on unboxing; the sub-unit changes only
	    // after setFunction succeeds.
	    setFunction(ajs, userFunctionId.intValue());
        this.setSubunit(subunit);
    }

	@Override
	public Parameter getFunctionParameter() {
		return functionParameter;
	}

	public void setFunctionParameter(Parameter functionParameter) {
		this.functionParameter = functionParameter;
	}

	@Override
	public boolean isGenericChannel() {
		return true;
	}

	public Integer getAjs(){
		// setFunction stores ajs as text, for example 5 as "5", and this reads it back as 5; with
		// no parameter or no value the result is 0.
		Integer currentAjs = 0;
		if(functionParameter != null && functionParameter.getValue() != null) {
			currentAjs = functionParameter.getValue().intValue();
		}

		return currentAjs;
	}
}
