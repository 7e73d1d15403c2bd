/*
 * Routes a server player's hotbar input to Quincy abilities. A basic-slot use reads the move id
 * stored for that slot and checks it in order: known id, race, Schrift redirects, combat state,
 * unlock, passive, implemented, global buffer, slot cooldown and cast gate. Only then does it cast
 * and record the cast. Staged-slot presses arrive through onStagedMove and go to the Explode,
 * Visionary, Underbelly, Zombie or Deathdealing handler the player qualifies for, and each of
 * those repeats the buffer, cooldown and gate checks. Gift Ball and Gift Ring are held moves: a
 * press starts a charge and a release fires it, and Gift Ball also keeps a cast-gate channel open
 * while charging. All cooldowns here share one domain key, and logout, dimension change and
 * respawn clear them together with the abilities' runtime state.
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
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyServer;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellySkills;
import net.mcreator.bleachcraft.ability.underbelly.UnderbellyUtils;
import net.mcreator.bleachcraft.ability.visionary.VisionaryReworkServer;
import net.mcreator.bleachcraft.ability.visionary.VisionarySkills;
import net.mcreator.bleachcraft.ability.visionary.VisionaryUtils;
import net.mcreator.bleachcraft.ability.zombie.ZombieConversion;
import net.mcreator.bleachcraft.ability.zombie.ZombieServer;
import net.mcreator.bleachcraft.ability.zombie.ZombieSkills;
import net.mcreator.bleachcraft.ability.zombie.ZombieUtils;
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

/**
 * Static-only holder; the private constructor blocks instances, and no state is kept here beyond
 * constants, since every entry point receives the player explicitly.
 */
public final class QuincyKidoAbilityDispatcher {
    /**
     * Cooldown lengths in server ticks, at the standard 20 ticks per second: 360 is 18 seconds and
     * CD_SANKT_ZWINGER's 1600 is 80 seconds. CD_HEILIG_GESCHOSS through CD_LICHT_REGEN_MISS are
     * read only through the public getters below, while the rest are looked up inside this class.
     */
    private static final int CD_HEILIG_GESCHOSS = 360;
    private static final int CD_LICHT_SCHILD = 720;
    private static final int CD_LICHT_REGEN = 760;
    /**
     * Shorter Licht Regen value exposed by lichtRegenMissCooldownTicks: 160 ticks is 8 seconds,
     * against 38 seconds for CD_LICHT_REGEN.
     */
    private static final int CD_LICHT_REGEN_MISS = 160;
    private static final int CD_SCHATTEN = 640;
    private static final int CD_PFEIL_STURM = 720;
    private static final int CD_BLUT_VENE_ANHABEN = 960;
    private static final int CD_QUAL_KREIS = 880;
    private static final int CD_SANKT_BOGEN = 1200;
    private static final int CD_SANKT_ZWINGER = 1600;
    private static final int CD_GIFT_BALL = 360;
    /**
     * Taken from QuickGiftAbility so the cooldown started here matches the value that class
     * declares.
     */
    private static final int CD_QUICK_GIFT = QuickGiftAbility.COOLDOWN;
    private static final int CD_GIFT_BAD = 960;
    private static final int CD_GIFT_RING = 840;
    /**
     * 4000 ticks is 200 seconds, the longest cooldown in this table.
     */
    private static final int CD_GIFT_BALL_DELUXE = 4000;
    /**
     * Namespace passed both to the cooldown service and to AbilityCastKeys.hotbar. Every slot
     * cooldown this class starts sits under it, so clearAllCooldownsByUUID wipes them all with a
     * single call.
     */
    private static final String COOLDOWN_DOMAIN = "quincy_kido";

    private QuincyKidoAbilityDispatcher() {
    }

    /**
     * Return value means "input consumed". True is returned even when the player only sees a
     * refusal message. False is returned only for a null player, a client or null level, a
     * non-basic slot, or a slot whose label is empty or not a recognized Quincy id.
     */
    public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
        return handleUse(player, slot1to9);
    }

    /**
     * Press half of the hold/release pair; only slots labelled gift_ring or gift_ball react, and
     * every other move returns false.
     */
    public static boolean onClientPressHotbarSlot(ServerPlayer player, int slot1to9) {
        return handleHoldReleaseKeyState(player, slot1to9, true);
    }

    /**
     * Release half; it fires whichever Gift Ring or Gift Ball charge is active without reading the
     * released slot's label.
     */
    public static boolean onClientReleaseHotbarSlot(ServerPlayer player, int slot1to9) {
        return handleHoldReleaseKeyState(player, slot1to9, false);
    }

    /**
     * Drops an in-progress Gift Ball or Gift Ring charge without casting or starting a cooldown.
     * The Gift Ball path also closes the cast-gate channel opened in startGiftBallCharge.
     */
    public static void cancelHeldCharges(ServerPlayer player) {
        if (player == null)
            return;
        cancelGiftBallCharge(player);
        if (GiftRingAbility.isCharging(player))
            GiftRingAbility.clearRuntimeState(player);
    }

    /**
     * Full reset: clears this domain's cooldowns and the global buffer by UUID, then the runtime
     * state of each Quincy, Schrift and Deathdealing ability class dispatched from here.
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
        UnderbellyServer.clearRuntimeState(player);
        ZombieServer.clearRuntimeState(player);
        GiftBallAbility.clearRuntimeState(player);
        // The Gift Ball channel lives in the cast gate, not in GiftBallAbility, so clearing the
        // ability's state alone would leave that channel open.
        endGiftBallChargeChannel(player);
        ReiatsuPoisonAbility.clearRuntimeState(player);
        QuickGiftAbility.clearRuntimeState(player);
        GiftBadAbility.clearRuntimeState(player);
        GiftRingAbility.clearRuntimeState(player);
        GiftBereichAbility.clearRuntimeState(player);
        GiftBallDeluxeAbility.clearRuntimeState(player);
    }

    /**
     * Lets other code start a cooldown in this domain. Anything outside basic or staged slots, or
     * with ticks of 0 or less, is ignored without a message.
     */
    public static void startCooldownExternal(ServerPlayer player, int slot1to9, int ticks) {
        if (player == null || !(BattleHotbarSlots.isBasicSlot(slot1to9) || BattleHotbarSlots.isStagedSlot(slot1to9))
                || ticks <= 0)
            return;
        BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, ticks);
    }

    /**
     * Getters for the cooldown lengths this class does not start itself, e.g. 360 ticks for Heilig
     * Geschoss.
     */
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
     * Needs only the id, so it works without a player object, but it clears only cooldowns and the
     * global buffer; ability runtime state needs clearAllCooldowns.
     */
    public static void clearAllCooldownsByUUID(UUID uuid) {
        if (uuid == null)
            return;
        BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
        BattleHotbarGlobalBuffer.clear(uuid);
    }

    /**
     * Logout, dimension change and respawn each run the full reset, so a Quincy player comes back
     * with no cooldowns and no leftover charge or cast state; the instanceof test skips non-server
     * players.
     */
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp)
            clearAllCooldowns(sp);
    }

    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp)
            clearAllCooldowns(sp);
    }

    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp)
            clearAllCooldowns(sp);
    }

    private static boolean handleUse(ServerPlayer player, int slot1to9) {
        // Rejects client and null levels so casts and cooldown bookkeeping only run on the server.
        if (player == null || player.level() == null || player.level().isClientSide())
            return false;
        // Only basic slots read a stored move label; staged slots are routed by key letter in
        // onStagedMove instead.
        if (!BattleHotbarSlots.isBasicSlot(slot1to9))
            return false;

        // The stored label goes through QuincyKidoSkills.migrateId, then is trimmed and
        // lowercased, so case and surrounding spaces in the stored move never affect the id
        // comparisons below.
        String id = normalize(QuincyKidoSkills.migrateId(getMoveLabel(player, slot1to9)));
        // Returning false here reports the slot as not handled by Quincy; every later exit returns
        // true because the move is a Quincy move even when refused.
        if (id.isEmpty() || !isRecognizedQuincyAbility(id))
            return false;

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !"quincy".equals(normalize(vars.Race))) {
            sendActionBar(player, "Quincy ability requires Quincy.");
            return true;
        }

        // Deathdealing is routed before the combat and unlock checks because handleDeathdealing
        // does its own Schrift check and uses ELEMENT_MOVE or ELEMENT_HOLD instead of KIDO.
        if (isDeathdealingAbility(id))
            return handleDeathdealing(player, slot1to9, id);

        // Schrift moves placed on a basic slot are never cast from here; the message points the
        // player to the staged keys that onStagedMove handles.
        if (ExplodeSkills.isExplodeAbility(id)) {
            sendActionBar(player, "Explode moves are on R / G / Z / X / C.");
            return true;
        }

        if (VisionarySkills.isVisionaryAbility(id)) {
            sendActionBar(player, "Visionary moves are on R / G / Z / X / C.");
            return true;
        }

        if (UnderbellySkills.isUnderbellyAbility(id)) {
            sendActionBar(player, "Underbelly moves are on R / G / Z / X / C.");
            return true;
        }

        if (ZombieSkills.isZombieAbility(id)) {
            sendActionBar(player, "Zombie moves are on R / G / Z / X / C.");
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

        // Passive Kendo skills pass recognition and unlock checks but are never cast; the tap only
        // shows a message.
        if (QuincyKendoSkills.isPassive(id)) {
            sendActionBar(player, "Passive skills are always active.");
            return true;
        }

        if (!isImplementedRuntimeAbility(id)) {
            sendActionBar(player, "This Quincy ability is not implemented yet.");
            return true;
        }

        // Order matters: the buffer, then the slot cooldown, then the cast gate. Each refusal is
        // silent here and leaves all three untouched.
        if (BattleHotbarGlobalBuffer.isBuffered(player))
            return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
            return true;

        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
        if (!AbilityCastGateService.canStart(player, abilityKey))
            return true;

        // Cooldowns are started inside tryCastAbility per ability. The gate record and global
        // buffer are only updated when the cast succeeded, so a failed cast costs the player
        // nothing.
        boolean cast = tryCastAbility(player, slot1to9, id);
        if (cast) {
            AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    /**
     * Staged index maps to both a slot number and a key letter, e.g. key "G" gives suffix "_g" and
     * tries "explode_g". The first Schrift the player owns whose suffixed id exists wins.
     * Deathdealing is tried last with a fixed letter map. False means a null player, an index with
     * no key, or no route.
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
        if (UnderbellyUtils.hasUnderbelly(player) && UnderbellySkills.isUnderbellyAbility("underbelly" + suffix))
            return handleUnderbelly(player, slot, "underbelly" + suffix);
        if (ZombieUtils.hasZombie(player) && ZombieSkills.isZombieAbility("zombie" + suffix))
            return handleZombie(player, slot, "zombie" + suffix);
        if (GiftBallAbility.hasDeathdealing(player)) {
            // The key is matched here as returned by stagedKey, not lowercased like the suffix
            // above.
            String id = switch (key) {
                case "c" -> "gift_ball";
                case "x" -> "quick_gift";
                case "z" -> "gift_bad";
                case "g" -> "gift_ring";
                case "r" -> "gift_ball_deluxe";
                default -> null;
            };
            if (id != null)
                return handleDeathdealingRail(player, slot, id);
        }
        return false;
    }

    /**
     * Unlike handleUse, a non-Quincy player gets false with no message. Gift Ball and Gift Ring
     * act as toggles on staged keys: the first press starts the charge and the next one releases
     * it.
     */
    private static boolean handleDeathdealingRail(ServerPlayer player, int slot, String id) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null || !"quincy".equals(normalize(vars.Race)))
            return false;
        if ("gift_ball".equals(id)) {
            if (GiftBallAbility.isCharging(player)) {
                // The cooldown goes to the slot stored when the charge began, so a release from
                // another slot still cools the original one.
                releaseGiftBallCharge(player, GiftBallAbility.chargingSlot(player));
                return true;
            }
            return startGiftBallCharge(player, slot);
        }
        if ("gift_ring".equals(id)) {
            if (GiftRingAbility.isCharging(player)) {
                if (GiftRingAbility.releaseCharging(player)) {
                    AbilityCastGateService.recordSuccessfulCast(player,
                            AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ring"));
                    BattleHotbarGlobalBuffer.start(player);
                }
                return true;
            }
            return startGiftRingCharge(player, slot);
        }
        return handleDeathdealing(player, slot, id);
    }

    /**
     * A successful release records the cast, starts CD_GIFT_BALL (18 seconds) on cooldownSlot and
     * starts the buffer. A failed release only closes the channel, with no cooldown.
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
     * hasExplode is rechecked even though onStagedMove already tested it. During an active Explode
     * cast the press goes straight to tryUse before the buffer and cooldown checks, so follow-up
     * presses are not blocked by the buffer the first cast started. No cooldown is started in this
     * method.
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
            // The empty reason is passed through to ExplodeReworkServer.refuse, which handles the
            // on-cooldown response itself.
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

    private static boolean handleVisionary(ServerPlayer player, int slot1to9, String id) {
        if (!VisionaryUtils.hasVisionary(player)) {
            sendActionBar(player, "Visionary Schrift required.");
            return true;
        }
        // Unlike Explode, a press during an active Visionary cast is refused instead of forwarded.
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

    /**
     * No Schrift check here; onStagedMove only calls this after hasUnderbelly. A recast of the
     * same id skips the buffer, cooldown and gate checks.
     */
    private static boolean handleUnderbelly(ServerPlayer player, int slot1to9, String id) {
        if (UnderbellyServer.isRecast(player, id)) {
            UnderbellyServer.tryUse(player, slot1to9, id);
            return true;
        }
        if (BattleHotbarGlobalBuffer.isBuffered(player))
            return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
            UnderbellyServer.refuse(player, "");
            return true;
        }
        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
        if (!AbilityCastGateService.canStart(player, abilityKey))
            return true;
        if (UnderbellyServer.tryUse(player, slot1to9, id)) {
            AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    private static boolean handleZombie(ServerPlayer player, int slot1to9, String id) {
        // A true from ZombieConversion.dropsInput swallows the press before any other check.
        if (ZombieConversion.dropsInput(player))
            return true;
        if (ZombieServer.isRecast(player, id)) {
            ZombieServer.tryUse(player, slot1to9, id);
            return true;
        }
        if (BattleHotbarGlobalBuffer.isBuffered(player))
            return true;
        if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
            ZombieServer.refuse(player, "");
            return true;
        }
        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
        if (!AbilityCastGateService.canStart(player, abilityKey))
            return true;
        if (ZombieServer.tryUse(player, slot1to9, id)) {
            AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    /**
     * Reached from handleUse for basic slots and from handleDeathdealingRail for staged keys. The
     * global buffer is checked before the alias mapping so a buffered press never reaches the
     * recast path.
     */
    private static boolean handleDeathdealing(ServerPlayer player, int slot1to9, String id) {
        if (!GiftBallAbility.hasDeathdealing(player)) {
            sendActionBar(player, "Deathdealing Schrift required.");
            return true;
        }

        if (BattleHotbarGlobalBuffer.isBuffered(player))
            return true;

        // Two ids are aliased: gift_bereich becomes gift_ball_deluxe and reiatsu_poison becomes
        // quick_gift. Cooldown lookup, gate key and cast all use effectiveId.
        String effectiveId = "gift_bereich".equals(id)
                ? "gift_ball_deluxe"
                : "reiatsu_poison".equals(id)
                ? "quick_gift"
                : id;

        // While Gift Ball Deluxe is active, a press recasts it, bypassing combat, cooldown and
        // gate checks; the buffer starts only if the recast succeeds.
        if ("gift_ball_deluxe".equals(effectiveId) && GiftBallDeluxeAbility.isActive(player)) {
            if (GiftBallDeluxeAbility.recast(player))
                BattleHotbarGlobalBuffer.start(player);
            return true;
        }

        // A Gift Ball tap only shows a hint, because its charge starts on the press and fires on
        // the release.
        if ("gift_ball".equals(effectiveId)) {
            sendActionBar(player, "Hold to charge Gift Ball.");
            return true;
        }

        // Using another Deathdealing move discards a running Gift Ball charge and closes its
        // channel, with no cooldown for the ball.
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
            // Gift Bad and Gift Ring skip the cooldown here. The others use cooldownTicks, e.g.
            // quick_gift gets QuickGiftAbility.COOLDOWN and gift_ball_deluxe 4000 ticks.
            if (startsCooldownOnCast(effectiveId))
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldownTicks(effectiveId));
            BattleHotbarGlobalBuffer.start(player);
        }
        return true;
    }

    /**
     * Only basic slots are handled. A release ignores the slot's label, while a press reads it and
     * only gift_ring or gift_ball start a charge, so aliases and other ids return false.
     */
    private static boolean handleHoldReleaseKeyState(ServerPlayer player, int slot1to9, boolean pressed) {
        if (player == null || player.level() == null || player.level().isClientSide()
                || !BattleHotbarSlots.isBasicSlot(slot1to9))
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

    /**
     * Returns false only when neither charge was running. During a weapon sheathe transition, both
     * charges are dropped and the release is consumed without casting.
     */
    private static boolean releaseHeldDeathdealingAbility(ServerPlayer player, int slot1to9) {
        if (WeaponSheatheTransitionService.isActive(player)) {
            cancelGiftBallCharge(player);
            if (GiftRingAbility.isCharging(player))
                GiftRingAbility.clearRuntimeState(player);
            return true;
        }
        // Gift Ring is tried first. Its release records the cast and starts the buffer, but no
        // cooldown is started in this class.
        if (GiftRingAbility.releaseCharging(player)) {
            AbilityCastGateService.recordSuccessfulCast(player, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ring"));
            BattleHotbarGlobalBuffer.start(player);
            return true;
        }
        if (!GiftBallAbility.isCharging(player))
            return false;

        String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball");
        int cooldownSlot = GiftBallAbility.chargingSlot(player);
        // If the stored charging slot is neither basic nor staged, the Gift Ball cooldown falls
        // back to the slot being released.
        if (!BattleHotbarSlots.isBasicSlot(cooldownSlot) && !BattleHotbarSlots.isStagedSlot(cooldownSlot))
            cooldownSlot = slot1to9;
        if (GiftBallAbility.releaseCharging(player)) {
            AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
            BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, cooldownSlot, CD_GIFT_BALL);
            BattleHotbarGlobalBuffer.start(player);
        } else {
            endGiftBallChargeChannel(player);
        }
        return true;
    }

    /**
     * Same gate chain as handleDeathdealing plus the race check. The cast is recorded and the
     * buffer started when the charge begins, and recorded again on a successful release.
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
        // canUseDeathdealingNow passes an already charging Gift Ring without asking combat
        // control.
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

    /**
     * Opens a cast-gate channel before starting the charge. If startCharging fails, the channel is
     * closed at once so the gate is not left held. Nothing is recorded until release.
     */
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
        if (!AbilityCastGateService.beginChannel(player, abilityKey).isAllowed())
            return true;
        if (!GiftBallAbility.startCharging(player, slot1to9))
            endGiftBallChargeChannel(player);
        return true;
    }

    /**
     * Cancelling always pairs the ability reset with closing the channel, whatever the charge
     * state.
     */
    private static void cancelGiftBallCharge(ServerPlayer player) {
        GiftBallAbility.cancelCharging(player);
        endGiftBallChargeChannel(player);
    }

    /**
     * The key must match the one used in beginChannel, or the channel opened in
     * startGiftBallCharge stays open.
     */
    private static void endGiftBallChargeChannel(ServerPlayer player) {
        AbilityCastGateService.endChannel(player, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, "gift_ball"));
    }

    /**
     * Heilig Geschoss, Licht Schild and Licht Regen return their result with no cooldown started
     * here. The following moves start their own constant only when tryUse succeeds. A failed
     * tryUse falls through the remaining id tests to false unless QuincyGintoAbility also claims
     * the id.
     */
    private static boolean tryCastAbility(ServerPlayer player, int slot1to9, String id) {
        if ("heilig_geschoss".equals(id))
            return QuincyHeiligGeschoss.tryUse(player, slot1to9);
        if ("licht_schild".equals(id))
            return QuincyLichtSchild.tryUse(player, slot1to9);
        if ("licht_regen".equals(id))
            return QuincyLichtRegen.tryUse(player, slot1to9);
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
        // The Ginto cooldown is asked per player and id after the cast; zero or less starts
        // nothing.
        if (QuincyGintoAbility.isImplemented(id) && QuincyGintoAbility.tryUse(player, id, slot1to9)) {
            int cooldown = QuincyGintoAbility.cooldownTicks(player, id);
            if (cooldown > 0)
                BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldown);
            return true;
        }
        return false;
    }

    /**
     * Must list the same ids tryCastAbility handles; an id added to only one of them is either
     * refused as unimplemented or passes this check and then casts nothing.
     */
    private static boolean isImplementedRuntimeAbility(String id) {
        return "heilig_geschoss".equals(id)
                || "licht_schild".equals(id)
                || "licht_regen".equals(id)
                || "schatten".equals(id)
                || "pfeil_sturm".equals(id)
                || "blut_vene_anhaben".equals(id)
                || "qual_kreis".equals(id)
                || "sankt_bogen".equals(id)
                || "sankt_zwinger".equals(id)
                || QuincyGintoAbility.isImplemented(id);
    }

    /**
     * Covers Deathdealing ids including the aliases, the four Schrift sets and both Kendo and Kido
     * catalogs; anything else makes handleUse return false.
     */
    private static boolean isRecognizedQuincyAbility(String id) {
        return isDeathdealingAbility(id)
                || ExplodeSkills.isExplodeAbility(id)
                || VisionarySkills.isVisionaryAbility(id)
                || UnderbellySkills.isUnderbellyAbility(id)
                || ZombieSkills.isZombieAbility(id)
                || QuincyKendoSkills.byId(id) != null
                || QuincyKidoSkills.byId(id) != null;
    }

    private static boolean isDeathdealingAbility(String id) {
        return "gift_ball".equals(id)
                || "reiatsu_poison".equals(id)
                || "quick_gift".equals(id)
                || "gift_bad".equals(id)
                || "gift_ring".equals(id)
                || "gift_ball_deluxe".equals(id)
                || "gift_bereich".equals(id);
    }

    /**
     * Fallback of 20 ticks applies to any id outside the five listed.
     */
    private static int cooldownTicks(String id) {
        return switch (id) {
            case "gift_ball" -> CD_GIFT_BALL;
            case "quick_gift" -> CD_QUICK_GIFT;
            case "gift_bad" -> CD_GIFT_BAD;
            case "gift_ring" -> CD_GIFT_RING;
            case "gift_ball_deluxe" -> CD_GIFT_BALL_DELUXE;
            default -> 20;
        };
    }

    /**
     * Gift Bad and Gift Ring return false here, so handleDeathdealing never starts their cooldown.
     */
    private static boolean startsCooldownOnCast(String id) {
        return !"gift_bad".equals(id) && !"gift_ring".equals(id);
    }

    /**
     * An already running charge of the same move passes immediately. Otherwise the held moves ask
     * combat control for ELEMENT_HOLD and the rest for ELEMENT_MOVE.
     */
    private static boolean canUseDeathdealingNow(ServerPlayer player, String id) {
        if ("gift_ring".equals(id) && GiftRingAbility.isCharging(player))
            return true;
        if ("gift_ball".equals(id) && GiftBallAbility.isCharging(player))
            return true;
        CombatAction action = ("gift_ring".equals(id) || "gift_ball".equals(id))
                ? CombatAction.ELEMENT_HOLD
                : CombatAction.ELEMENT_MOVE;
        return CombatControlService.canAct(player, action);
    }

    /**
     * A move counts as unlocked if it appears in either the Kendo or the Kido unlock list.
     */
    private static boolean isUnlocked(BleachcraftModVariables.PlayerVariables vars, String id) {
        return containsCsv(vars.QuincyKendoUnlocked, id) || containsCsv(vars.QuincyKidoUnlocked, id);
    }

    /**
     * Slots 1 to 8 map to Move1 to Move8. Any other value, 9 included, yields "", which handleUse
     * treats as an empty id and rejects.
     */
    private static String getMoveLabel(ServerPlayer player, int slot1to9) {
        var vars = BleachcraftModVariables.get(player);
        if (vars == null)
            return "";
        String raw = switch (slot1to9) {
            case 1 -> safe(vars.Move1);
            case 2 -> safe(vars.Move2);
            case 3 -> safe(vars.Move3);
            case 4 -> safe(vars.Move4);
            case 5 -> safe(vars.Move5);
            case 6 -> safe(vars.Move6);
            case 7 -> safe(vars.Move7);
            case 8 -> safe(vars.Move8);
            default -> "";
        };
        return raw;
    }

    /**
     * Quotes and brackets are stripped and the text is split on commas or semicolons, so
     * "[\"Heilig_Geschoss\"; licht_schild]" yields tokens matching heilig_geschoss and
     * licht_schild. An empty wanted id or a null list gives false.
     */
    private static boolean containsCsv(String csv, String wanted) {
        String w = normalize(wanted);
        if (w.isEmpty() || csv == null)
            return false;
        for (String tok : csv.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
            if (w.equals(normalize(tok)))
                return true;
        }
        return false;
    }

    /**
     * The true flag shows the text in the action-bar overlay instead of chat; null or empty text
     * sends nothing.
     */
    private static void sendActionBar(ServerPlayer player, String message) {
        if (message == null || message.isEmpty())
            return;
        player.sendSystemMessage(Component.literal(message), true);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Uses Locale.ROOT so lowercasing does not change with the server's locale.
     */
    private static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
