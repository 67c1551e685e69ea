// Stand-in for EC's framework (eccore): the exception a business action throws when it can't complete.
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessActionExecuteException(String message) {
		super(message);
	}

	public BusinessActionExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
