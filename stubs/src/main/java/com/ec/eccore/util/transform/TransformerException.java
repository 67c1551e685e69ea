// Stand-in for EC's framework (eccore): the exception a document transformer throws.
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}
