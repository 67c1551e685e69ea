// Stand-in for EC's framework (eccore): a business action's answer to the screen: status code, text, attributes.
package com.ec.eccore.controller.event;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserEventResponse {

	private int statusCode;
	private String text;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
