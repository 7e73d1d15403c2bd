/*
 * Keeps the guard and counter rolls from the first fresh Rolls while swings keep coming, and
 * resamples them after a gap of more than GAP ticks. Flash and pick always come from the fresh
 * rolls. With swings at ticks 10, 14 and 18, tick 10's guard is kept, and a swing at 30 takes a
 * new one.
 */
package net.mcreator.bleachcraft.story.npc.human;

/**
 * 振りが続いている間は守りと反撃の出目を保ち、間が空いた時だけ新しい出目に取り替える。
 * 振っていない時は毎回新しい出目をそのまま返す。
 */
final class SwingRolls {

	/** この刻数を超えて振りが途切れたら出目を振り直す */
	static final int GAP = 6;

	/** 直近に振りを見た刻 */
	private long seenAt = Long.MIN_VALUE / 2;

	private double guard;
	private double counter;

	ShinigamiDuelPlanner.Rolls roll(boolean swinging, long now, ShinigamiDuelPlanner.Rolls fresh) {
		if (!swinging) return fresh;
		if (now - seenAt > GAP) {
			guard = fresh.guard();
			counter = fresh.counter();
		}
		seenAt = now;
		return new ShinigamiDuelPlanner.Rolls(guard, counter, fresh.flash(), fresh.pick());
	}
}
