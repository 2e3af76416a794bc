package com.welvera.osgi.fw.services.usb;

import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.util.List;

/**
 * The USB mass storage peripheral (a USB stick) plugged into the box.
 */
public interface MassStoragePeripheral {

	/**
	 * Writes a file on the peripheral.
	 * 
	 * @param fileName
	 *            the name of the file.
	 * @param path
	 *            the folder on the peripheral, or null for its root.
	 * @param data
	 *            the content of the file.
	 * @throws MassStoragePeripheralException
	 *             when the file cannot be written.
	 */
	void write(String fileName, String path, byte[] data) throws MassStoragePeripheralException;

	/**
	 * Moves a file of the box onto the peripheral.
	 * 
	 * @param filePath
	 *            the file of the box.
	 * @param pathOnKey
	 *            the folder on the peripheral, or null for its root.
	 * @param destinationFileName
	 *            the name of the file on the peripheral.
	 * @throws MassStoragePeripheralException
	 *             when the file cannot be moved.
	 */
	void moveTo(String filePath, String pathOnKey, String destinationFileName) throws MassStoragePeripheralException;

	/**
	 * Lists the files of a folder of the peripheral.
	 * 
	 * @param subFolder
	 *            the folder on the peripheral, or null for its root.
	 * @param extensions
	 *            the extensions of the files to list, without the dot.
	 * @return the files.
	 * @throws MassStoragePeripheralException
	 *             when the folder cannot be read.
	 */
	List<MassStorageFile> getFiles(String subFolder, List<String> extensions) throws MassStoragePeripheralException;

	/**
	 * @return true when a peripheral is plugged in.
	 */
	boolean isUsbDeviceAvailable();
}
