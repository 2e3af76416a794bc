/*
 * A channel marked as a device from construction on, with no function parameter and no user
 * function id: both getters return null.
 */
package com.welvera.easy.channel;

public final class DeviceChannel extends AbstractBasicChannel {
	private static final long serialVersionUID = 2444034232774479756L;
	
	public DeviceChannel(Long id) {
		super(id);
		this.setDevice(true);
	}

	
	@Override
	public Parameter getFunctionParameter() {
		return null;
	}

	@Override
	public Integer getUserFunctionId() {
		return null;
	}

	

}
