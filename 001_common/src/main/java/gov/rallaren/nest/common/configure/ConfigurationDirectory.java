package gov.rallaren.nest.common.configure;

import java.io.File;

/**
 * This interface simply provides the directory containing the configuration
 * file.
 *
 */
public interface ConfigurationDirectory {

	/**
	 * This method returns the directory that contains the configuration
	 * file being operated on.
	 * @return the directory that contains the configuration file
	 */
	File getDirectory();

}
