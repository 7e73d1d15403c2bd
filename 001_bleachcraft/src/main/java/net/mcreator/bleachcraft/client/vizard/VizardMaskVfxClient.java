package net.mcreator.bleachcraft.client.vizard;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskBreak;
import net.mcreator.bleachcraft.ability.vizard.VizardMaskCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.network.LateClipClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class VizardMaskVfxClient {

	public static final int EFFECT_EQUIP = 0;
	public static final int EFFECT_REMOVE = 1;
	public static final int EFFECT_SHATTER = 2;
	public static final int EFFECT_BREAK = 3; // +seed = mask step (0 restore … 7 fully broken)

	// Vizard reiatsu colour, #FF2A1A, handed to the mask field as its tint.
	static final double DON_SECONDS = 2.0;
	static final double RELEASE_SECONDS = 0.4;
	static final double SHATTER_SECONDS = 0.13;
	static final int TINT = 0xFF2A1A;

	/**
	 * Keyed by entity id. Entries live until cleanup drops them, so a puppet can still read the
	 * last cue after its player leaves view.
	 */
	private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

	private VizardMaskVfxClient() {
	}

	static final class State {
		final int entityId;
		// The granted mask, carried in the cue so the puppet renders the same
		// mask as the player.
		int maskId;
		long equipStart = Long.MIN_VALUE;
		long removeStart = Long.MIN_VALUE;
		long shatterStart = Long.MIN_VALUE;
		long stepTick = Long.MIN_VALUE;
		int step;
		int stepBefore;
		boolean held;

		State(int entityId) {
			this.entityId = entityId;
		}
	}

	public static void handlePacket(int entityId, int maskId, int effectType, int durationTicks, long seed) {
		handlePacket(entityId, maskId, effectType, durationTicks, seed, -1L);
	}

	/** Reinterpret the mask cue with the caster's server-clock start stamp when present. */
	public static void handlePacket(int entityId, int maskId, int effectType, int durationTicks, long seed,
			long serverStartTick) {
		long now = currentGameTime();
		// The one-argument overload passes -1 for "no server stamp". The start is then taken from
		// the LateClipClock result rather than from the raw server tick.
		long start = LateClipClock.clipStart(now, serverStartTick);
		State state = STATES.computeIfAbsent(entityId, State::new);
		state.maskId = VizardMaskCatalog.normalizeId(maskId);
		// Only equip and break leave the mask held. Remove and shatter clear it, so a puppet stops
		// showing the mask once those clips end.
		state.held = effectType == EFFECT_EQUIP || effectType == EFFECT_BREAK;
		// Clip starts are per-effect because several cues can overlap. Break is
		// different: its seed is the mask's discrete damage step, so a newer value
		// must restart the crack flash instead of only moving the damage floor.
		if (effectType == EFFECT_REMOVE) {
			state.removeStart = start;
			state.equipStart = Long.MIN_VALUE;
		} else if (effectType == EFFECT_SHATTER) {
			state.shatterStart = start;
			state.equipStart = Long.MIN_VALUE;
		} else if (effectType == EFFECT_BREAK) {
			// The seed is a long but must be a step from 0 to 7. Anything outside is pinned to
			// that range.
			int step = Math.clamp(seed, 0, 7);
			// Only a rising step restarts the fresh-fissure flash and records the step it came
			// from. An equal or lower step just overwrites the floor without a flash.
			if (step > state.step) {
				state.stepBefore = state.step;
				state.step = step;
				state.stepTick = start;
			} else {
				state.step = step;
			}
		} else {
			// Re-putting-on REWINDS the crack state: the new mask is whole again, so
			// the fracture and its fresh-fissure flash must not carry over from the
			// old one.
			state.equipStart = start;
			state.removeStart = Long.MIN_VALUE;
			state.shatterStart = Long.MIN_VALUE;
			state.step = 0;
			state.stepBefore = 0;
			state.stepTick = Long.MIN_VALUE;
		}
		Entity entity = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(entityId);
		entity = HumanoidNpcPuppets.resolve(entity, entityId);
		if (entity instanceof Player player) {
			VizardMaskEffects.onCue(player, state, effectType, start);
		}
		// Cleanup runs only when a cue arrives. With no packets, stale entries stay.
		cleanup(now);
	}

	/**
	 * The look to render for this player this frame, or {@code null} for no mask.
	 * Players read their capabilities; their client-side puppets read the cue state.
	 */
	static Look look(Player player, float partialTick) {
		State state = STATES.get(player.getId());
		// A non-client player is passed as null, so it never counts as a puppet.
		boolean puppet = HumanoidNpcPuppets.isPuppet(player instanceof AbstractClientPlayer client ? client : null);
		BleachcraftModVariables.PlayerVariables variables = puppet ? null : BleachcraftModVariables.get(player);
		boolean active = puppet ? state != null && state.held
				: variables != null && variables.VizardUnlocked && variables.VizardActive;
		double now = currentGameTime() + partialTick;
		// An active player uses the skin from the capability; otherwise the skin id
		// carried in the cue is used, so a puppet shows the same mask as the player.
		int maskId = active && !puppet ? VizardMaskCatalog.normalizeId(variables.VizardMaskSkin)
				: state == null ? 0 : state.maskId;
		if (maskId <= 0) {
			return null;
		}

		// -99 sits well below the 34 threshold in cutsHair, so outside the don window the mask
		// always counts as covering.
		float front = -99f;
		float flash = 0.0f;
		float dissolve = 0.0f;
		float shatter = 0.0f;
		float fresh = 0.0f;
		boolean shows = active;
		int step = state == null ? 0 : state.step;

		if (state != null) {
			double don = (now - state.equipStart) / 20.0;
			// The don >= 0 guard hides a clip whose start lies ahead of the local clock.
			if (state.equipStart != Long.MIN_VALUE && don >= 0.0 && don < DON_SECONDS) {
				shows = true;
				front = VizardMaskData.front(don);
				// One useful flash, not a strobe: it begins as the white mask arrives
				// and the held glow takes over almost immediately.
				flash = VizardMaskField.smooth(1.40f, 1.44f, (float) don)
						* (1.0f - VizardMaskField.smooth(1.44f, 1.64f, (float) don));
				// New mask, nothing broken yet — damage left over from the last mask
				// must not paint the new one.
				step = 0;
			}
			double rel = (now - state.removeStart) / 20.0;
			if (state.removeStart != Long.MIN_VALUE && rel >= 0.0 && rel < RELEASE_SECONDS) {
				shows = true;
				// Hold whole briefly, then the particle sheet melts away.
				dissolve = (float) Math.clamp((rel - 0.08) / 0.30, 0.0, 1.0);
			} else if (state.removeStart != Long.MIN_VALUE && rel >= RELEASE_SECONDS && !active) {
				shows = false;
			}
			double sh = (now - state.shatterStart) / 20.0;
			if (state.shatterStart != Long.MIN_VALUE && sh >= 0.0 && sh < SHATTER_SECONDS) {
				shows = true;
				// The shatter reaches 1 at 0.12 s, just inside the 0.13 s window, so the last
				// frames return null.
				shatter = (float) Math.clamp(sh / 0.12, 0.0, 1.0);
			} else if (state.shatterStart != Long.MIN_VALUE && sh >= SHATTER_SECONDS && !active) {
				shows = false;
			}
			if (state.stepTick != Long.MIN_VALUE) {
				// The flash decays as e^(-2.2 t) with t in seconds. It is about 0.33 after 0.5 s
				// and about 0.11 after 1 s.
				fresh = (float) Math.exp(-((now - state.stepTick) / 20.0) * 2.2);
			}
		}

		// Nothing holds the shader's cost while it shows nothing.
		if (!shows || dissolve >= 1.0f || shatter >= 1.0f) {
			return null;
		}
		float amount = VizardMaskBreak.amount(step);
		return new Look(maskId, VizardMaskBreak.pattern(player.getUUID()),
				VizardMaskBreak.seed(player.getUUID()),
				new VizardMaskField.Look(front, amount, fresh, dissolve, shatter, flash, TINT,
						now / 20.0));
	}

	record Look(int maskId, int pattern, float seed, VizardMaskField.Look field) {
		/**
		 * Whether the held mask hides the hair, the face wrap and the hat as
		 * solid shells.
		 */
		boolean cutsHair() {
			// The hair stays hidden until the mask is half dissolved, the shatter has begun, or
			// the don front has passed 34.
			return field.dissolve() < 0.5f && field.shatter() <= 0.0f && field.front() < 34.0f;
		}
	}

	/**
	 * The player's mask as {@code {maskId, amount, pattern, seed}}, or null when
	 * no mask cuts the hair.
	 */
	public static float[] hairCut(Player player) {
		// Partial tick 0 means the result matches the look at the start of the tick, not the
		// interpolated frame.
		Look look = look(player, 0.0f);
		if (look == null || !look.cutsHair()) {
			return null;
		}
		// The mask id and pattern are ints carried as floats. Callers must cast them back.
		return new float[]{look.maskId(), look.field().amount(), look.pattern(), look.seed()};
	}

	/**
	 * The crack-order value at a point, taken from the mask field.
	 */
	public static float orderAt(float x, float y, float z, int pattern, float seed) {
		return VizardMaskField.orderAt(x, y, z, pattern, seed);
	}

	static long currentGameTime() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.level == null ? 0L : minecraft.level.getGameTime();
	}

	private static void cleanup(long now) {
		Iterator<Map.Entry<Integer, State>> iterator = STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			State state = iterator.next().getValue();
			long last = Math.max(Math.max(state.equipStart, state.removeStart),
					Math.max(state.shatterStart, state.stepTick));
			Entity entity = Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(state.entityId);
			// Forget entries whose entity is gone and whose last cue is over 200 ticks old.
			if (entity == null && now - last > 200L) {
				iterator.remove();
			}
		}
	}
}
