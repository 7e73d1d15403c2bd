/*
 * Runs the server side of a player's Vizard mask: unlocking and tier changes, a timed forming
 * phase, release and shatter, crack steps, and the bonuses that tier and variant give. Turning the
 * mask on takes two steps. beginMaskActivation marks a pending activation in persistent NBT, using
 * the start game time as a token, stuns the player and makes them invulnerable, then schedules
 * sounds and finishMaskActivation through KendoScheduler. finishMaskActivation applies the active
 * state only if the token still matches. State is split between synced PlayerVariables
 * (VizardActive, tier, variant, progress) and the player's persistent NBT (pending flag, token,
 * saved invulnerability, active mirror, start meter, break step). Cancelling removes the pending
 * keys, so scheduled callbacks that still fire do nothing.
 */
package net.mcreator.bleachcraft.ability.vizard;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.LateTrackingClock;
import net.mcreator.bleachcraft.network.VizardMaskVfxPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class VizardSystem {

	/**
	 * Mirrors VizardActive in persistent data; isMaskActive reads it only when PlayerVariables are
	 * unavailable.
	 */
	public static final String ACTIVE_NBT_KEY = "bleachcraft_vizardActive";
	/**
	 * Stores the Sub Mode Meter value at the moment the mask turns active.
	 */
	public static final String PREV_METER_NBT_KEY = "bleachcraft_prev_vizard_meter";
	/**
	 * Length of the forming phase: the hard CC, the don animation, the forming VFX, and the delay
	 * before finishMaskActivation runs all use it (40 ticks is 2 seconds at 20 ticks per second).
	 */
	public static final int MASK_EQUIP_TICKS = 40;
	public static final int MASK_REMOVE_TICKS = 8;
	public static final int MASK_SHATTER_TICKS = 20;

	private static final String MASK_EQUIP_ANIMATION = "vizard_mask_don";
	private static final String MASK_REMOVE_ANIMATION = "vizard_mask_release";
	private static final String MASK_SHATTER_ANIMATION = "vizard_mask_shatter";

	/**
	 * Sub Mode Meter value captured when the mask becomes active; updateBreak divides the current
	 * meter by it.
	 */
	public static final String START_METER_NBT_KEY = "bleachcraft_vizard_start_meter";
	/**
	 * Highest crack step already sent, so each step is announced once.
	 */
	private static final String BREAK_STEP_NBT_KEY = "bleachcraft_vizard_break_step";

	/**
	 * Delays from the start of forming for the three don sounds; all three fall inside the 40-tick
	 * forming window.
	 */
	private static final int FORM_SOUND_TICK = 6;
	private static final int ACTIVATE_SOUND_TICK = 22;
	private static final int COMPLETE_SOUND_TICK = 28;

	/**
	 * Tier ids; callers compare them against vars.VizardTier cast to int.
	 */
	public static final int TIER_LESSER = 0;
	public static final int TIER_VIZARD = 1;
	public static final int TIER_TRUE = 2;

	/**
	 * Variant ids, meaningful only at TIER_TRUE; -1 means no variant has been assigned.
	 */
	public static final int VAR_VAMPIRE = 0;
	public static final int VAR_STEEL = 1;
	public static final int VAR_HEAL = 2;
	public static final int VAR_BALANCED = 3;

	private static final double REQUIRED_SUBMODE_METER = 200.0D;
	/**
	 * Pending flag, start token and saved invulnerability exist only while a forming phase is in
	 * progress.
	 */
	private static final String PENDING_NBT_KEY = "bleachcraft_vizard_pending_activation";
	private static final String PENDING_TOKEN_NBT_KEY = "bleachcraft_vizard_pending_token";
	private static final String PREV_INVULN_NBT_KEY = "bleachcraft_vizard_prev_invulnerable";
	/**
	 * Game time until which turning the mask on is refused; this class reads it but does not write
	 * it.
	 */
	private static final String TAG_CD_UNTIL = "bleachcraft_vizard_cd_until";

	private VizardSystem() {}

	/**
	 * Handles a player's toggle key and returns true when the request was accepted, either a
	 * release or a forming start or a report of one in progress. Each refusal shows its reason on
	 * the action bar.
	 */
	public static boolean handleToggleRequest(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return false;
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			actionBar(sp, "Vizard data is not ready.");
			return false;
		}

		// Computed first so that the combat control check below applies only to turning on; a
		// player under CC can still release the mask.
		boolean turningOff = isMaskActive(sp, vars);
		if (!turningOff && !CombatControlService.canAct(sp, CombatAction.TRANSFORM)) {
			actionBar(sp, "Cannot transform right now.");
			return false;
		}
		if (!canUseMask(vars)) {
			actionBar(sp, "Mask requires Shinigami or Vizard.");
			return false;
		}

		if (!vars.VizardUnlocked) {
			actionBar(sp, "Vizard mask is not unlocked.");
			return false;
		}

		if (turningOff) {
			deactivateMask(sp, true);
			actionBar(sp, "Vizard mask released.");
			return true;
		}

		// A second press during forming only reports progress; it neither restarts nor cancels the
		// activation.
		if (isActivationPending(sp)) {
			actionBar(sp, "Vizard mask forming.");
			return true;
		}

		long now = sp.level().getGameTime();
		long cdUntil = sp.getPersistentData().getLongOr(TAG_CD_UNTIL, 0L);
		if (cdUntil > now) {
			// Rounds remaining ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, 1
			// tick gives 1, and the max keeps the display at least 1.
			long sec = Math.max(1L, (cdUntil - now + 19L) / 20L);
			actionBar(sp, "Vizard mask is on cooldown: " + sec + "s.");
			return false;
		}

		// The meter is checked but not spent here.
		if (vars.SubModeMeter < REQUIRED_SUBMODE_METER) {
			actionBar(sp, "Need 200 Sub Mode Meter for Vizard mask.");
			return false;
		}

		if (beginMaskActivation(sp)) {
			actionBar(sp, "Vizard mask forming.");
			return true;
		}
		return false;
	}

	/**
	 * Allows the mask when the resolved effective race is shinigami or vizard, or when the raw
	 * race text contains "vizard" after normalize, for example "\"Vizard\"" becomes "vizard".
	 */
	public static boolean canUseMask(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) {
			return false;
		}
		String effective = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
		return "shinigami".equals(effective)
				|| "vizard".equals(effective)
				|| normalize(vars.Race).contains("vizard");
	}

	public static String variantName(int variant) {
		return switch (variant) {
			case VAR_VAMPIRE -> "Vampire Variant";
			case VAR_STEEL -> "Steel Variant";
			case VAR_HEAL -> "Heal Variant";
			case VAR_BALANCED -> "Balanced Variant";
			default -> "Unknown Variant";
		};
	}

	/**
	 * Grants the mask at the lowest tier and resets all progress and the variant. The mask skin is
	 * normalized, and the active flag is cleared in both the variables and the NBT mirror before
	 * syncing.
	 */
	public static void unlockLesserVizard(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}

		vars.VizardUnlocked = true;
		vars.VizardActive = false;
		vars.VizardTier = TIER_LESSER;
		vars.VizardActivations = 0;
		vars.VizardMastery = 0;
		vars.VizardVariant = -1;
		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, false);
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Same reset as unlocking, but leaves the mask locked; a forming phase that finishes
	 * afterwards sees VizardUnlocked false and ends inactive.
	 */
	public static void lockVizard(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}

		vars.VizardUnlocked = false;
		vars.VizardActive = false;
		vars.VizardTier = TIER_LESSER;
		vars.VizardActivations = 0;
		vars.VizardMastery = 0;
		vars.VizardVariant = -1;
		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, false);
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Any tier value other than TIER_LESSER or TIER_VIZARD is treated as TIER_TRUE.
	 */
	public static void setTier(ServerPlayer sp, int tier, int variant) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}

		vars.VizardUnlocked = true;
		vars.VizardActive = false;
		sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, false);

		if (tier == TIER_LESSER) {
			vars.VizardTier = TIER_LESSER;
			// Caps progress just below promotion: with activations at 9, the next activation
			// raises it to 10 and promotes the player to TIER_VIZARD.
			vars.VizardMastery = Math.min(vars.VizardMastery, 90.0D);
			vars.VizardActivations = Math.min(vars.VizardActivations, 9.0D);
			vars.VizardVariant = -1;
		} else if (tier == TIER_VIZARD) {
			vars.VizardTier = TIER_VIZARD;
			vars.VizardMastery = 100.0D;
			vars.VizardActivations = 10.0D;
			vars.VizardVariant = -1;
		} else {
			vars.VizardTier = TIER_TRUE;
			vars.VizardMastery = 100.0D;
			vars.VizardActivations = Math.max(vars.VizardActivations, 10.0D);
			// A negative variant argument picks a weighted random variant through rollVariant.
			vars.VizardVariant = variant >= 0 ? variant : rollVariant();
		}

		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Forces true tier with the given variant; negative variants are ignored. The active state is
	 * left untouched.
	 */
	public static void setVariant(ServerPlayer sp, int variant) {
		if (sp == null || sp.level().isClientSide() || variant < 0) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}
		vars.VizardUnlocked = true;
		vars.VizardTier = TIER_TRUE;
		vars.VizardMastery = 100.0D;
		vars.VizardActivations = Math.max(vars.VizardActivations, 10.0D);
		vars.VizardVariant = variant;
		vars.syncPlayerVariables(sp);
	}

	public static void setMaskId(ServerPlayer sp, int maskId) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}
		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(maskId);
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Calls beginMaskActivation or deactivateMask directly, so the cooldown, meter and combat
	 * control checks of handleToggleRequest do not apply on this path.
	 */
	public static void onMaskToggled(ServerPlayer sp, boolean turningOn) {
		if (turningOn) {
			beginMaskActivation(sp);
		} else {
			deactivateMask(sp, true);
		}
	}

	/**
	 * Returns true only when a new forming phase started. It returns false when one is already
	 * pending, the mask is locked or vars are missing, or the mask is already active; in that last
	 * case it only rewrites the NBT mirror and resyncs.
	 */
	public static boolean beginMaskActivation(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide() || !(sp.level() instanceof ServerLevel level)) {
			return false;
		}
		if (isActivationPending(sp)) {
			return false;
		}

		AtomicBoolean success = new AtomicBoolean(false);
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars != null && vars.VizardUnlocked) {
			if (isMaskActive(sp, vars)) {
				sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, true);
				vars.syncPlayerVariables(sp);
				return success.get();
			}

			int maskId = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
			vars.VizardMaskSkin = maskId;

			// The start tick doubles as a token so stale scheduled callbacks can be ignored.
			long beginToken = level.getGameTime();
			CompoundTag data = sp.getPersistentData();
			data.putBoolean(PENDING_NBT_KEY, true);
			data.putLong(PENDING_TOKEN_NBT_KEY, beginToken);
			// Saves the player's prior invulnerability so finish or cancel can restore it instead
			// of forcing it off.
			data.putBoolean(PREV_INVULN_NBT_KEY, sp.isInvulnerable());
			CombatControlService.applyHardCc(sp, MASK_EQUIP_TICKS, true, "vizard_mask_equip");
			sp.setInvulnerable(true);

			sendMaskActivationAnimation(sp);
			scheduleDonSounds(level, sp.getUUID(), beginToken);
			sendMaskVfx(sp, maskId, 0, MASK_EQUIP_TICKS);

			UUID playerId = sp.getUUID();
			// Captures the UUID rather than the player object; the callback looks the player up
			// again through the player list when it runs.
			KendoScheduler.runLater(level, MASK_EQUIP_TICKS, () -> finishMaskActivation(level, playerId, beginToken));
			vars.syncPlayerVariables(sp);
			success.set(true);
		}
		return success.get();
	}

	/**
	 * Ends the mask or an in-progress forming. A cancelled forming returns true even though the
	 * mask was never active. Otherwise it returns whether the mask was active, and
	 * applyMaskActiveState(false) still runs to resync the state.
	 */
	public static boolean deactivateMask(ServerPlayer sp, boolean clearVisual) {
		if (sp == null || sp.level().isClientSide()) {
			return false;
		}
		if (isActivationPending(sp)) {
			cancelPendingActivation(sp);
			if (clearVisual) {
				playMaskSound(sp, BleachSounds.VIZARD_MASK_RELEASE, 0.9F);
				// No release animation is sent here because cancelPendingActivation has already
				// cleared the don animation.
				sendMaskVfx(sp, currentMaskId(sp), 1, MASK_REMOVE_TICKS);
			}
			return true;
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return false;
		}

		boolean wasActive = isMaskActive(sp, vars);
		if (wasActive && clearVisual) {
			playMaskSound(sp, BleachSounds.VIZARD_MASK_RELEASE, 0.9F);
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(sp, MASK_REMOVE_ANIMATION, MASK_REMOVE_TICKS, false, 1.0F);
			sendMaskVfx(sp, VizardMaskCatalog.normalizeId(vars.VizardMaskSkin), 1, MASK_REMOVE_TICKS);
		}
		applyMaskActiveState(sp, vars, false);
		return wasActive;
	}

	/**
	 * Ends an active mask with shatter effects (VFX phase 2). When the mask is not active it falls
	 * back to deactivateMask, which also cancels a pending forming.
	 */
	public static boolean expireMask(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null || !isMaskActive(sp, vars)) {
			return deactivateMask(sp, true);
		}

		playMaskSound(sp, BleachSounds.VIZARD_MASK_SHATTER, 1.0F);
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(sp, MASK_SHATTER_ANIMATION, MASK_SHATTER_TICKS, false, 1.0F);
		sendMaskVfx(sp, VizardMaskCatalog.normalizeId(vars.VizardMaskSkin), 2, MASK_SHATTER_TICKS);
		applyMaskActiveState(sp, vars, false);
		return true;
	}

	/**
	 * Compares the current meter with the meter captured at activation and maps the ratio through
	 * VizardMaskBreak.step. A higher step than the stored one plays the crack sound and sends a
	 * break packet once; steps never go down here.
	 */
	public static void updateBreak(ServerPlayer sp, BleachcraftModVariables.PlayerVariables vars) {
		if (sp == null || vars == null || !vars.VizardActive) {
			return;
		}

		CompoundTag data = sp.getPersistentData();
		double start = data.getDoubleOr(START_METER_NBT_KEY, 0.0D);
		// A missing start value is filled from the current meter, floored at 1, so the division
		// below never uses zero.
		if (start <= 0.0D) {
			start = Math.max(1.0D, vars.SubModeMeter);
			data.putDouble(START_METER_NBT_KEY, start);
		}

		int target = VizardMaskBreak.step(vars.SubModeMeter / start);
		int current = data.getIntOr(BREAK_STEP_NBT_KEY, 0);
		if (target <= current) {
			return;
		}

		data.putInt(BREAK_STEP_NBT_KEY, target);
		playMaskSound(sp, BleachSounds.VIZARD_MASK_CRACK, 0.9F);
		sendMaskBreak(sp, target);
	}


	/**
	 * Sends break VFX with phase 3 and duration 1; the step number goes in the argument position
	 * that sendMaskVfx fills with a random seed.
	 */
	private static void sendMaskBreak(ServerPlayer sp, int target) {
		BleachNetwork.sendVizardMaskVfxToTrackingAndSelf(sp, currentMaskId(sp), 3, 1, target, sp.level().getGameTime());
	}

	/**
	 * Each callback looks the player up again and plays its sound only while the same activation
	 * is still pending. A cancelled or replaced activation changes the pending flag or token, and
	 * the sound is dropped.
	 */
	private static void scheduleDonSounds(ServerLevel level, UUID playerId, long token) {
		int[] ticks = {FORM_SOUND_TICK, ACTIVATE_SOUND_TICK, COMPLETE_SOUND_TICK};
		for (int i = 0; i < ticks.length; i++) {
			// A copy of the loop index, because a lambda can only capture effectively final
			// locals.
			int index = i;
			KendoScheduler.runLater(level, ticks[i], () -> {
				ServerPlayer target = level.getServer() == null ? null : level.getServer().getPlayerList().getPlayer(playerId);
				if (target == null || !isActivationPending(target)
						|| target.getPersistentData().getLongOr(PENDING_TOKEN_NBT_KEY, 0L) != token) {
					return;
				}
				if (index == 0) {
					playMaskSound(target, BleachSounds.VIZARD_MASK_FORM, 0.9F);
				} else if (index == 1) {
					playMaskSound(target, BleachSounds.ACTIVATE_VIZARD, 0.8F);
				} else {
					playMaskSound(target, BleachSounds.VIZARD_MASK_COMPLETE, 1.0F);
				}
			});
		}
	}

	/**
	 * Sounds whose registry holder is not bound are skipped. The null first argument to playSound
	 * means no player is excluded, so nearby players hear it too.
	 */
	private static void playMaskSound(ServerPlayer sp, DeferredHolder<SoundEvent, SoundEvent> holder, float volume) {
		if (!(sp.level() instanceof ServerLevel level) || !holder.isBound()) {
			return;
		}
		level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), holder.get(), SoundSource.PLAYERS, volume, 1.0F);
	}

	public static boolean isActivationPending(ServerPlayer sp) {
		return sp != null && sp.getPersistentData().getBooleanOr(PENDING_NBT_KEY, false);
	}

	/**
	 * Restores the saved invulnerability and removes all pending keys, so scheduled sounds and
	 * finishMaskActivation fail their checks. It then clears the don animation and marks the mask
	 * inactive in both places.
	 */
	public static void cancelPendingActivation(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide() || !isActivationPending(sp)) {
			return;
		}

		CompoundTag data = sp.getPersistentData();
		boolean prevInvulnerable = data.getBooleanOr(PREV_INVULN_NBT_KEY, false);
		sp.setInvulnerable(prevInvulnerable);
		data.remove(PENDING_NBT_KEY);
		data.remove(PENDING_TOKEN_NBT_KEY);
		data.remove(PREV_INVULN_NBT_KEY);
		data.putBoolean(ACTIVE_NBT_KEY, false);
		clearMaskActivationAnimation(sp);

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars != null) {
			vars.VizardActive = false;
			vars.syncPlayerVariables(sp);
		}
	}

	/**
	 * Cancels any pending forming, then clears the same keys and the active state even when
	 * nothing was pending. It always sends the animation clear and syncs an inactive mask.
	 */
	public static void clearRuntimeState(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		cancelPendingActivation(sp);
		CompoundTag data = sp.getPersistentData();
		data.remove(PENDING_NBT_KEY);
		data.remove(PENDING_TOKEN_NBT_KEY);
		data.remove(PREV_INVULN_NBT_KEY);
		data.putBoolean(ACTIVE_NBT_KEY, false);
		clearMaskActivationAnimation(sp);

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars != null) {
			vars.VizardActive = false;
			vars.syncPlayerVariables(sp);
		}
	}

	/**
	 * PlayerVariables are authoritative when present; the NBT mirror is only a fallback.
	 */
	public static boolean isMaskActive(ServerPlayer sp, BleachcraftModVariables.PlayerVariables vars) {
		if (vars != null) {
			return vars.VizardActive;
		}
		return sp != null && sp.getPersistentData().getBooleanOr(ACTIVE_NBT_KEY, false);
	}

	// Weighted roll: 5% vampire, 7% steel, 10% heal, rest balanced.
	public static int rollVariant() {
		// Roll is 1 to 100. For example, 9 gives 9 - 5 = 4, which is at most 7, so steel. 20 gives
		// 15, then 8, which is at most 10, so heal. 23 gives 18, then 11, so balanced.
		int roll = ThreadLocalRandom.current().nextInt(100) + 1;
		if (roll <= 5) return VAR_VAMPIRE;
		roll -= 5;
		if (roll <= 7) return VAR_STEEL;
		roll -= 7;
		if (roll <= 10) return VAR_HEAL;
		return VAR_BALANCED;
	}

	/**
	 * Only a true-tier mask changes drain: vampire 1.5, balanced 0.5, and every other case 1.0.
	 */
	public static double drainMultiplier(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null) {
			return 1.0D;
		}
		if ((int) vars.VizardTier != TIER_TRUE) {
			return 1.0D;
		}
		return switch ((int) vars.VizardVariant) {
			case VAR_VAMPIRE -> 1.5D;
			case VAR_BALANCED -> 0.5D;
			default -> 1.0D;
		};
	}

	/**
	 * Returns a percent bonus only while the mask is active: 5 at TIER_VIZARD, 5 for a true-tier
	 * steel variant, 2 for a true-tier balanced variant, and 0 otherwise, including lesser,
	 * vampire and heal.
	 */
	public static double activeDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null || !vars.VizardActive) {
			return 0.0D;
		}
		int tier = (int) vars.VizardTier;
		if (tier == TIER_VIZARD) {
			return 5.0D;
		}
		if (tier == TIER_TRUE) {
			int variant = (int) vars.VizardVariant;
			if (variant == VAR_STEEL) {
				return 5.0D;
			}
			if (variant == VAR_BALANCED) {
				return 2.0D;
			}
		}
		return 0.0D;
	}

	public static void unlockTrueVizard(ServerPlayer sp) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}

		vars.VizardUnlocked = true;
		vars.VizardTier = TIER_TRUE;
		// Keeps an already assigned variant and rolls only when none exists.
		if ((int) vars.VizardVariant < 0) {
			vars.VizardVariant = rollVariant();
		}
		vars.VizardMastery = 100;
		vars.VizardActivations = Math.max(vars.VizardActivations, 10);
		vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
		vars.syncPlayerVariables(sp);
		actionBar(sp, "True Vizard attained - " + variantName((int) vars.VizardVariant));
	}

	/**
	 * Scheduled completion of a forming phase. It returns without changes when the player is not
	 * found, or when the pending flag or token no longer matches this activation.
	 */
	private static void finishMaskActivation(ServerLevel level, UUID playerId, long beginToken) {
		if (level == null || playerId == null || level.getServer() == null) {
			return;
		}
		ServerPlayer sp = level.getServer().getPlayerList().getPlayer(playerId);
		if (sp == null) {
			return;
		}

		CompoundTag data = sp.getPersistentData();
		if (!isActivationPending(sp) || data.getLongOr(PENDING_TOKEN_NBT_KEY, 0L) != beginToken) {
			return;
		}

		// Pending keys are cleared and invulnerability is restored before the alive and unlock
		// checks, so every path past the token check ends the forming state.
		boolean prevInvulnerable = data.getBooleanOr(PREV_INVULN_NBT_KEY, false);
		data.remove(PENDING_NBT_KEY);
		data.remove(PENDING_TOKEN_NBT_KEY);
		data.remove(PREV_INVULN_NBT_KEY);
		sp.setInvulnerable(prevInvulnerable);
		if (!sp.isAlive()) {
			data.putBoolean(ACTIVE_NBT_KEY, false);
			return;
		}

		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null) {
			return;
		}

		if (!vars.VizardUnlocked) {
			vars.VizardActive = false;
			data.putBoolean(ACTIVE_NBT_KEY, false);
			vars.syncPlayerVariables(sp);
			return;
		}

		applyMaskActiveState(sp, vars, true);
		// Recorded after activation, floored at 1 for updateBreak's division. The break step is
		// reset so cracks start fresh.
		data.putDouble(START_METER_NBT_KEY, Math.max(1.0D, vars.SubModeMeter));
		data.putInt(BREAK_STEP_NBT_KEY, 0);
		actionBar(sp, "Vizard mask active.");
	}

	/**
	 * Sets the mask on or off in both the variables and the NBT mirror. When the state is already
	 * as requested it only rewrites the mirror and syncs, so the on-transition effects below apply
	 * once per activation.
	 */
	private static void applyMaskActiveState(ServerPlayer sp, BleachcraftModVariables.PlayerVariables vars, boolean active) {
		if (sp == null || vars == null || sp.level().isClientSide()) {
			return;
		}

		boolean wasActive = isMaskActive(sp, vars);
		if (wasActive == active) {
			sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, active);
			vars.syncPlayerVariables(sp);
			return;
		}

		vars.VizardActive = active;
		sp.getPersistentData().putBoolean(ACTIVE_NBT_KEY, active);

		if (active) {
			sp.getPersistentData().putDouble(PREV_METER_NBT_KEY, vars.SubModeMeter);
			vars.VizardMaskSkin = VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);

			int tier = (int) vars.VizardTier;
			if (tier == TIER_TRUE) {
				int variant = (int) vars.VizardVariant;
				if (variant == VAR_HEAL) {
					// Heal variant restores 7% of max health and 15% of effective max reiryoku;
					// balanced gives 5% of each.
					healPct(sp, 0.07D);
					addRei(sp, vars, 0.15D);
				} else if (variant == VAR_BALANCED) {
					healPct(sp, 0.05D);
					addRei(sp, vars, 0.05D);
				}
			}

			// Each activation below 10 adds one and sets mastery to activations × 10, capped at
			// 100; for example 4 becomes 5 with mastery 50. A lesser mask reaching 10 is promoted
			// to TIER_VIZARD.
			if (tier == TIER_LESSER || tier == TIER_VIZARD) {
				int activations = (int) vars.VizardActivations;
				if (activations < 10) {
					activations++;
					vars.VizardActivations = activations;
					vars.VizardMastery = Math.min(100.0D, activations * 10.0D);

					if (activations >= 10 && tier == TIER_LESSER) {
						vars.VizardTier = TIER_VIZARD;
						actionBar(sp, "You have mastered your mask. Vizard awakened.");
					}
				}
			}
		}

		vars.syncPlayerVariables(sp);
	}

	/**
	 * Callers pass phase 0 for forming, 1 for release and 2 for shatter. Each send carries a fresh
	 * random seed and the current game time.
	 */
	private static void sendMaskVfx(ServerPlayer sp, int maskId, int phase, int durationTicks) {
		if (sp == null || sp.level().isClientSide()) {
			return;
		}
		BleachNetwork.sendVizardMaskVfxToTrackingAndSelf(
				sp,
				VizardMaskCatalog.normalizeId(maskId),
				phase,
				durationTicks,
				ThreadLocalRandom.current().nextLong(),
				sp.level().getGameTime());
	}

	/**
	 * Brings a newly tracking viewer up to date with the caster. It first replays the current
	 * crack step when the mask is active and cracked. It then replays the forming VFX when an
	 * activation is pending and LateTrackingClock.running reports the 40-tick window from its
	 * start still running.
	 */
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer caster)) {
			return;
		}


		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(caster);
		int existingBreak = caster.getPersistentData().getIntOr(BREAK_STEP_NBT_KEY, 0);
		if (vars != null && vars.VizardActive && existingBreak > 0) {
			PacketDistributor.sendToPlayer(
					viewer,
					new VizardMaskVfxPayload(caster.getId(), currentMaskId(caster), 3, 1, existingBreak, caster.level().getGameTime()));
		}

		if (!isActivationPending(caster)) {
			return;
		}

		// The pending token is the forming start time, so it is sent as the timestamp in place of
		// the current time.
		long startedAt = caster.getPersistentData().getLongOr(PENDING_TOKEN_NBT_KEY, -1L);
		if (!LateTrackingClock.running(startedAt, caster.level().getGameTime(), MASK_EQUIP_TICKS)) {
			return;
		}

		PacketDistributor.sendToPlayer(
				viewer,
				new VizardMaskVfxPayload(
						caster.getId(),
						currentMaskId(caster),
						0,
						MASK_EQUIP_TICKS,
						ThreadLocalRandom.current().nextLong(),
						startedAt));
	}

	private static void sendMaskActivationAnimation(ServerPlayer sp) {
		if (sp == null) {
			return;
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(sp, MASK_EQUIP_ANIMATION, MASK_EQUIP_TICKS, false, 1.0F);
	}

	private static void clearMaskActivationAnimation(ServerPlayer sp) {
		if (sp == null) {
			return;
		}
		BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(sp, "", 0, false, 1.0F);
	}

	/**
	 * Falls back to mask id 1 when the player's variables are unavailable.
	 */
	private static int currentMaskId(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		return vars == null ? 1 : VizardMaskCatalog.normalizeId(vars.VizardMaskSkin);
	}

	private static void healPct(ServerPlayer sp, double pct) {
		double add = sp.getMaxHealth() * pct;
		sp.heal((float) add);
	}

	/**
	 * Adds a fraction of effective max reiryoku, capped at that max: with max 200, current 180 and
	 * 0.15, the sum 210 becomes 200.
	 */
	private static void addRei(ServerPlayer sp, BleachcraftModVariables.PlayerVariables vars, double pct) {
		double max = GearStatBonusService.getEffectiveMaxReiryoku(sp, vars);
		vars.CurrentReiryoku = Math.min(max, vars.CurrentReiryoku + (max * pct));
	}

	/**
	 * The true flag sends the message to the action bar rather than chat; null or empty messages
	 * are skipped.
	 */
	private static void actionBar(ServerPlayer sp, String msg) {
		if (sp == null || msg == null || msg.isEmpty()) {
			return;
		}
		sp.sendSystemMessage(Component.literal(msg), true);
	}

	/**
	 * Trims, removes one pair of surrounding double quotes, trims again, and lowercases with
	 * Locale.ROOT; null becomes an empty string.
	 */
	private static String normalize(String value) {
		if (value == null) {
			return "";
		}
		String out = value.trim();
		if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
			out = out.substring(1, out.length() - 1).trim();
		}
		return out.toLowerCase(Locale.ROOT);
	}
}
