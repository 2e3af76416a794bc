package com.welvera.easy.channel;

/**
 * Connection code of a datapoint, taken from the catalog. An input and an output datapoint can be
 * linked when they share a code; two codes are equal when their values are.
 */
public class ConnectionCode {

	private int code;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConnectionCode)) {
			return false;
		}
		return code == ((ConnectionCode) obj).code;
	}

	@Override
	public String toString() {
		return "ConnectionCode [code=" + code + "]";
	}
}
