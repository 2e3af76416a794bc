package com.welvera.easy.channel;

/**
 * Restart needed by a product after a parameter is written: none, or a restart sent with a low or
 * a high priority.
 */
public enum RestartType {
	NONE, LOW_PRIORITY, HIGH_PRIORITY
}
