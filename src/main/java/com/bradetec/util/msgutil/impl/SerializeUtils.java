package com.bradetec.util.msgutil.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.activation.MimeType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XML serialization and content helpers of the converters.
 */
public class SerializeUtils {

	public static String serializeAsXml(Document document) throws TransformerException {
		return serializeNodeAsXml(document);
	}

	/** The node as XML text, without XML declaration or added white space. */
	public static String serializeNodeAsXml(Node node) throws TransformerException {
		// A fresh transformer on each call, because a Transformer must not be shared across
		// threads. With no stylesheet, it copies the node unchanged.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// Only the declaration is dropped, and no indenting is asked for, so a node can be
		// embedded in other text.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/** The charset a content type names, UTF-8 when it names none (or cannot be read). */
	public static Charset getCharset(String contentType) {
		try {
			// Any failure falls back to UTF-8, not only a missing charset: a null or unparsable
			// content type, or an unknown charset name.
			String charset = new MimeType(contentType).getParameter("charset");
			return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	public static String getTextContent(InputStream inputStream, String contentType) throws IOException {
		return new String(getBinaryContent(inputStream), getCharset(contentType));
	}

	public static byte[] getBinaryContent(InputStream inputStream) throws IOException {
		// Reads the whole stream into memory; the caller still owns and closes the stream.
		return inputStream.readAllBytes();
	}
}
