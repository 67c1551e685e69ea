// Stand-in for EC's framework (eccore): the base of business actions; keeps the event and the screen's arguments.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class AbstractBusinessAction implements BusinessAction {

	protected Logger log = Logger.getLogger(getClass());

	protected UserEvent userEvent;

	/** The screen's arguments: an element whose <arg> children are the arguments. */
	protected Element screenArgXML;

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;
		this.screenArgXML = userEvent.getScreenArgs();
	}
}
