/*
 * Two server states, stopped and started, carrying no integer codes.
 */
package com.welvera.easy.common;

public enum ServerState {
    STOPPED,
    
    STARTED;
}
