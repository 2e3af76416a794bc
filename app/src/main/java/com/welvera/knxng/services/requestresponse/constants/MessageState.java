/*
 * The four states a message can be in: waiting, idle, done or in error.
 */
package com.welvera.knxng.services.requestresponse.constants;

public enum MessageState {
	WAIT, IDLE, DONE, ERROR;
}
