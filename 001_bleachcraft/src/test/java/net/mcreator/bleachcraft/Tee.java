/*
 * Splits every write in two: first to the wrapped PrintStream, then into the byte buffer under a
 * lock on that buffer. Readers that take the same lock get whole writes, never half of one.
 */
package net.mcreator.bleachcraft;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/** Writes what the program prints both to the real output and to the record the tests read. */
public final class Tee extends OutputStream {
	private final PrintStream out;
	private final ByteArrayOutputStream record;

	public Tee(PrintStream out, ByteArrayOutputStream record) {
		this.out = out;
		this.record = record;
	}

	@Override
	public void write(int b) {
		out.write(b);
		synchronized (record) {
			record.write(b);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		out.write(b, off, len);
		synchronized (record) {
			record.write(b, off, len);
		}
	}

	@Override
	public void flush() {
		// Only the real stream is flushed, because the byte buffer already holds every byte
		// written to it.
		out.flush();
	}
}
