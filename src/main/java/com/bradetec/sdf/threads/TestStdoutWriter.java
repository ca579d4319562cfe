package com.bradetec.sdf.threads;

import com.bradetec.sdf.IStateWriter;

/**
 * Writes a state dump to standard output.
 */
class TestStdoutWriter implements IStateWriter {

	/**
	 * Printed without a line end, which comes only from writeln.
	 */
	public void write(String msg) {
		System.out.print(msg);
	}

	public void writeln(String msg) {
		System.out.println(msg);
	}

	public void writeln() {
		System.out.println();
	}
}
