package com.welvera.osgi.fw.services.usb.exception;

/**
 * Why an operation on the USB mass storage peripheral failed.
 */
public enum MassStoragePeripheralErrorCode {

	UNKNOWN
}
