package com.bradetec.util.msgutil;

import java.io.InputStream;

import javax.jms.Message;

import org.w3c.dom.Document;

import progress.message.jclient.Part;

/**
 * Builds messages and message parts from their XML form.
 */
public interface XmlToJMSMessageConverter {

	/** True when the document's root is the message element of a known schema. */
	public boolean isMessage(Document document);

	/**
	 * The same conversion from a parsed document, a stream or a string.
	 */
	public Message createMessage(Document document) throws ConverterException;

	public Message createMessage(InputStream inputStream) throws ConverterException;

	public Message createMessage(String xml) throws ConverterException;

	/**
	 * These build a single part element rather than a whole message.
	 */
	public Part createMessagePart(Document document) throws ConverterException;

	public Part createMessagePart(InputStream inputStream) throws ConverterException;

	public Part createMessagePart(String xml) throws ConverterException;
}
