/*
 * Backs the peripheral interface with a folder on the local disk. activate resolves and creates
 * that folder, and every later call works on paths under it. The stick counts as plugged in only
 * while the folder is a directory. write and moveTo both build their destination through target,
 * which checks availability and creates missing subfolders. getFiles lists one level of a folder
 * and filters it by extension. Every failure surfaces as MassStoragePeripheralException with code
 * UNKNOWN.
 */
package com.welvera.osgi.fw.services.usb.impl;

import com.welvera.osgi.fw.services.usb.MassStorageFile;
import com.welvera.osgi.fw.services.usb.MassStoragePeripheral;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralErrorCode;
import com.welvera.osgi.fw.services.usb.exception.MassStoragePeripheralException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.component.ComponentContext;

/**
 * Stand-in for the box's USB stick, a device: a folder of this machine stands in for the stick,
 * which is plugged while the folder exists. The folder is the framework property
 * {@code knxbox.usb.dir}, by default {@code usb} in the data folder ({@code knxbox.data.dir}),
 * made at activation. Ranked above the platform component that reaches no device.
 */
@Component
@Service
@Property(name = "service.ranking", intValue = 100)
public class FolderMassStoragePeripheral implements MassStoragePeripheral {

	private File folder;

	@Activate
	protected void activate(ComponentContext context) {
		String path = context.getBundleContext().getProperty("knxbox.usb.dir");
		if (path == null) {
			String data = context.getBundleContext().getProperty("knxbox.data.dir");
			// With neither property set, this gives the relative path "data/usb", resolved against
			// the process working directory.
			path = new File(data == null ? "data" : data, "usb").getPath();
		}
		folder = new File(path);
		// The result of mkdirs is not checked. If creation fails, isUsbDeviceAvailable stays false
		// and every operation throws "no USB stick".
		folder.mkdirs();
	}

	@Override
	public void write(String fileName, String path, byte[] data) throws MassStoragePeripheralException {
		try {
			Files.write(target(path, fileName).toPath(), data);
		} catch (IOException e) {
			throw new MassStoragePeripheralException(e.getMessage(), MassStoragePeripheralErrorCode.UNKNOWN);
		}
	}

	@Override
	public void moveTo(String filePath, String pathOnKey, String destinationFileName)
			throws MassStoragePeripheralException {
		try {
			// REPLACE_EXISTING makes a file of the same name on the stick get overwritten instead
			// of failing the move.
			Files.move(new File(filePath).toPath(), target(pathOnKey, destinationFileName).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new MassStoragePeripheralException(e.getMessage(), MassStoragePeripheralErrorCode.UNKNOWN);
		}
	}

	@Override
	public List<MassStorageFile> getFiles(String subFolder, List<String> extensions)
			throws MassStoragePeripheralException {
		File directory = subFolder == null ? folder : new File(folder, subFolder);
		// listFiles returns null when the folder is missing or is not a directory. The next check
		// reports that case the same way as an unplugged stick.
		File[] files = directory.listFiles();
		if (!isUsbDeviceAvailable() || files == null) {
			throw new MassStoragePeripheralException("no USB stick", MassStoragePeripheralErrorCode.UNKNOWN);
		}
		List<MassStorageFile> found = new ArrayList<MassStorageFile>();
		for (File file : files) {
			String name = file.getName();
			// The extension is taken after the last dot: "a.tar.gz" gives "gz", ".profile" gives
			// "profile", and "README" gives "".
			String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
			// A null list keeps every regular file. A list entry matches with or without its
			// leading dot, so "csv" and ".csv" both work. Subfolders are skipped.
			if (file.isFile() && (extensions == null || extensions.contains(extension) || extensions.contains("." + extension))) {
				found.add(new MassStorageFile(name, file.toPath(), new DateTime(file.lastModified()), extension));
			}
		}
		return found;
	}

	@Override
	public boolean isUsbDeviceAvailable() {
		return folder.isDirectory();
	}

	private File target(String path, String fileName) throws MassStoragePeripheralException {
		if (!isUsbDeviceAvailable()) {
			throw new MassStoragePeripheralException("no USB stick", MassStoragePeripheralErrorCode.UNKNOWN);
		}
		// A null path means the root folder itself.
		File directory = path == null ? folder : new File(folder, path);
		directory.mkdirs();
		return new File(directory, fileName);
	}
}
