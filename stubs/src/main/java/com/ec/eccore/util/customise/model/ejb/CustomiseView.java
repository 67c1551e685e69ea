// Stand-in for EC's framework (eccore): a view on the customisation settings, a property by name.
package com.ec.eccore.util.customise.model.ejb;

import java.util.Properties;

public class CustomiseView {

	private final Properties settings;

	public CustomiseView(Properties settings) {
		this.settings = settings;
	}

	public Property getProperty(String name) {
		return new Property(settings.getProperty(name));
	}

	public static class Property {

		private final Object value;

		Property(Object value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}
	}
}
