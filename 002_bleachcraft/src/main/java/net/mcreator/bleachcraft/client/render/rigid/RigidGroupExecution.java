package net.mcreator.bleachcraft.client.render.rigid;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/** Orders resident and replayed rigid draws against host output. */
public final class RigidGroupExecution {
	private RigidGroupExecution() {}

	/** Fail-closed route selection for an ordered sequence of rigid draws. */
	public static final class Ordered {
		private final int size;
		private final IntFunction<RigidGroupContracts.DrawResult> dispatch;
		private final Runnable stageReplay;
		private boolean staged;
		private boolean replay;
		private boolean output;
		private boolean terminal;
		private int next;

		public Ordered(int size, IntFunction<RigidGroupContracts.DrawResult> dispatch, Runnable stageReplay) {
			// A plan holds 1 to 16 draws.
			if (size < 1 || size > 16)
				throw new IllegalArgumentException("Invalid ordered rigid plan count");
			this.size = size;
			this.dispatch = Objects.requireNonNull(dispatch);
			this.stageReplay = Objects.requireNonNull(stageReplay);
		}

		/** Called once; a refused or stale resident stage selects the saved route. */
		public void stage(boolean admitted, Supplier<RigidGroupContracts.DrawResult> residentStage) {
			// Stages once; a repeat, or any call after a failure, throws.
			if (staged || terminal)
				throw new IllegalStateException("Rigid route already staged");
			try {
				// The resident stage is not run at all when not admitted.
				if (!admitted || residentStage.get() == RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT)
					savedRoute();
				staged = true;
			} catch (RuntimeException | Error unknown) {
				// Any failure makes the route terminal, so every later call throws.
				terminal = true;
				throw unknown;
			}
		}

		private void savedRoute() {
			// Replay is possible only before any output and before the first dispatch.
			if (output || next != 0)
				throw new IllegalStateException("Rigid route cannot replay after host output");
			stageReplay.run();
			replay = true;
		}

		public void nativeOutput() {
			if (!staged || terminal)
				throw new IllegalStateException("Native output without a live staged rigid route");
			output = true;
		}

		/** A resident stale result may retreat only while the route and host output are both still fresh. */
		public void dispatch(int index) {
			// Indices must come in order 0, 1, 2, …, each once and below size.
			if (!staged || terminal || index != next || index >= size)
				throw new IllegalStateException("Rigid indexed dispatch order changed");
			try {
				RigidGroupContracts.DrawResult result = dispatch.apply(index);
				if (result == RigidGroupContracts.DrawResult.STALE_BEFORE_OUTPUT) {
					// Falling back is possible only on the first dispatch with no output yet. The
					// same index is then dispatched again and must draw.
					if (replay || output)
						throw new IllegalStateException("Rigid stale after host output or saved-route selection");
					savedRoute();
					if (dispatch.apply(index) != RigidGroupContracts.DrawResult.DRAWN)
						throw new IllegalStateException("Rigid saved dispatch refused");
				}
				// After this, any later stale result throws instead of replaying.
				output = true;
				next++;
			} catch (RuntimeException | Error unknown) {
				terminal = true;
				throw unknown;
			}
		}
	}

	/** Draws the resident route when admitted and current; otherwise runs the original replay. */
	public static void execute(boolean residentAdmitted,
			BooleanSupplier generationsCurrent,
			Supplier<RigidGroupContracts.DrawResult> residentDraw,
			Runnable originalReplay) {
		Objects.requireNonNull(generationsCurrent);
		Objects.requireNonNull(residentDraw);
		Objects.requireNonNull(originalReplay);
		// The resident draw runs only when admitted and current. Any result other than DRAWN,
		// including STALE_BEFORE_OUTPUT, falls back to replay.
		if (!residentAdmitted || !generationsCurrent.getAsBoolean()
				|| residentDraw.get() != RigidGroupContracts.DrawResult.DRAWN)
			originalReplay.run();
	}
}
