package com.bradetec.util.msgutil.impl;

/**
 * Gives the schema of a namespace.
 */
public class SchemaFactory {

	private static final Schema DEFAULT = new Schema();

	/** The default schema. */
	public static Schema newSchema() {
		return DEFAULT;
	}

	/** The schema of that namespace, null for an unknown one. */
	public static Schema newSchema(String uri) {
		// Null or any other namespace gives null, since equals on the constant is false for those.
		return Schema.NAMESPACE.equals(uri) ? DEFAULT : null;
	}
}
