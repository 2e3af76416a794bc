package com.welvera.osgi.fw.utils.file;

import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * File helpers: safe file names, saving an uploaded stream, renaming, adding a file to a zip.
 * Also registered as a service.
 */
@Component
@Service(FileUtils.class)
public class FileUtils {

	/** Characters that a file name must not hold on any file system, and control characters. */
	private static final String FORBIDDEN_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	/**
	 * Turns a name into a file name: every forbidden character becomes '_' and the surrounding
	 * blanks are dropped.
	 *
	 * @throws ValidationException
	 *             when the name is null or no usable name is left
	 */
	public String sanitizeFileName(String fileName) {
		if (fileName == null) {
			throw new ValidationException("fileName", "the file name is null");
		}
		String sanitized = fileName.replaceAll(FORBIDDEN_CHARACTERS, "_").trim();
		if (sanitized.isEmpty() || ".".equals(sanitized) || "..".equals(sanitized)) {
			throw new ValidationException("fileName", "the file name '" + fileName + "' is not valid");
		}
		return sanitized;
	}

	/**
	 * Writes the stream to the file, replacing it if it exists; the folders are created.
	 */
	public void saveFile(InputStream inputStream, Path filePath) throws IOException {
		Path parent = filePath.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		Files.copy(inputStream, filePath, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return true when a regular file exists at that path
	 */
	public boolean fileExist(String filePath) {
		return filePath != null && new File(filePath).isFile();
	}

	/**
	 * Renames a file in its folder, replacing a file of the new name.
	 *
	 * @return the path of the renamed file
	 */
	public String renameFile(Path file, String newFileName) throws IOException {
		Path target = file.resolveSibling(newFileName);
		return Files.move(file, target, StandardCopyOption.REPLACE_EXISTING).toString();
	}

	/**
	 * Adds (or replaces) a file at the root of an existing zip file, under its own name.
	 */
	public void addFileToZipFile(File file, Path zipFile) throws IOException {
		Map<String, String> env = new HashMap<String, String>();
		env.put("create", "false");
		URI uri = URI.create("jar:" + zipFile.toAbsolutePath().toUri());
		try (FileSystem zipFileSystem = FileSystems.newFileSystem(uri, env)) {
			Path target = zipFileSystem.getPath("/" + file.getName());
			try (OutputStream out = Files.newOutputStream(target)) {
				Files.copy(Paths.get(file.getAbsolutePath()), out);
			}
		}
	}
}
