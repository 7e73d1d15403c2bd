package net.mcreator.bleachcraft.client.zangetsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuUtils;
import net.mcreator.bleachcraft.client.render.player.GarmentAir;
import net.mcreator.bleachcraft.client.vfx.zangetsu.ZangetsuMoveFx;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ZangetsuBankaiOutfitClient {

	private ZangetsuBankaiOutfitClient() {
	}

	/** Centre of the form, in entity pixels. */
	public static final float[] FORM_CENTRE_PX = { 0f, 13.5f, -1.5f };

	public static final float FORM_REACH = 1.05f;

	/** Forming duration in ticks when the formation was not scheduled. */
	public static final int DEFAULT_FORM_TICKS = 8;

	/** Duration in ticks of the dissolve after the bankai weapon is put away. */
	public static final int REVERT_TICKS = 10;

	/** How long past its end a scheduled formation still counts as pending, in ticks. */
	private static final int SCHEDULE_GRACE_TICKS = 60;

	/**
	 * {@link #gearForm} results: the gear is shown normally, or the gear is fully
	 * hidden. Values in {@code [0, 1)} are a partial dissolve.
	 */
	public static final float GEAR_NONE = -1f;
	/**
	 * Both sentinels are negative so that they never collide with dissolve values in [0, 1).
	 */
	public static final float GEAR_HIDDEN = -2f;

	private static final Map<UUID, Wear> WEAR = new HashMap<>();

	/** Per-player air overlay, expiring by client game time. */
	private static final Map<UUID, Air> AIR = new HashMap<>();

	private static ClientLevel lastLevel;

	private static final class Wear {
		boolean active;
		/** Game time (+partial) the formation began; NaN counts as fully formed. */
		double formStart = Double.NaN;
		double formTicks = DEFAULT_FORM_TICKS;
		/** The formation was scheduled through {@link #beginForm}. */
		boolean scheduled;
		/** Game time the dissolve began; NaN while not dissolving. */
		double dissolveStart = Double.NaN;
		/** Form value the dissolve started from. */
		float dissolveFrom = 1f;
		/** Last computed form. */
		float lastForm;
	}

	private record Air(GarmentAir flow, long until) {
	}

	/**
	 * One frame's answer for a player.
	 *
	 * @param form 0..1; 0 = ordinary, 1 = fully bankai
	 * @param cut  true while the reiatsu shader is inactive and a hard cut replaces
	 *             the dissolve
	 */
	public record Look(float form, boolean cut) {
		/** Anything to draw this frame. */
		public boolean shown() {
			// A hard cut switches at the halfway point and does not fade.
			return cut ? form >= 0.5f : form > 0f;
		}

		/** A dissolve is in progress. */
		public boolean forming() {
			return !cut && form > 0f && form < 1f;
		}
	}

	/** Schedules a formation starting at {@code startGameTime} and lasting {@code durationTicks}. */
	public static void beginForm(UUID player, long startGameTime, int durationTicks) {
		if (player == null)
			return;
		sweepLevel();
		Wear wear = WEAR.computeIfAbsent(player, k -> new Wear());
		wear.formStart = startGameTime;
		// Duration is at least 1 tick to avoid dividing by zero when the form progress is
		// computed.
		wear.formTicks = Math.max(1, durationTicks);
		wear.scheduled = true;
		// A new schedule cancels any dissolve that is in progress.
		wear.dissolveStart = Double.NaN;
	}

	/** Sets the garment air flow until the given game time; null clears it. */
	public static void setAir(UUID player, GarmentAir flow, long untilGameTime) {
		if (player == null)
			return;
		if (flow == null)
			AIR.remove(player);
		else
			AIR.put(player, new Air(flow, untilGameTime));
	}

	/** Sets the garment air flow with no expiry. */
	public static void setAir(UUID player, GarmentAir flow) {
		setAir(player, flow, Long.MAX_VALUE);
	}

	/** Sets a radial garment air flow with no expiry. */
	public static void setWind(UUID player, float up, float out, float swirl, float gust) {
		setAir(player, GarmentAir.radial(up, out, swirl, gust));
	}

	public static void clearAir(UUID player) {
		if (player != null)
			AIR.remove(player);
	}

	public static GarmentAir air(UUID player) {
		Air air = player == null ? null : AIR.get(player);
		if (air == null)
			return null;
		var mc = net.minecraft.client.Minecraft.getInstance();
		// Expiry is measured in client game time; with no level loaded, the flow is kept.
		if (mc.level != null && mc.level.getGameTime() > air.until()) {
			AIR.remove(player);
			return null;
		}
		return air.flow();
	}

	/** The form centre in blocks. */
	public static float[] formCentre() {
		return new float[] { FORM_CENTRE_PX[0] / 16f, FORM_CENTRE_PX[1] / 16f, FORM_CENTRE_PX[2] / 16f };
	}

	/**
	 * Whether the player has the bankai weapon in the weapon slot or in either hand;
	 * always false for spectators.
	 */
	public static boolean bankaiWeaponShown(net.minecraft.world.entity.player.Player player) {
		if (player == null || player.isSpectator())
			return false;
		return ZangetsuUtils.isZangetsuBankaiWeapon(WeaponSlotClientState.getWeapon(player.getId()))
				|| ZangetsuUtils.isZangetsuBankaiWeapon(player.getMainHandItem())
				|| ZangetsuUtils.isZangetsuBankaiWeapon(player.getOffhandItem());
	}

	/**
	 * This frame's outfit form, or {@code null} when there is nothing to draw.
	 */
	public static Look look(net.minecraft.world.entity.player.Player player, float partialTick) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		if (player == null || mc.level == null)
			return null;
		sweepLevel();

		double now = mc.level.getGameTime() + partialTick;
		UUID id = player.getUUID();
		// The outfit is active only while the bankai weapon is shown.
		boolean active = bankaiWeaponShown(player);
		Wear wear = WEAR.get(id);
		if (wear == null) {
			if (!active)
				return null;
			WEAR.put(id, wear = new Wear());
		}

		// A scheduled formation stays pending for a grace period past its end.
		boolean pending = wear.scheduled && now < wear.formStart + wear.formTicks + SCHEDULE_GRACE_TICKS;
		// Only the rising edge from inactive to active starts an unscheduled formation; while
		// pending, the scheduled start time is kept.
		if (active && !wear.active && !pending) {
			// Activated without a schedule: form with the default duration.
			wear.formStart = now;
			wear.formTicks = DEFAULT_FORM_TICKS;
			wear.scheduled = false;
		}
		wear.active = active;

		float form;
		// Inactive and no started pending formation: this either dissolves or waits for a
		// formation that is scheduled but not yet begun.
		if (!active && !(pending && now >= wear.formStart)) {
			if (!pending) {
				// Weapon put away: dissolve from the last form.
				if (wear.lastForm <= 0f) {
					WEAR.remove(id);
					return null;
				}
				// The dissolve start is fixed once, so later frames continue the same fade and do
				// not restart it.
				if (Double.isNaN(wear.dissolveStart)) {
					wear.dissolveStart = now;
					wear.dissolveFrom = wear.lastForm;
				}
				double u = (now - wear.dissolveStart) / REVERT_TICKS;
				if (u >= 1.0) {
					WEAR.remove(id);
					return null;
				}
				// Example: starting from 0.8, four ticks in gives u=0.4 and a form of 0.48.
				form = (float) (wear.dissolveFrom * (1.0 - u));
			} else {
				// Formation pending but not started yet.
				form = 0f;
			}
		} else if (active) {
			wear.dissolveStart = Double.NaN;
			// NaN formStart means fully formed, so the outfit shows at once.
			form = Double.isNaN(wear.formStart) ? 1f
					: (float) Math.clamp((now - wear.formStart) / wear.formTicks, 0.0, 1.0);
		} else {
			// Weapon not shown during a started pending formation: keep its progress.
			wear.dissolveStart = Double.NaN;
			form = now >= wear.formStart
					? (float) Math.clamp((now - wear.formStart) / wear.formTicks, 0.0, 1.0)
					: 0f;
		}

		wear.lastForm = form;
		// Without the shader a hard cut is used, which switches at form 0.5.
		boolean cut = !shaderActive();
		Look look = new Look(form, cut);
		// When a hard cut hides the look, a nonzero form is still returned so gear and dissolve
		// state keep following it.
		return look.shown() || form > 0f ? look : null;
	}

	/**
	 * The gear form for the owner: {@link #GEAR_NONE}, a dissolve in {@code [0, 1)},
	 * or {@link #GEAR_HIDDEN}.
	 */
	public static float gearForm(UUID owner, float partialTick) {
		var mc = net.minecraft.client.Minecraft.getInstance();
		if (owner == null || mc.level == null)
			return GEAR_NONE;
		var player = ZangetsuMoveFx.drawnPlayer(mc.level, owner);
		Look look = look(player, partialTick);
		if (look == null || look.form() <= 0f)
			return GEAR_NONE;
		if (look.cut())
			// Without the shader there is no dissolve, only a hard flip.
			return look.form() >= 0.5f ? GEAR_HIDDEN : GEAR_NONE;
		// A dissolve is capped below 1 so that it is never mistaken for GEAR_HIDDEN.
		return look.form() >= 1f ? GEAR_HIDDEN : Math.clamp(look.form(), 0f, 0.999f);
	}

	/** True while the player's own gear should be hidden. */
	public static boolean hidesGear(net.minecraft.world.entity.player.Player player) {
		if (player == null)
			return false;
		float partial = net.minecraft.client.Minecraft.getInstance()
				.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Exact float comparison is fine because gearForm returns the constant itself.
		return gearForm(player.getUUID(), partial) == GEAR_HIDDEN;
	}

	/** Whether the reiatsu shader is active; false if it cannot be queried. */
	private static boolean shaderActive() {
		try {
			return net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient.isActive();
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	private static void sweepLevel() {
		ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
		// A level change clears all per-player state, since game times from another level are not
		// comparable.
		if (level != lastLevel) {
			lastLevel = level;
			WEAR.clear();
			AIR.clear();
		}
	}

	public static String debug(net.minecraft.world.entity.player.Player player, float partialTick) {
		Look look = look(player, partialTick);
		return look == null ? "none"
				: String.format(java.util.Locale.ROOT, "form=%.2f%s", look.form(),
						look.cut() ? " cut" : "");
	}

	public static void clear() {
		WEAR.clear();
		AIR.clear();
	}

	public static void forgetLevel() {
		lastLevel = null;
		WEAR.clear();
		AIR.clear();
	}
}
