/*
 * Converts a whole message, or a single message part, to XML as a DOM document or a string.
 * Failures are raised as ConverterException.
 */
package com.bradetec.util.msgutil;

import javax.jms.Message;

import org.w3c.dom.Document;

import progress.message.jclient.Part;

/**
 * Renders messages and message parts as XML.
 */
public interface JMSMessageToXmlConverter {

	public Document getAsDocument(Message msg) throws ConverterException;

	public Document getAsDocument(Part part) throws ConverterException;

	public String getAsString(Message msg) throws ConverterException;

	public String getAsString(Part part) throws ConverterException;
}
