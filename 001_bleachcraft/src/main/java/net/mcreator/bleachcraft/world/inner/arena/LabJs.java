/*
 * Helpers for ports of arena generators whose block layout must match the lab's JavaScript
 * exactly. Rounding follows the JS rule, and every transcendental call goes to StrictMath instead
 * of Math, which may give platform-dependent results. Deck draws through ctx.rand(), so each
 * generator using it takes its card order from the arena context.
 */
package net.mcreator.bleachcraft.world.inner.arena;

import java.util.ArrayList;
import java.util.List;

/**
 * JavaScript's Math as the arena lab computes it, so a generator ported from the lab lays out the
 * same blocks: {@code round} rounds halves up (JS {@code Math.round}), and the trigonometry runs on
 * {@link StrictMath}, whose fdlibm results the lab's engine shares. Also the lab's card deck.
 */
public final class LabJs {
	private LabJs() {
	}

	/** JS {@code Math.round}: halves go up, so -2.5 gives -2. */
	public static int round(double x) {
		// Adding 0.5 and flooring sends 2.5 to floor(3.0), which is 3, and 2.4 to floor(2.9),
		// which is 2.
		return (int) Math.floor(x + 0.5);
	}

	public static double cos(double a) {
		return StrictMath.cos(a);
	}

	public static double sin(double a) {
		return StrictMath.sin(a);
	}

	public static double atan2(double y, double x) {
		return StrictMath.atan2(y, x);
	}

	public static double hypot(double x, double y) {
		return StrictMath.hypot(x, y);
	}

	public static double pow(double x, double y) {
		return StrictMath.pow(x, y);
	}

	/**
	 * A deck of {@code size} cards drawn at random without replacement from the arena's random; an
	 * empty deck is shuffled anew, and a card put back can be drawn again.
	 */
	public static final class Deck {
		private final ArenaContext ctx;
		private final int size;
		private final List<Integer> left = new ArrayList<>();

		public Deck(ArenaContext ctx, int size) {
			this.ctx = ctx;
			this.size = size;
		}

		public int draw() {
			if (left.isEmpty()) {
				// The deck refills with 0 to size-1 only once it is empty, so each card comes out
				// once per round before any card repeats, apart from cards put back.
				for (int i = 0; i < size; i++) left.add(i);
			}
			// The cast to int selects List.remove by index rather than by value, so the card at
			// the drawn position is returned and taken out.
			return left.remove((int) Math.floor(ctx.rand() * left.size()));
		}

		public void putBack(int card) {
			// Appended at the end; position in the list makes no difference, because draws pick a
			// random index.
			left.add(card);
		}
	}
}
