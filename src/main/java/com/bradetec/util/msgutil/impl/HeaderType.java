package com.bradetec.util.msgutil.impl;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One header or property of a message's XML form.
 */
public class HeaderType {

	private final String m_name;
	private final String m_value;
	private final String m_destType;
	private final String m_javaType;

	/**
	 * destType and javaType are null when absent.
	 */
	public HeaderType(String name, String value, String destType, String javaType) {
		m_name = name;
		m_value = value;
		m_destType = destType;
		m_javaType = javaType;
	}

	public String getName() {
		return m_name;
	}

	public String getValue() {
		return m_value;
	}

	public String getDestType() {
		return m_destType;
	}

	public String getJavaType() {
		return m_javaType;
	}

	/**
	 * Reads the header and property elements directly under a message element, in document
	 * order. An absent dest-type or java-type gives null.
	 */
	public static ArrayList<HeaderType> parse(Element msgElement) {
		ArrayList<HeaderType> result = new ArrayList<HeaderType>();
		// Only direct children are read; nested elements, text and comments are skipped.
		for (Node node = msgElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element element = (Element) node;
				// The local name ignores any prefix, so a prefixed header element matches too.
				String tag = element.getLocalName();
				if (Schema.HEADER.equals(tag) || Schema.PROPERTY.equals(tag)) {
					// getAttribute gives no null for a missing name or value. Only the two typed
					// attributes are checked with hasAttribute.
					result.add(new HeaderType(element.getAttribute(Schema.NAME),
							element.getAttribute(Schema.VALUE), attribute(element, Schema.DEST_TYPE),
							attribute(element, Schema.JAVA_TYPE)));
				}
			}
		}
		return result;
	}

	private static String attribute(Element element, String name) {
		// hasAttribute tells an absent attribute from a present but empty one.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
