package com.bradetec.util.msgutil.impl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the elements of the XML form. Only the root message element is in the schema's
 * namespace (with a prefix); the header, property, body and part elements are unqualified, so
 * that no namespace declaration lands among a part's attributes.
 *
 * <pre>
 * &lt;msg:message xmlns:msg="..." type="TextMessage"&gt;
 *   &lt;header name="JMSDestination" value="Q1" dest-type="Queue"/&gt;
 *   &lt;property name="count" value="5" java-type="java.lang.Integer"/&gt;
 *   &lt;body content-type="text/plain"&gt;hello&lt;/body&gt;
 * &lt;/msg:message&gt;
 * </pre>
 */
public class Schema {

	/**
	 * Public, so readers can match a root element against it.
	 */
	public static final String NAMESPACE = "http://www.bradetec.com/msgutil/message";

	static final String PREFIX = "msg";
	static final String HEADER = "header";
	static final String PROPERTY = "property";
	static final String NAME = "name";
	static final String VALUE = "value";
	static final String DEST_TYPE = "dest-type";
	static final String JAVA_TYPE = "java-type";

	/**
	 * Not static, so a subclass can change the names the XML form uses.
	 */
	public String messageLocalName() {
		return "message";
	}

	/** Part and body content is always written as text when true. */
	public boolean useCDATAForPartAndBodyContent() {
		return false;
	}

	public Element createMessageElement(Document doc, MessageType type) {
		// The qualified name "msg:message" puts the element in NAMESPACE.
		Element element = doc.createElementNS(NAMESPACE, PREFIX + ":" + messageLocalName());
		// The prefix is declared explicitly, so serializers that do not fix up namespaces still
		// write it. The xmlns namespace URI is mandatory for this attribute.
		element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + PREFIX, NAMESPACE);
		// Unqualified; MessageType.lookup reads the name back.
		element.setAttribute("type", type.getName());
		return element;
	}

	public Element createBodyElement(Document doc) {
		// A null namespace keeps the element unqualified, as the class comment requires.
		return doc.createElementNS(null, "body");
	}

	public Element createPartElement(Document doc) {
		return doc.createElementNS(null, "part");
	}

	public Element createHeaderElement(Document doc, String name, String value, String destType) {
		Element element = createEntry(doc, HEADER, name, value);
		// The attribute is left out when null, so HeaderType.parse gives null back.
		if (destType != null) {
			element.setAttribute(DEST_TYPE, destType);
		}
		return element;
	}

	public Element createPropertyElement(Document doc, String name, String value, String javaType) {
		Element element = createEntry(doc, PROPERTY, name, value);
		if (javaType != null) {
			element.setAttribute(JAVA_TYPE, javaType);
		}
		return element;
	}

	private Element createEntry(Document doc, String tag, String name, String value) {
		Element element = doc.createElementNS(null, tag);
		element.setAttribute(NAME, name);
		element.setAttribute(VALUE, value);
		return element;
	}
}
