// Stand-in for EC's framework (eccore): gives a screen argument's value by its valuetype.
package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.UserEvent;

import org.dom4j.Element;

public class XMLResolveArgs {

	/**
	 * requestParam: the request parameter that value names; property: the datavalue of the object's property that
	 * value names; otherwise value as written.
	 */
	public Object resolveArgumentValue(Element arg, UserEvent event, Element object) {
		String value = arg.attributeValue("value");
		String type = arg.attributeValue("valuetype");
		if ("requestParam".equals(type)) {
			return event.getParameter(value);
		}
		if ("property".equals(type)) {
			Element property = object == null ? null : (Element) object.selectSingleNode("property[@name='" + value + "']");
			return property == null ? null : property.attributeValue("datavalue");
		}
		return value;
	}
}
