/*
 * Publishes a mass storage peripheral service whose operations all refuse to act: writing, moving
 * and listing files each throw an exception with the UNKNOWN error code, and the availability
 * check reports no USB device.
 */
package com.welvera.osgi.fw.services.usb.impl;

import com.welvera.osgi.fw.services.usb.MassStorageFile;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralErrorCode;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * These annotations let SCR create this class as a component and publish it under the
 * MassStoragePeripheral interface it implements.
 */
@Component
@Service
public class MassStoragePeripheralImpl implements MassStoragePeripheral {

	@Override
	public void write(String fileName, String path, byte[] data) throws MassStoragePeripheralException {
		// Throws before reading any argument, so null or empty input fails the same way.
		throw new MassStoragePeripheralException("not implemented on Windows platform", MassStoragePeripheralErrorCode.UNKNOWN);
	}

	@Override
	public void moveTo(String filePath, String pathOnKey, String destinationFileName)
			throws MassStoragePeripheralException {
		throw new MassStoragePeripheralException("not implemented on Windows platform", MassStoragePeripheralErrorCode.UNKNOWN);
	}

	@Override
	public List<MassStorageFile> getFiles(String subFolder, List<String> extensions)
			throws MassStoragePeripheralException {
		throw new MassStoragePeripheralException("not implemented on Windows platform", MassStoragePeripheralErrorCode.UNKNOWN);
	}

	@Override
	public boolean isUsbDeviceAvailable() {
		// Constant false, so callers that check this first can skip the file operations, which
		// would otherwise throw.
		return false;
	}
}
