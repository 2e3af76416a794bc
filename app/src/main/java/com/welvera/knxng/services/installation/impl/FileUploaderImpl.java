/*
 * Accepts an uploaded stream and its filename and turns it into an installation through the
 * installation manager. An upload is refused once ten installations exist; otherwise the stream is
 * written to a uniquely named file under /tmp and described by an InstallationArchive. The manager
 * gets that archive, and the temporary file is then deleted in a finally block whether
 * registration succeeded or threw. The manager and the file helper are injected as component
 * references, and each one's bind and unbind methods keep its field current.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.knxng.services.installation.FileUploader;
import com.welvera.knxng.services.installation.InstallationManagerAdmin;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.osgi.fw.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Published as the FileUploader service, so callers get this component instead of constructing it.
 */
@Component
@Service(FileUploader.class)
public class FileUploaderImpl implements FileUploader {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Together these constants build paths of the form /tmp/tmpFile-<uuid>.<extension>.
	 */
	protected static final String FILE_EXTENSION_SEPARATOR = ".";
	protected static final String TMP_FOLDER = "/tmp";
	protected static final String TMP_FILE_NAME = "tmpFile";

	@Reference
	private InstallationManagerAdmin installationManagerAdmin;

	@Reference
	private FileUtils fileUtils;

	@Override
	public String upload(final InputStream fileInputStream, final String filename) throws InstallationException {

		String installationId = null;

		// at most 10 installations may exist at a time
		if (installationManagerAdmin.getInstallations().size() >= 10) {
			// The limit is checked before anything is written, so a refused upload leaves no file
			// behind.
			throw new InstallationValidationException("the maximum number of the installations reaches");
		}

		// Set only after the write returns, so a failed write hands null to the cleanup, which
		// then does nothing.
		Path tmpPath = null;
		try {
			// Only the extension of the sanitized name is kept, e.g. "plan.zip" gives
			// /tmp/tmpFile-<uuid>.zip, and a name without a dot gives /tmp/tmpFile-<uuid>.
			final String extension = FilenameUtils.getExtension(fileUtils.sanitizeFileName(filename));
			tmpPath = writeInstallationFileToTmp(fileInputStream, extension);
			// The manager gets the original, unsanitized filename plus the temporary path. It must
			// be finished with the file when this call returns, because the finally block deletes
			// it right after.
			installationId = installationManagerAdmin.addInstallationFromArchiveFile(
					new InstallationArchive(filename, tmpPath.toString(), DateTime.now(), extension));
		} finally {
			// Runs after success and after any exception, including one thrown by the manager.
			removeTemporaryInstallationFile(tmpPath);
		}

		return installationId;
	}

	private Path writeInstallationFileToTmp(final InputStream fileInputStream, final String fileExtension)
			throws InstallationException {
		Path filePath;
		try {
			if (!Files.exists(Paths.get(TMP_FOLDER))) {
				new File(TMP_FOLDER).mkdirs();
			}

			// A fresh random UUID per upload keeps concurrent uploads from writing to the same
			// file. An empty extension still appends the separator, so the name then ends with a
			// dot.
			final String tmpName = TMP_FILE_NAME + "-" + UUID.randomUUID() + FILE_EXTENSION_SEPARATOR + fileExtension;
			filePath = Paths.get(TMP_FOLDER, tmpName);

			fileUtils.saveFile(fileInputStream, filePath);
		} catch (final IOException e) {
			// The IOException is kept as the cause so the underlying write error stays visible to
			// callers.
			throw new InstallationException("save the file in the server failed", e);
		}
		return filePath;
	}

	private void removeTemporaryInstallationFile(final Path filePath) throws InstallationException {
		// A failed delete is only logged, so cleanup never replaces the returned id or the
		// exception already in flight.
		if (filePath != null && Files.exists(filePath)) {
			try {
				Files.delete(filePath);
			} catch (final IOException e) {
				logger.error("Error while trying to remove file.", e);
			}
		}

	}

	protected void bindInstallationManagerAdmin(final InstallationManagerAdmin installationManagerAdmin) {
		this.installationManagerAdmin = installationManagerAdmin;
	}

	protected void unbindInstallationManagerAdmin(final InstallationManagerAdmin admin) {
		// The field is cleared only when the departing service is the one currently held, so
		// unbinding an older reference cannot wipe a newer binding.
		if (installationManagerAdmin == admin) {
			installationManagerAdmin = null;
		}
	}

	protected void bindFileUtils(final FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	protected void unbindFileUtils(final FileUtils utils) {
		// Same guard as for the manager: only the currently bound instance is cleared.
		if (fileUtils == utils) {
			fileUtils = null;
		}
	}

}
