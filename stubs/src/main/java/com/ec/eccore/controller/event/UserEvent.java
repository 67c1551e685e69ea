// Stand-in for EC's framework (eccore): what the screen posts: request parameters, screen data and arguments.
package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class UserEvent {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private Document document;
	private Element screenArgs;
	private String stateID;

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	/** The posted screen data, e.g. {@code <data><object name="CLASS">...</object></data>}. */
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Element getScreenArgs() {
		return screenArgs;
	}

	public void setScreenArgs(Element screenArgs) {
		this.screenArgs = screenArgs;
	}

	public String getStateID() {
		return stateID;
	}

	public void setStateID(String stateID) {
		this.stateID = stateID;
	}
}
