/*
 * Three relearning outcomes as plain constants with no integer codes.
 */
package com.welvera.easy.common;

public enum RelearningState {

    OK, KO, DISCOVERY_KO;
}
