/*
 * Builds LosLobosMovesMotion frames from a move name, a tick and a Ctx, which carries the target
 * and per-wolf blast ticks and positions. Each build call is evaluated against the Ctx as it is at
 * that moment, so editing the Ctx between calls changes later frames. The first test follows the
 * wolf pack; the second checks the "judging" post effects at three ticks.
 */
package net.mcreator.bleachcraft.client.vfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.mcreator.bleachcraft.ability.arrancar.LosLobosMoveMath;

import org.junit.jupiter.api.Test;

class LosLobosMovesMotionTest {
	@Test
	void theWolvesRunAtTheTargetUntilTheServerBlowsThemWhereItSaid() {
		String lab = LosLobosMovesMotion.labMove(1, 0);
		// The target is cloned so the Ctx never holds the map's shared array.
		LosLobosMovesMotion.Ctx ctx = new LosLobosMovesMotion.Ctx(7, LosLobosMovesMotion.TARGET.get(lab).clone(), lab);
		ctx.target = new double[] {0, 0, -20};
		// A tick 4 ticks past wolf 5's birth plus the wolf entry time.
		double running = LosLobosMoveMath.packBorn(5) + LosLobosMoveMath.WOLF.ENTER + 4;
		LosLobosMovesMotion.Frame early = LosLobosMovesMotion.build(lab, running, ctx);
		assertEquals(LosLobosMoveMath.PACK.length, early.wolves.size());
		LosLobosMovesMotion.Frame later = LosLobosMovesMotion.build(lab, running + 4, ctx);
		assertTrue(later.wolves.get(0).pos()[2] < early.wolves.get(0).pos()[2], "they close in on the target");
		// Once a blast tick and position are recorded for wolf 0 before the frame's tick, that
		// wolf is left out, so the frame has one wolf fewer.
		ctx.blastTick[0] = running + 2;
		ctx.blastAt[0] = new double[] {-1, 0.6, -9};
		assertEquals(LosLobosMoveMath.PACK.length - 1, LosLobosMovesMotion.build(lab, running + 4, ctx).wolves.size());
	}

	@Test
	void judgingGreysTheScreenFormsItsVerdictAndShattersTheFrozenCut() {
		LosLobosMovesMotion.Ctx ctx = new LosLobosMovesMotion.Ctx(3, new double[] {0, 0, -8}, "judging");
		// At tick 30 the screen is nearly fully greyed and the verdict is still forming, with
		// nothing frozen or shattering.
		LosLobosMovesMotion.Post forming = LosLobosMovesMotion.build("judging", 30, ctx).post;
		assertNotNull(forming);
		assertTrue(forming.grade() > 0.9 && forming.form() < 1 && forming.shatter() == 0 && !forming.frozen());
		// Half a tick past FORM the cut is frozen, and the frozen shatter brings exactly
		// JUDGE.DEBRIS pieces.
		LosLobosMovesMotion.Frame cut = LosLobosMovesMotion.build("judging", LosLobosMoveMath.JUDGE.FORM + 0.5, ctx);
		assertTrue(cut.post.frozen() && cut.post.shatter() > 0);
		assertTrue(cut.bands.stream().anyMatch(LosLobosMovesMotion.Band::frozen), "the struck lasers hold in the cut");
		assertEquals(LosLobosMoveMath.JUDGE.DEBRIS, cut.debris.size());
		// At END the grey has faded out and no shatter remains.
		LosLobosMovesMotion.Post over = LosLobosMovesMotion.build("judging", LosLobosMoveMath.JUDGE.END, ctx).post;
		assertTrue(over.grade() < 0.01 && over.shatter() == 0);
	}
}
