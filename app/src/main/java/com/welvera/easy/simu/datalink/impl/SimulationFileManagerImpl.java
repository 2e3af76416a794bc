/*
 * Exports and imports simulation data for the simulated products kept in the configuration tree.
 * An export makes sure the base directory exists, then writes the "SimulatedProducts" subtree as
 * XML into a zip at a fixed path. An import chooses a path by file extension. A ".sbus" file is
 * saved under the base directory, the product DAO is wiped, and the zip is loaded back into the
 * tree. ".txa" and ".txh" streams are handed to the data creator. When the extension switch ends,
 * an event is posted whatever the result.
 */
package com.welvera.easy.simu.datalink.impl;

import com.welvera.easy.simu.datalink.SimulationDataCreator;
import com.welvera.easy.simu.datalink.SimulationFileManager;
import com.welvera.easy.simu.datalink.model.SimulatedProductDAO;
import com.welvera.osgi.fw.utils.file.FileUtils;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SimulationFileManager.class)
public class SimulationFileManagerImpl implements SimulationFileManager {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Also a switch label matched against the lower-cased extension, so it has to stay in lower
	 * case.
	 */
	private final static String SIMULATION_EXTENSION = ".sbus";
	private final static String SIMULATION_FILENAME = "SimulationData";

	private final static String BASE_PATH = "/root/data/simulation/";

	@Reference
	private ConfigTreeAdmin configTreeAdmin;

	@Reference
	private SimulationDataCreator simulationDataCreator;

	@Reference
	private SimulatedProductDAO simulatedProductDAO;
	
	@Reference
	private FileUtils fileUtils;
	
	@Reference
	private EventAdmin ea;

	/**
	 * The directory is created first because opening a FileOutputStream does not create missing
	 * parent directories. The path is returned even when writing the zip failed, since that error
	 * is only logged.
	 */
	public String exportSimulationData() {
		createBaseDirectory();
		return createZipFile().getAbsolutePath();
	}

	private File createZipFile() {
		final File file = new File(BASE_PATH + SIMULATION_FILENAME + SIMULATION_EXTENSION);
		try (FileOutputStream out = new FileOutputStream(file);
				final ZipOutputStream outzip = new ZipOutputStream(new BufferedOutputStream(out))) {
			configTreeAdmin.exportZip(outzip, new String[] { "SimulatedProducts" }, "xml");
			outzip.finish();

		} catch (IOException e) {
			logger.error("impossible to export simulation data file into zip file {}", file.getAbsolutePath(), e);
		}
		return file;
	}

	/**
	 * A failure to create the directory is only logged, so the error shows up later, when a file
	 * in it is opened or saved.
	 */
	private void createBaseDirectory() {
		if (Files.notExists(Paths.get(BASE_PATH))) {
			logger.debug("The installation directory {} doesn't exit, create it.", BASE_PATH);
			try {
				Files.createDirectories(Paths.get(BASE_PATH));
			} catch (IOException e) {
				logger.error("An error occured while trying to create the simulation data folder", e);
			}
		}
	}

	/**
	 * Dispatches on the lower-cased extension: ".sbus" is a zip of the configuration tree, while
	 * ".txa" and ".txh" go to the data creator. Returns false for an unknown extension, and when
	 * saving or importing a ".sbus" file fails; such errors are also logged.
	 */
	public boolean importSimulationData(String fileName, InputStream fileInputStream, boolean factoryReset) {
		boolean importResult = true;
		// Lower-casing makes the match case-insensitive, so "Plant.SBUS" gives ".sbus". A null
		// name, or one without a dot, gives "" and ends in the default branch.
		String extension = getExtension(fileName).toLowerCase();
		Path filePath;
		switch (extension) {
		case SIMULATION_EXTENSION:
			filePath = saveFileOnSystem(fileName, fileInputStream);
			if (filePath == null) {
				importResult = false;
				break;
			}
			// With both arguments null the DAO only wipes stored products and caches, because
			// there are no products and a null coupler serial makes no coupler. The wipe comes
			// before the import, so a failed import leaves it empty.
			simulatedProductDAO.init(null, null);// cleaning previous configuration
			try {
				// IOExceptions while reading the zip arrive here wrapped in IllegalStateException
				// and turn into a false result.
				importFileIntoConfiguration(filePath.toFile());
			} catch (IllegalStateException e) {
				importResult = false;
				break;
			}
			simulatedProductDAO.setSimulationFileName(fileName);
			break;
		case ".txa":
		case ".txh":
			// The stream is passed on unread, and factoryReset is used only on this path.
			simulationDataCreator.createSimulationData(fileName, fileInputStream, factoryReset);
			simulatedProductDAO.setSimulationFileName(fileName);
			break;
		default :
			logger.error("unkown simulation data file extension {}",extension);
			importResult = false;
		}
		
		
		// postEvent delivers asynchronously, and the message property holds a fixed text with no
		// id appended.
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("message","id : ");
		ea.postEvent(new Event("com/welvera/knxng/services/simulation/bus/FINISHED", properties));
		
		
		return importResult;
	}

	/**
	 * Returns the text from the last dot onward, dot included: "a.b.txa" gives ".txa" and "readme"
	 * gives "".
	 */
	private String getExtension(String fileName) {
		String extension = "";
		if (fileName != null) {
			int dotIndex = fileName.lastIndexOf('.');
			if (dotIndex >= 0) {
				extension = fileName.substring(dotIndex);
			}
		}
		return extension;
	}

	private Path saveFileOnSystem(String fileName, InputStream fileInputStream) {
		// fileName is non-null here, since a null name has no extension and never reaches the
		// ".sbus" branch.
		createBaseDirectory();
		// keep only the file name so the file always lands in the base directory
		Path filePath = Paths.get(BASE_PATH, Paths.get(fileName).getFileName().toString());
		try {
			// An earlier upload with the same name is replaced. Save errors are logged, and
			// null is returned.
			Files.deleteIfExists(filePath);
			fileUtils.saveFile(fileInputStream,filePath);
		} catch (IOException e) {
			logger.error("error while saving the file on server",e);
			return null;
		}
		return filePath;
	}
	/**
	 * Reads the saved file as a zip into the "SimulatedProducts" subtree in XML form. Any
	 * IOException is logged and rethrown unchecked so the caller can report failure.
	 */
	private void importFileIntoConfiguration(File file) {
		try (FileInputStream in = new FileInputStream(file); final ZipInputStream inzip = new ZipInputStream(in)) {
			configTreeAdmin.importZip(inzip, new String[] { "SimulatedProducts" }, "xml");
		} catch (IOException e) {
			logger.error("error while importing simulation data from zip file", e);
			throw new IllegalStateException("error while importing simulation data from zip file", e);
		}
	}
	
	/**
	 * Bind and unbind methods set the service references. An unbind clears a field only when it
	 * still holds that same instance, so unbinding a replaced service leaves its successor in
	 * place.
	 */
	@SuppressWarnings("unused")
	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	@SuppressWarnings("unused")
	protected void unbindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		if (this.configTreeAdmin == configTreeAdmin) {
			this.configTreeAdmin = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindSimulationDataCreator(SimulationDataCreator simulationDataCreator) {
		this.simulationDataCreator = simulationDataCreator;
	}

	@SuppressWarnings("unused")
	protected void unbindSimulationDataCreator(SimulationDataCreator simulationDataCreator) {
		if (this.simulationDataCreator == simulationDataCreator) {
			this.simulationDataCreator = null;
		}
	}

	@SuppressWarnings("unused")
	protected void bindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		this.simulatedProductDAO = simulatedProductDAO;
	}

	@SuppressWarnings("unused")
	protected void unbindSimulatedProductDAO(SimulatedProductDAO simulatedProductDAO) {
		if (this.simulatedProductDAO == simulatedProductDAO) {
			this.simulatedProductDAO = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindFileUtils(FileUtils fileUtils) {
		this.fileUtils = fileUtils;
	}

	@SuppressWarnings("unused")
	protected void unbindFileUtils(FileUtils fileUtils) {
		if (this.fileUtils == fileUtils) {
			this.fileUtils = null;
		}
	}
	
	@SuppressWarnings("unused")
	protected void bindEa(EventAdmin ea) {
		this.ea = ea;
	}

	@SuppressWarnings("unused")
	protected void unbindEa(EventAdmin ea) {
		if (this.ea == ea) {
			this.ea= null;
		}
	}

}
