// Stand-in for EC's framework (eccore): the screen request a view model or transformer serves; holds the screen's class definition.
package com.ec.eccore.controller.event;

import org.dom4j.Document;

public class ViewEvent {

	private final Document classDefinition;

	public ViewEvent(Document classDefinition) {
		this.classDefinition = classDefinition;
	}

	/** The screen's class definition, {@code <data><class name="C"><property name="P"/>...</class></data>}. */
	public Document getClassDefinition() {
		return classDefinition;
	}
}
