package com.bradetec.util.msgutil.impl;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes the namespace-aware document builders the converters use.
 */
public class BuilderFactory {

	public static DocumentBuilder newBuilder() throws ParserConfigurationException {
		// A new builder on each call, since a DocumentBuilder must not be shared between threads.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, getLocalName returns null for parsed elements and HeaderType.parse matches
		// nothing.
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// parse errors are thrown to the caller, not printed
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}
}
