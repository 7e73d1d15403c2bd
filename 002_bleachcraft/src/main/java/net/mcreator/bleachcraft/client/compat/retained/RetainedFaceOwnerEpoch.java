/*
 * Stamps tokens with an owner and generation, then later checks whether a token still matches the
 * live owner and texture generation.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import java.util.Objects;

/** One owner generation; captured tokens stay current until it is retired or superseded. */
final class RetainedFaceOwnerEpoch {
	record Token(Object owner, long generation, int textureGeneration) {
	}

	private final Object owner;
	private final long generation;
	private boolean retired;

	RetainedFaceOwnerEpoch(Object owner, long generation) {
		this.owner = Objects.requireNonNull(owner);
		this.generation = generation;
	}

	Token capture(int textureGeneration) {
		return new Token(owner, generation, textureGeneration);
	}

	/**
	 * Owners are compared by identity, not equals; retirement, a different active owner or any
	 * texture generation change makes an old token stale.
	 */
	boolean current(Token token, Object activeOwner, int textureGeneration) {
		return !retired && token.owner == owner && token.generation == generation && activeOwner == owner
				&& token.textureGeneration == textureGeneration;
	}

	void retire() {
		retired = true;
	}
}
