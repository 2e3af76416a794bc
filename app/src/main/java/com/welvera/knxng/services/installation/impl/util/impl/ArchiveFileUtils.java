/*
 * Provides the file operations around installation archives: creating the configurable base
 * folder, copying uploads to a temporary file there, reading the installation id from an archive's
 * XML stream, building and deleting the per-installation .txa and .txh files, and writing zip
 * content. The base path and allowed extensions start from defaults and are replaced from
 * component properties on activation and on each modification. The path-building methods create
 * the base folder first, so callers get a usable location or an InstallationSwitchException.
 * Installation file names are the installation id plus an extension, passed through
 * sanitizeFileName and appended to the base path.
 */
package com.welvera.knxng.services.installation.impl.util.impl;

import com.welvera.knxng.services.installation.constants.InstallationSwitcherConstants;
import com.welvera.knxng.services.installation.entity.Installation;
import com.welvera.knxng.services.installation.entity.InstallationArchive;
import com.welvera.knxng.services.installation.exception.InstallationException;
import com.welvera.knxng.services.installation.exception.InstallationSwitchException;
import com.welvera.knxng.services.installation.exception.InstallationValidationException;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.welvera.osgi.fw.utils.validation.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ArchiveFileUtils.class)
public class ArchiveFileUtils {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final static String TEMP_PREFIX = "tmp";

    /**
     * The allowed download archive (installation) extensions.
     */
    private String[] archiveExtensions = InstallationSwitcherConstants.PROP_ARCHIVE_EXTENSION_DEFAULT_VALUES;

    /**
     * The base folder path (where the installations are stored)
     */
    protected String basePath = "/root/data/installations/";

    /**
     * This helper sanitizes names and appends files to zips; callers wrap the ValidationException
     * it raises for names it rejects.
     */
    private FileUtils fileUtils = new FileUtils();

    @Activate
    protected void activate(Map<String, Object> properties) {
        // Activation reuses the modification path, so property values are applied the same way in
        // both cases.
        modified(properties);
    }

    @Modified
    protected void modified(Map<String, Object> properties) {
        // A null map or a missing key keeps the current value, so a modification that drops a
        // property does not restore the default.
        if (properties != null) {
            final Object basePathObject = properties.get("installations.basepath");
            if (basePathObject != null) {
                basePath = String.valueOf(basePathObject);
            }
            final Object arrayOfExtensions = properties.get("installations.extensions");
            if (arrayOfExtensions != null) {
                // The property must already be a String array; any other type fails here with
                // ClassCastException.
                archiveExtensions = (String[]) arrayOfExtensions;
            }
        }
    }

    /**
     * Returns true if the given installation archive is a txa file
     *
     * @param installationArchive
     * @return true if the given installation archive is a txa file
     */
    public boolean isTxaFile(InstallationArchive installationArchive) {
        // The extension is lower-cased, so Site.TXA matches, while a file with no extension
        // compares "." against ".txa" and gives false.
        return ("." + FilenameUtils.getExtension(installationArchive.getFilePath()).toLowerCase())
                .equals(".txa");
    }

    public String extractInstallationId(InputStream installationStream) throws InstallationException {
        String installationId = null;
        try {
            // The mark lets the stream be rewound after the XML reader has consumed its head, so
            // the caller can read the whole archive again. The stream must support mark, otherwise
            // reset throws an IOException, which is reported as an InstallationException.
            installationStream.mark(Integer.MAX_VALUE);
            installationId = readInstallationId(installationStream);
            installationStream.reset();
        } catch (XMLStreamException | IOException e) {
            throw new InstallationException("error while extracting installation id from archive file", e);
        }
        return installationId;
    }


    private String readInstallationId(InputStream installationStream) throws XMLStreamException {

        String installationId = null;

        final XMLInputFactory xif = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        final XMLStreamReader reader = xif.createXMLStreamReader(installationStream);
        try {
            // Only the first event after the document start is examined. If the root element comes
            // first, its name attribute is returned, so <installation name="42"> gives "42"; a
            // leading comment, a processing instruction or a missing attribute gives null.
            if (reader.hasNext()) {
                final int event = reader.next();
                if (event == XMLStreamReader.START_ELEMENT) {
                    installationId = reader.getAttributeValue(null, "name");
                }
            }
        }
        finally {
            // Closing the StAX reader does not close the underlying input stream, which
            // extractInstallationId still needs for reset.
            reader.close();
        }
        return installationId;
    }

    /**
     * Validate that the archive is not null and the installation file
     * exists
     *
     * @param installationArchive
     *            the installation archive
     * @throws InstallationValidationException
     */
    public void validateInput(InstallationArchive installationArchive)
            throws InstallationValidationException {

        // Step1: validation process
        if (installationArchive == null || installationArchive.getFilePath() == null
                || Files.notExists(Paths.get(installationArchive.getFilePath()))) {
            logger.error(
                    "InstallationManager: The installation archive "
                            + "can not be added as the installation passed in parameter is null.");
            throw new InstallationValidationException(
                    "The maximum number of the installations reaches.");
        }
    }

    /**
     * Delete a default temporary file
     *
     * @param tempFile
     *            the temporary file
     * @throws InstallationException
     */
    public void deleteFile(Path tempFile) throws InstallationException {
        // Delete the temporary downloaded file
        try {
            // An absent file is not an error here; only an I/O failure while deleting is reported.
            Files.deleteIfExists(tempFile);
        }
        catch (IOException e) {
            throw new InstallationException(
                    "InstallationManager: an error occured while trying to "
                            + "delete temporary file: {0}" + tempFile, e);
        }
    }

    /**
     * Create a temporary file that contains the content of the uploaded
     * installation
     *
     * @param installationArchive
     *            the installation archive
     * @return The temporary file
     * @throws InstallationException
     */
    public Path createTempFile(InstallationArchive installationArchive)
            throws InstallationException {

        // Prepare the temporary file path
        createBaseDirectory();
        Path srcPath = Paths.get(installationArchive.getFilePath());
        // The copy lands in the base folder under the tmp prefix, so /upload/site.txa becomes
        // <basePath>/tmpsite.txa, overwriting any earlier copy with the same name.
        Path destPath = Paths.get(basePath, TEMP_PREFIX + srcPath.getFileName().toString());

        try {
            return Files.copy(srcPath, destPath, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new InstallationException("InstallationManager: a "
                    + "error occured while trying to copy archive to temp file.", e);
        }
    }

    /**
     *
     * @return the base folder path
     */
    public String getBaseFolderPath() {
        return basePath;
    }

    /**
     * Returns the array of the allowed archive extensions
     *
     * @return the array of the allowed archive extensions
     */
    public String[] getArchiveExtensions() {
        // A copy is returned so that callers cannot alter the configured extension array.
        return Arrays.copyOf(archiveExtensions, archiveExtensions.length);
    }

    /**
     *
     * @param installation
     *            the installation
     * @param fileExtension
     *            the desired file extension
     * @return the path of the installation file in the base folder
     */
    public String getInstallationPath(Installation installation, String fileExtension)
            throws InstallationSwitchException {
        createBaseDirectory();
        try {
            // The sanitized name is appended to basePath as plain text, so the base path must end
            // with a separator; for example, id 7 with ".txa" gives the name 7.txa before
            // sanitizing, placed directly after the base path.
            return basePath
                    + fileUtils.sanitizeFileName(installation.getId() + fileExtension);
        }
        catch (ValidationException e) {
            throw new InstallationSwitchException(
                    "Could not create a path for the new installation because its name is not valid",
                    e);
        }
    }

    protected Path createBaseDirectory() throws InstallationSwitchException {
        logger.debug("Create installation folder {}", basePath);
        try {
            // createDirectories also creates missing parents and succeeds when the folder already
            // exists.
            return Files.createDirectories(Paths.get(basePath));
        }
        catch (IOException e) {
            throw new InstallationSwitchException(
                    "An error occured while trying to create the installation folder",
                    e);
        }
    }

    /**
     * Clear the installation file(Installation archive + XML file)
     *
     * @param installation
     * @return true if the installation was deleted successfully, otherwise false
     * @throws InstallationSwitchException
     */

    public boolean clear(Installation installation) throws InstallationSwitchException {

        // A null installation is an error here, unlike a missing file, which only yields false.
        if (installation == null) {
            String errorMsg = "The installation passed as a parameter is null";
            logger.error(errorMsg);
            throw new InstallationSwitchException(errorMsg);
        }

        logger.debug("Clear the installation, id:{}", installation.getId());

        // Clear the XML file
        File txhFile = new File(getInstallationPath(installation, ".txh"));
        // The .txh file is removed first and does not affect the return value, which reflects only
        // the .txa deletion.
        if (txhFile.exists()) {
            logger.debug("The installation file txh {} has been deleted", txhFile.getPath());
            txhFile.delete();
        }

        // Clear the installation archive
        File installationFile = new File(getInstallationPath(installation, ".txa"));
        if (installationFile.exists()) {
            boolean deleted = installationFile.delete();
            logger.debug("The installation file {} has been deleted", installationFile.getPath());
            return deleted;
        }
        else {
            logger.debug(
                    "The file corresponding to the specified installation does not exist on the file system");
            // A missing archive is reported as false rather than as an error.
            return false;
        }

    }

    /**
     * Clear all the stored installations on the folder
     *
     * @return true if all the installations were deleted successfully, otherwise
     *         false
     * @throws InstallationSwitchException
     */
    public boolean clear() throws InstallationSwitchException {

        logger.debug("clear the installation folder");
        try {
            File baseDir = new File(basePath);
            // Existence is checked before the delete so the result tells whether there was
            // anything to clear; deleteDirectory on an absent folder returns without error.
            boolean existed = baseDir.exists();
            org.apache.commons.io.FileUtils.deleteDirectory(baseDir);
            return existed;
        }
        catch (IOException e) {
            String errorMsg = "Error while trying to remove all the stored installations";
            logger.error(errorMsg);
            throw new InstallationSwitchException(errorMsg, e);
        }
    }

    public void addTxhFileToZip(Long installationId, String installationPath)
            throws InstallationException {
        try {
            final Path installationFile = Paths.get(installationPath);
            // The .txh name is built the same way getInstallationPath builds it, so it finds the
            // file written for that id.
            final String txhFilePath = basePath
                    + fileUtils
                    .sanitizeFileName(installationId + ".txh");
            final Path txhFile = Paths.get(txhFilePath);
            // When either the archive or its .txh file is missing, nothing is added and no error
            // is raised.
            if (Files.exists(installationFile) && Files.exists(txhFile)) {
                fileUtils.addFileToZipFile(txhFile.toFile(), installationFile);
            }
        }
        catch (ValidationException | IOException e) {
            String errMsg = "Could not add the txh file into the zip file";
            logger.error(errMsg + ": {}", installationId, e);
            throw new InstallationException(errMsg, e);
        }

    }

    public void addZipEntryToZipStream(ZipOutputStream zipStream, byte[] dataToAdd, String entryName)
            throws InstallationException {
        // Null arguments and an empty entry name are rejected before the stream is touched, so no
        // partial entry is started.
        if (zipStream == null || dataToAdd == null || entryName == null || entryName.isEmpty()) {
            throw new InstallationException(
                    "bad input, one parameter is null zipStream " + zipStream + " dataToAdd "
                            + dataToAdd + " entryName " + entryName);
        }

        logger.debug("Add an new zip entry to the zip file");
        try {
            // Each call writes one complete entry; the caller keeps ownership of the stream and
            // must finish and close it after the last entry.
            zipStream.putNextEntry(new ZipEntry(entryName));
            zipStream.write(dataToAdd);
            zipStream.closeEntry();
        }
        catch (IOException e) {
            throw new InstallationException("error while adding zip entry to zip file", e);
        }
    }

}
