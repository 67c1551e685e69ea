// Stand-in for EC's framework (eccore): the exception a business action throws when it can't be set up.
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception {

	private static final long serialVersionUID = 1L;

	public UnableToMakeBusinessAction(String message) {
		super(message);
	}
}
