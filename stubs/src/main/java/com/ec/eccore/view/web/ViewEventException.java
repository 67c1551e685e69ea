// Stand-in for EC's framework (eccore): the exception a view model throws when it can't make its document.
package com.ec.eccore.view.web;

public class ViewEventException extends Exception {

	private static final long serialVersionUID = 1L;

	public ViewEventException(String message, Throwable cause) {
		super(message, cause);
	}
}
