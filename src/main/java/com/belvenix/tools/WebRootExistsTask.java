/*
 * Ant task that sets a named project property to "true" only when the configured web root, joined
 * with the isomorphicPathRootRelative path, exists on disk. It loads the global Config first if
 * none is loaded yet, and resolves "__AUTODETECT__" to a "war" folder under the project's base
 * directory.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class WebRootExistsTask extends Task {
	private static Logger log = new Logger(WebRootExistsTask.class.getName());

	private String propertyName;

	@Override
	public void execute() throws BuildException {		
		Config config = Config.getGlobal();
		// A failed config load is rethrown as BuildException, which stops the build.
		if(config == null)
			try {
				config = Config.initGlobalConfig();
			} catch(Exception ex) {
				throw new BuildException("Failed to initialize configuration.", ex);
			}
		String webRoot = config.getPath("webRoot");

		if("__AUTODETECT__".equals(webRoot)) {
			// autoconfigure
			webRoot = getProject().getBaseDir().getAbsolutePath() + File.separator + "war";
		}

		// Example: base dir /proj with autodetect gives /proj/war/ followed by the relative path.
		webRoot += (File.separator + config.getPath("isomorphicPathRootRelative"));
		log.info("Testing web root: " + webRoot);

		File checkFile = new File(webRoot);
		try {
			checkFile = checkFile.getAbsoluteFile();
		} catch (Exception ingore) { }

		// A missing path leaves the property unset rather than setting it to "false".
		if (checkFile.exists()) {
			getProject().setProperty(propertyName, "true");
		}
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
