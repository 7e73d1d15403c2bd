/*
 * Checks that a vertex binding is enabled, non-instanced, 140 bytes in stride and on the expected
 * buffer, with a matching effective offset.
 */
package net.mcreator.bleachcraft.client.render.rigid;

final class RigidGroupedVertexBinding {
	private RigidGroupedVertexBinding() {}

	static boolean matches(int enabled, int buffer, int stride, long bindingOffset,
			int relativeOffset, int divisor, int expectedBuffer, long sliceOffset,
			int attributeOffset) {
		long actual = effectiveOffset(bindingOffset, relativeOffset);
		long expected = effectiveOffset(sliceOffset, attributeOffset);
		// Both sides must be non-negative, so two invalid offsets (-1 == -1) never count as a
		// match. Example: a binding at 280 with relative 12 matches a slice at 280 with attribute
		// 12.
		return enabled == 1
				&& buffer == expectedBuffer
				&& stride == 140
				&& divisor == 0
				&& actual >= 0L
				&& expected >= 0L
				&& actual == expected;
	}

	/** Sum of both offsets, or -1 when either is negative or the sum overflows. */
	static long effectiveOffset(long offset, int relative) {
		// The bound check keeps the sum from overflowing; for example, Long.MAX_VALUE with
		// relative 1 gives -1.
		return offset >= 0L && relative >= 0 && offset <= Long.MAX_VALUE - relative
				? offset + relative : -1L;
	}
}
