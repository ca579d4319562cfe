package com.bradetec.util.msgutil;

/**
 * Raised when a message or message part cannot be converted to or from XML.
 */
public class ConverterException extends Exception {

	/**
	 * Fixed so the serialized form stays compatible when the class changes.
	 */
	private static final long serialVersionUID = 1L;

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
