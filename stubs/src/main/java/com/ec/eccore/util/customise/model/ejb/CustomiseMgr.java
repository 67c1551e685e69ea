// Stand-in for EC's framework (eccore): the installation's customisation settings, read from customise.properties on the classpath.
package com.ec.eccore.util.customise.model.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CustomiseMgr {

	public static final String RESOURCE = "customise.properties";

	public static CustomiseView getCustomiseView() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = CustomiseMgr.class.getClassLoader().getResourceAsStream(RESOURCE)) {
			if (in == null) {
				throw new IOException(RESOURCE + " not found on the classpath");
			}
			settings.load(in);
		}
		return new CustomiseView(settings);
	}
}
