package com.bradetec.util.msgutil.impl;

/**
 * The message types of the XML form, named by the message element's type attribute.
 */
public enum MessageType {
	/**
	 * These names are the type attribute values and must match exactly, case included.
	 */
	MESSAGE("Message"),
	TEXT_MESSAGE("TextMessage"),
	XML_MESSAGE("XMLMessage"),
	MULTI_PART_MESSAGE("MultipartMessage");

	private final String m_name;

	MessageType(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	/** The type of that name, null when unknown. */
	public static MessageType lookup(String name) {
		for (MessageType type : values()) {
			// The test is called on m_name, so a null name returns null instead of throwing.
			if (type.m_name.equals(name)) {
				return type;
			}
		}
		return null;
	}
}
