/*
 * Routes Quincy hotbar input from a server-side player to the matching ability and guards each
 * cast. Basic slots resolve the stored move label to an id, then check race, combat state, unlocks
 * and implementation before casting. Staged R/G/Z/X/C keys go to the Explode, Visionary or
 * Deathdealing rails. Casts pass the global buffer, the per-slot cooldown in the "quincy_kido"
 * domain and the cast gate; on success the cast is recorded and the buffer restarted. Gift Ball
 * and Gift Ring charge on press and fire on release, and Gift Ball also holds a cast-gate channel
 * that every cancel or failure path must end.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBadAbility;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallAbility;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBereichAbility;
import net.mcreator.bleachcraft.ability.deathdealing.GiftRingAbility;
import net.mcreator.bleachcraft.ability.deathdealing.QuickGiftAbility;
import net.mcreator.bleachcraft.ability.deathdealing.ReiatsuPoisonAbility;
import net.mcreator.bleachcraft.ability.explode.ExplodeReworkServer;
import net.mcreator.bleachcraft.ability.explode.ExplodeSkills;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kido.QuincyKidoSkills;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.visionary.VisionarySkills;
import net.mcreator.bleachcraft.ability.visionary.VisionaryUtils;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class QuincyKidoAbilityDispatcher {
	/**
	 * Cooldowns are in server ticks at 20 per second, so 18 * 20 is 360 ticks, or 18 seconds.
	 */
	private static final int CD_HEILIG_GESCHOSS = 18 * 20;
	private static final int CD_LICHT_SCHILD = 36 * 20;
	private static final int CD_LICHT_REGEN = 38 * 20;
	private static final int CD_LICHT_REGEN_MISS = 8 * 20;
	private static final int CD_SCHATTEN = 32 * 20;
	private static final int CD_PFEIL_STURM = 36 * 20;
	private static final int CD_BLUT_VENE_ANHABEN = 48 * 20;
	private static final int CD_QUAL_KREIS = 44 * 20;
	private static final int CD_SANKT_BOGEN = 60 * 20;
	private static final int CD_SANKT_ZWINGER = 80 * 20;
	private static final int CD_GIFT_BALL = 18 * 20;
	/**
	 * Taken from the ability class so both places use the same value.
	 */
	private static final int CD_QUICK_GIFT = QuickGiftAbility.COOLDOWN;
	private static final int CD_GIFT_BAD = 48 * 20;
	private static final int CD_GIFT_RING = 42 * 20;
	private static final int CD_GIFT_BALL_DELUXE = 200 * 20;
	/**
	 * Every slot's cooldown for these abilities is stored under this one domain, so
	 * clearAllCooldownsByUUID can wipe them all with a single clear call.
	 */
	private static final String COOLDOWN_DOMAIN = "quincy_kido";
	private QuincyKidoAbilityDispatcher() {
	}
	/**
	 * Returns false when this dispatcher does not claim the slot. Returns true once the input is
	 * consumed, even when the cast is refused with a message.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleUse(player, slot1to9);
	}
	public static boolean onClientPressHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleHoldReleaseKeyState(player, slot1to9, true);
	}
	public static boolean onClientReleaseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleHoldReleaseKeyState(player, slot1to9, false);
	}
	/**
	 * Drops pending charges without touching cooldowns. The Gift Ball cancel also ends its
	 * cast-gate channel.
	 */
	public static void cancelHeldCharges(ServerPlayer player) {
		if (player == null)
			return;
		cancelGiftBallCharge(player);
		if (GiftRingAbility.isCharging(player))
			GiftRingAbility.clearRuntimeState(player);
	}
	/**
	 * Full reset: clears cooldowns and the global buffer, then each ability's runtime state.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player == null)
			return;
		clearAllCooldownsByUUID(player.getUUID());
		QuincyHeiligGeschoss.clearRuntimeState(player);
		QuincyLichtSchild.clearRuntimeState(player);
		QuincyLichtRegen.clearRuntimeState(player);
		QuincySchatten.clearRuntimeState(player);
		QuincyPfeilSturm.clearRuntimeState(player);
		QuincyBlutVeneAnhaben.clearRuntimeState(player);
		QuincyQualKreis.clearRuntimeState(player);
		QuincySanktBogen.clearRuntimeState(player);
		QuincySanktZwinger.clearRuntimeState(player);
		QuincyGintoAbility.clearRuntimeState(player);
		ExplodeReworkServer.clearRuntimeState(player);
		VisionaryReworkServer.clearRuntimeState(player);
		GiftBallAbility.clearRuntimeState(player);
		// The Gift Ball channel lives in AbilityCastGateService rather than in the ability's own
		// state, so clearing the ability alone would leave the channel open.
		endGiftBallChargeChannel(player);
		ReiatsuPoisonAbility.clearRuntimeState(player);
		QuickGiftAbility.clearRuntimeState(player);
		GiftBadAbility.clearRuntimeState(player);
		GiftRingAbility.clearRuntimeState(player);
		GiftBereichAbility.clearRuntimeState(player);
		GiftBallDeluxeAbility.clearRuntimeState(player);
	}
	/**
	 * Ignores slots that are neither basic nor staged, and ignores non-positive durations, so
	 * callers can pass a computed value without checking it first.
	 */
	public static void startCooldownExternal(ServerPlayer player, int slot1to9, int ticks) {
		if (player == null)
			return;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9) && !BattleHotbarSlots.isStagedSlot(slot1to9))
			return;
		if (ticks <= 0)
			return;
		BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, ticks);
	}
	public static int heiligGeschossCooldownTicks() {
		return CD_HEILIG_GESCHOSS;
	}
	public static int lichtSchildCooldownTicks() {
		return CD_LICHT_SCHILD;
	}
	public static int lichtRegenCooldownTicks() {
		return CD_LICHT_REGEN;
	}
	public static int lichtRegenMissCooldownTicks() {
		return CD_LICHT_REGEN_MISS;
	}
	/**
	 * Works from a UUID alone, so it can run without a live player entity. It clears both the
	 * per-slot cooldowns and the shared global buffer.
	 */
	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}
	/**
	 * Logout, dimension change and respawn all reset in the same way, so no charge or cooldown
	 * carries across them.
	 */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}
	/**
	 * The order of checks matters. Unknown or unrecognized ids return false so the slot stays
	 * unclaimed. Everything after recognition returns true, so a recognized Quincy move is
	 * consumed even when it is refused.
	 */
	private static boolean handleUse(ServerPlayer player, int slot1to9) {
		if (player == null || player.level() == null || player.level().isClientSide())
			return false;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;
		// normalize runs after migrateId, so case and surrounding spaces never affect matching.
		// For example, " Licht_Schild " becomes "licht_schild".
		String id = normalize(QuincyKidoSkills.migrateId(getMoveLabel(player, slot1to9)));
		if (id.isEmpty() || !isRecognizedQuincyAbility(id))
			return false;
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !"quincy".equals(normalize(vars.Race))) {
			sendActionBar(player, "Quincy ability requires Quincy.");
			return true;
		}
		// Deathdealing is routed before the combat-control check because it applies its own check
		// through canUseDeathdealingNow.
		if (isDeathdealingAbility(id))
			return handleDeathdealing(player, slot1to9, id);
		// Explode and Visionary ids placed on a basic slot are refused; those moves only run from
		// the staged keys.
		if (ExplodeSkills.isExplodeAbility(id)) {
			sendActionBar(player, "Explode moves are on R / G / Z / X / C.");
			return true;
		}
		if (VisionarySkills.isVisionaryAbility(id)) {
			sendActionBar(player, "Visionary moves are on R / G / Z / X / C.");
			return true;
		}
		if (!CombatControlService.canAct(player, CombatAction.KIDO)) {
			sendActionBar(player, "Cannot use Quincy ability right now.");
			return true;
		}
		if (!isUnlocked(vars, id)) {
			sendActionBar(player, "Quincy ability is not unlocked.");
			return true;
		}
		if (QuincyKendoSkills.isPassive(id)) {
			sendActionBar(player, "Passive skills are always active.");
			return true;
		}
		if (!isImplementedRuntimeAbility(id)) {
			sendActionBar(player, "This Quincy ability is not implemented yet.");
			return true;
		}
		// While the global buffer is running the input is swallowed silently, before the cooldown
		// check can send any message.
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		// tryCastAbility starts the per-slot cooldown itself where one applies, so this method
		// only records the cast and starts the buffer.
		boolean cast = tryCastAbility(player, slot1to9, id);
		if (cast) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}
	/**
	 * The suffix comes from the staged key; for example, key "R" gives "_r" and so "explode_r".
	 * Explode is tried first, then Visionary, then Deathdealing, which uses a fixed key-to-id
	 * table. The method returns false when nothing matches or when stagedKey returns null.
	 */
	public static boolean onStagedMove(ServerPlayer player, int stagedIndex) {
		String key = BattleHotbarSlots.stagedKey(stagedIndex);
		if (player == null || key == null)
			return false;
		int slot = BattleHotbarSlots.stagedSlot(stagedIndex);
		String suffix = "_" + key.toLowerCase(Locale.ROOT);
		if (ExplodeUtils.hasExplode(player) && ExplodeSkills.isExplodeAbility("explode" + suffix))
			return handleExplode(player, slot, "explode" + suffix);
		if (VisionaryUtils.hasVisionary(player) && VisionarySkills.isVisionaryAbility("visionary" + suffix))
			return handleVisionary(player, slot, "visionary" + suffix);
		if (GiftBallAbility.hasDeathdealing(player)) {
			String id = switch (key) {
				case "r" -> "gift_ball_deluxe";
				case "g" -> "gift_ring";
				case "z" -> "gift_bad";
				case "c" -> "gift_ball";
				case "x" -> "quick_gift";
				default -> null;
			};
			if (id != null)
				return handleDeathdealingRail(player, slot, id);
		}
		return false;
	}
	/**
	 * On the rail, a second press toggles the charge abilities: a press while charging releases
	 * the charge, otherwise it starts one. A non-Quincy player gets false and no message here.
	 */
	private static boolean handleDeathdealingRail(ServerPlayer player, int slot, String id) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !"quincy".equals(normalize(vars.Race)))
			return false;
		if ("gift_ball".equals(id)) {
			if (GiftBallAbility.isCharging(player)) {
				// The cooldown goes on the slot where the charge started, not on the slot of this
				// press.
				releaseGiftBallCharge(player, GiftBallAbility.chargingSlot(player));
				return true;
			}
			return startGiftBallCharge(player, slot);
		}
		if ("gift_ring".equals(id)) {
			if (GiftRingAbility.isCharging(player)) {
				if (GiftRingAbility.releaseCharging(player)) {
					AbilityCastGateService.recordSuccessfulCast(player, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ring"));
					BattleHotbarGlobalBuffer.start(player);
				}
				return true;
			}
			return startGiftRingCharge(player, slot);
		}
		return handleDeathdealing(player, slot, id);
	}
	/**
	 * On success this starts the 360-tick Gift Ball cooldown. On failure it only ends the
	 * cast-gate channel, so no cooldown is spent.
	 */
	private static void releaseGiftBallCharge(ServerPlayer player, int cooldownSlot) {
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball");
		if (GiftBallAbility.releaseCharging(player)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, cooldownSlot, CD_GIFT_BALL);
			BattleHotbarGlobalBuffer.start(player);
		} else {
			endGiftBallChargeChannel(player);
		}
	}
	/**
	 * While an Explode cast is running, further input is passed to tryUse and skips the buffer,
	 * cooldown and gate. This lets the running cast take follow-up presses.
	 */
	private static boolean handleExplode(ServerPlayer player, int slot1to9, String id) {
		if (!ExplodeUtils.hasExplode(player)) {
			sendActionBar(player, "Explode Schrift required.");
			return true;
		}
		if (ExplodeReworkServer.isCasting(player)) {
			ExplodeReworkServer.tryUse(player, slot1to9, id);
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
			// A cooldown denial is also reported to ExplodeReworkServer, with an empty reason.
			ExplodeReworkServer.refuse(player, "");
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		if (ExplodeReworkServer.tryUse(player, slot1to9, id)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}
	/**
	 * Unlike Explode, input that arrives during a running Visionary cast is refused rather than
	 * forwarded.
	 */
	private static boolean handleVisionary(ServerPlayer player, int slot1to9, String id) {
		if (!VisionaryUtils.hasVisionary(player)) {
			sendActionBar(player, "Visionary Schrift required.");
			return true;
		}
		if (VisionaryReworkServer.isCasting(player)) {
			VisionaryReworkServer.refuse(player, "");
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		if (VisionaryReworkServer.tryUse(player, slot1to9, id)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}
	private static boolean handleDeathdealing(ServerPlayer player, int slot1to9, String id) {
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		// Aliases: "gift_bereich" runs as "gift_ball_deluxe" and "reiatsu_poison" runs as
		// "quick_gift". The gate key and cooldown then use the effective id.
		String effectiveId = "gift_bereich".equals(id) ? "gift_ball_deluxe" : ("reiatsu_poison".equals(id) ? "quick_gift" : id);
		// While Deluxe is active, a press recasts it and skips the cooldown and gate checks; only
		// a successful recast restarts the buffer.
		if ("gift_ball_deluxe".equals(effectiveId) && GiftBallDeluxeAbility.isActive(player)) {
			if (GiftBallDeluxeAbility.recast(player))
				BattleHotbarGlobalBuffer.start(player);
			return true;
		}
		// Gift Ball is charge-only, so a plain tap just shows a hint.
		if ("gift_ball".equals(effectiveId)) {
			sendActionBar(player, "Hold to charge Gift Ball.");
			return true;
		}
		// Any other Deathdealing cast cancels a pending Gift Ball charge and closes its channel.
		if (GiftBallAbility.isCharging(player))
			cancelGiftBallCharge(player);
		if (!canUseDeathdealingNow(player, effectiveId)) {
			sendActionBar(player, "Cannot use Deathdealing ability right now.");
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, effectiveId);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		boolean cast = switch (effectiveId) {
			case "gift_ball" -> GiftBallAbility.tryUse(player, 0);
			case "quick_gift" -> QuickGiftAbility.tryUse(player);
			case "gift_bad" -> GiftBadAbility.tryUse(player, slot1to9);
			case "gift_ring" -> GiftRingAbility.tryUse(player, slot1to9);
			case "gift_ball_deluxe" -> GiftBallDeluxeAbility.tryUse(player);
			default -> false;
		};
		if (cast) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			// Gift Bad and Gift Ring start no per-slot cooldown here. For the others the value
			// comes from cooldownTicks; for example, Deluxe gets 200 * 20 = 4000 ticks.
			if (startsCooldownOnCast(effectiveId))
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldownTicks(effectiveId));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}
	/**
	 * A release ignores the slot's label and fires whatever is charging. A press acts only for
	 * gift_ring and gift_ball labels and returns false for any other label.
	 */
	private static boolean handleHoldReleaseKeyState(ServerPlayer player, int slot1to9, boolean pressed) {
		if (player == null || player.level() == null || player.level().isClientSide())
			return false;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;
		if (!pressed)
			return releaseHeldDeathdealingAbility(player, slot1to9);
		String id = normalize(QuincyKidoSkills.migrateId(getMoveLabel(player, slot1to9)));
		if ("gift_ring".equals(id))
			return startGiftRingCharge(player, slot1to9);
		if ("gift_ball".equals(id))
			return startGiftBallCharge(player, slot1to9);
		return false;
	}
	private static boolean releaseHeldDeathdealingAbility(ServerPlayer player, int slot1to9) {
		// During a weapon sheathe transition, held charges are cancelled instead of fired, and the
		// input is still consumed.
		if (WeaponSheatheTransitionService.isActive(player)) {
			cancelGiftBallCharge(player);
			if (GiftRingAbility.isCharging(player))
				GiftRingAbility.clearRuntimeState(player);
			return true;
		}
		// Gift Ring is checked before Gift Ball, so a release fires at most one of them.
		if (GiftRingAbility.releaseCharging(player)) {
			AbilityCastGateService.recordSuccessfulCast(player, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ring"));
			BattleHotbarGlobalBuffer.start(player);
			return true;
		}
		if (GiftBallAbility.isCharging(player)) {
			String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball");
			int cooldownSlot = GiftBallAbility.chargingSlot(player);
			// If the stored charging slot is not a valid basic or staged slot, the cooldown falls
			// back to the slot that was released.
			if (!BattleHotbarSlots.isBasicSlot(cooldownSlot) && !BattleHotbarSlots.isStagedSlot(cooldownSlot)) {
				cooldownSlot = slot1to9;
			}
			if (GiftBallAbility.releaseCharging(player)) {
				AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, cooldownSlot, CD_GIFT_BALL);
				BattleHotbarGlobalBuffer.start(player);
			} else {
				endGiftBallChargeChannel(player);
			}
			return true;
		}
		return false;
	}
	/**
	 * Applies the same race, Schrift, buffer, combat, cooldown and gate checks as a cast. The cast
	 * is recorded when the charge starts, and no cooldown is started here.
	 */
	private static boolean startGiftRingCharge(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !"quincy".equals(normalize(vars.Race))) {
			sendActionBar(player, "Quincy ability requires Quincy.");
			return true;
		}
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (!canUseDeathdealingNow(player, "gift_ring")) {
			sendActionBar(player, "Cannot use Deathdealing ability right now.");
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ring");
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		if (GiftRingAbility.startCharging(player, slot1to9)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}
	private static boolean startGiftBallCharge(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || !"quincy".equals(normalize(vars.Race))) {
			sendActionBar(player, "Quincy ability requires Quincy.");
			return true;
		}
		if (!GiftBallAbility.hasDeathdealing(player)) {
			sendActionBar(player, "Deathdealing Schrift required.");
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (!canUseDeathdealingNow(player, "gift_ball")) {
			sendActionBar(player, "Cannot use Deathdealing ability right now.");
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball");
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		// Opens the channel only after canStart passes. The channel stays open for the whole
		// charge, and every later path ends it.
		if (!AbilityCastGateService.beginChannel(player, abilityKey).isAllowed())
			return true;
		// If the charge fails to start, the channel just opened is ended so it does not stay held.
		if (!GiftBallAbility.startCharging(player, slot1to9)) {
			endGiftBallChargeChannel(player);
		}
		return true;
	}
	private static void cancelGiftBallCharge(ServerPlayer player) {
		GiftBallAbility.cancelCharging(player);
		endGiftBallChargeChannel(player);
	}
	private static void endGiftBallChargeChannel(ServerPlayer player) {
		AbilityCastGateService.endChannel(player, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball"));
	}
	/**
	 * The first three abilities return directly and start no cooldown here. The rest start their
	 * fixed cooldown only when tryUse succeeds.
	 */
	private static boolean tryCastAbility(ServerPlayer player, int slot1to9, String id) {
		if ("heilig_geschoss".equals(id))
			return QuincyHeiligGeschoss.tryUse(player, slot1to9);
		if ("licht_schild".equals(id))
			return QuincyLichtSchild.tryUse(player, slot1to9);
		if ("licht_regen".equals(id))
			return QuincyLichtRegen.tryUse(player, slot1to9);
		// Because of the &&, a matching id whose tryUse fails falls through to the later checks
		// and ends up returning false, unless the Ginto check also claims the id.
		if ("schatten".equals(id) && QuincySchatten.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_SCHATTEN);
			return true;
		}
		if ("pfeil_sturm".equals(id) && QuincyPfeilSturm.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_PFEIL_STURM);
			return true;
		}
		if ("blut_vene_anhaben".equals(id) && QuincyBlutVeneAnhaben.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_BLUT_VENE_ANHABEN);
			return true;
		}
		if ("qual_kreis".equals(id) && QuincyQualKreis.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_QUAL_KREIS);
			return true;
		}
		if ("sankt_bogen".equals(id) && QuincySanktBogen.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_SANKT_BOGEN);
			return true;
		}
		if ("sankt_zwinger".equals(id) && QuincySanktZwinger.tryUse(player, slot1to9)) {
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_SANKT_ZWINGER);
			return true;
		}
		if (QuincyGintoAbility.isImplemented(id)) {
			if (QuincyGintoAbility.tryUse(player, id, slot1to9)) {
				// The Ginto cooldown is asked per player and id after the cast, and only a
				// positive value starts one.
				int cooldown = QuincyGintoAbility.cooldownTicks(player, id);
				if (cooldown > 0) {
					BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldown);
				}
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * This list must match the branches in tryCastAbility. An id listed here but not handled there
	 * would pass every check and then return false.
	 */
	private static boolean isImplementedRuntimeAbility(String id) {
		return "heilig_geschoss".equals(id) || "licht_schild".equals(id) || "licht_regen".equals(id)
				|| "schatten".equals(id) || "pfeil_sturm".equals(id) || "blut_vene_anhaben".equals(id)
				|| "qual_kreis".equals(id) || "sankt_bogen".equals(id) || "sankt_zwinger".equals(id)
				|| QuincyGintoAbility.isImplemented(id);
	}
	/**
	 * Recognized is wider than implemented. A recognized but unimplemented id is consumed with a
	 * message instead of returning false.
	 */
	private static boolean isRecognizedQuincyAbility(String id) {
		return isDeathdealingAbility(id) || ExplodeSkills.isExplodeAbility(id) || VisionarySkills.isVisionaryAbility(id)
				|| QuincyKendoSkills.byId(id) != null || QuincyKidoSkills.byId(id) != null;
	}
	private static boolean isDeathdealingAbility(String id) {
		return "gift_ball".equals(id) || "reiatsu_poison".equals(id) || "quick_gift".equals(id) || "gift_bad".equals(id)
				|| "gift_ring".equals(id) || "gift_ball_deluxe".equals(id) || "gift_bereich".equals(id);
	}
	private static int cooldownTicks(String id) {
		return switch (id) {
			case "gift_ball" -> CD_GIFT_BALL;
			case "quick_gift" -> CD_QUICK_GIFT;
			case "gift_bad" -> CD_GIFT_BAD;
			case "gift_ring" -> CD_GIFT_RING;
			case "gift_ball_deluxe" -> CD_GIFT_BALL_DELUXE;
			// Any id not listed falls back to 20 ticks, one second.
			default -> 1 * 20;
		};
	}
	private static boolean startsCooldownOnCast(String id) {
		return !"gift_bad".equals(id) && !"gift_ring".equals(id);
	}
	/**
	 * An ability that is already charging is always allowed, so a combat-state change can't block
	 * its release. The hold abilities are checked against ELEMENT_HOLD and the rest against
	 * ELEMENT_MOVE.
	 */
	private static boolean canUseDeathdealingNow(ServerPlayer player, String id) {
		if ("gift_ring".equals(id) && GiftRingAbility.isCharging(player))
			return true;
		if ("gift_ball".equals(id) && GiftBallAbility.isCharging(player))
			return true;
		CombatAction action = "gift_ring".equals(id) || "gift_ball".equals(id)
				? CombatAction.ELEMENT_HOLD
				: CombatAction.ELEMENT_MOVE;
		return CombatControlService.canAct(player, action);
	}
	private static boolean isUnlocked(BleachcraftModVariables.PlayerVariables vars, String id) {
		// An id counts as unlocked if it appears in either the Kendo or the Kido unlock list.
		return containsCsv(vars.QuincyKendoUnlocked, id) || containsCsv(vars.QuincyKidoUnlocked, id);
	}
	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null)
			return "";
		// Only slots 1 to 5 map to stored moves. Any other slot gives "", which makes handleUse
		// return false.
		return switch (slot1to9) {
			case 1 -> safe(vars.Move1);
			case 2 -> safe(vars.Move2);
			case 3 -> safe(vars.Move3);
			case 4 -> safe(vars.Move4);
			case 5 -> safe(vars.Move5);
			default -> "";
		};
	}
	/**
	 * Quotes and brackets are stripped, the text is split on commas or semicolons, and each part
	 * is trimmed and lowercased. For example, "[\"Licht_Schild\"; heilig_geschoss]" matches
	 * "licht_schild". An empty needle or a null list never matches.
	 */
	private static boolean containsCsv(String csv, String wanted) {
		String needle = normalize(wanted);
		if (needle.isEmpty() || csv == null)
			return false;
		String cleaned = csv.replace("\"", "").replace("[", "").replace("]", "");
		for (String part : cleaned.split("[,;]")) {
			if (needle.equals(normalize(part)))
				return true;
		}
		return false;
	}
	/**
	 * The second argument true shows the text on the action bar rather than in chat. Empty or null
	 * messages are skipped.
	 */
	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}
	private static String safe(String value) {
		return value == null ? "" : value;
	}
	/**
	 * A null value becomes "", so callers can use isEmpty and equals without null checks.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
