package net.mcreator.bleachcraft.ability.kendo;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.gear.GearStatBonusService;
import net.mcreator.bleachcraft.network.KendoWazaPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.stats.StatCaps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Kendo passive runtime: the Zanjutsu attack-damage modifier, cleanup of legacy kendo state, and the Empowered Waza
 * window.
 */
public final class KendoPassives {

    public static final int WAZA_TICKS = 600;
    public static final float WAZA_DAMAGE = 2.0F;
    public static final double WAZA_STEAL = 4.0;
    private static final String NBT_WAZA_UNTIL = "bc_kendo_waza_until";
    // Attack damage added per point of effective Zanjutsu, before the server scaling factor.
    private static final double DAMAGE_PER_ZANJUTSU = 0.060;
    private static final String EMPOWERED_WAZA = "empowered_waza";

    public static final Identifier ZANJUTSU_DAMAGE_ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_zanjutsu_attack_damage");
    private static final Identifier REMOVED_SPEED_DAMAGE_ID =
            Identifier.fromNamespaceAndPath("bleachcraft", "kendo_speed_attack_damage");

    // Legacy NBT state; it is consumed here and never written by this class.
    private static final String OLD_KENDO_STATE = "bleachcraft_kendo";
    /** Animation clip played when Empowered Waza activates. */
    static final String CLIP_ACTIVATE = "kendo_waza_activate";

    private KendoPassives() {}

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Attributes and persistent data belong to the server copy of the player, so client-side
        // players and non-server entities are skipped. Legacy cleanup runs before the bonus is
        // applied, so an old attack-speed base gets restored first.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        clearRemovedPassiveState(player);
        applyAttackDamageBonus(player, BleachcraftModVariables.get(player));
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRemovedPassiveState(player);
            // Zanjutsu modifiers are cleared on login so a stale amount is never carried over; the
            // next server tick adds the modifier again at its current value.
            clearDamageModifiers(player);
        }
    }

    public static void onRespawn(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearRemovedPassiveState(player);
            // Clone fires for both death respawns and dimension returns; the new player instance
            // starts without the modifier until the next tick recomputes it.
            clearDamageModifiers(player);
        }
    }

    private static void applyAttackDamageBonus(ServerPlayer player, BleachcraftModVariables.PlayerVariables vars) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;
        double bonus = getZanjutsuDamageBonus(player, vars);
        AttributeModifier current = attack.getModifier(ZANJUTSU_DAMAGE_ID);
        if (bonus <= 0.0) {
            if (current != null) attack.removeModifier(ZANJUTSU_DAMAGE_ID);
            return;
        }
        // The modifier is replaced only when the amount changes, so a steady Zanjutsu adds no
        // attribute churn each tick. The exact double compare is valid because the bonus is
        // derived the same way every tick.
        if (current == null || current.amount() != bonus) {
            attack.addOrUpdateTransientModifier(new AttributeModifier(ZANJUTSU_DAMAGE_ID, bonus, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void clearDamageModifiers(ServerPlayer player) {
        AttributeInstance attack = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack == null) return;
        attack.removeModifier(ZANJUTSU_DAMAGE_ID);
        // This id is never added by this class; it is removed so a modifier left by the old speed
        // passive does not linger.
        attack.removeModifier(REMOVED_SPEED_DAMAGE_ID);
    }

    /**
     * When a legacy kendo state with an active mode is present, restores the attack-speed base value it recorded
     * and drops the state.
     */
    private static void clearRemovedPassiveState(ServerPlayer player) {
        if (!player.getPersistentData().contains(OLD_KENDO_STATE)) return;
        CompoundTag state = player.getPersistentData().getCompoundOrEmpty(OLD_KENDO_STATE);
        // A state with no mode, or with mode "NONE", is left in persistent data untouched, so this
        // check runs again on every tick for that player.
        if (!state.contains("mode") || "NONE".equals(state.getStringOr("mode", "NONE"))) return;
        AttributeInstance speed = player.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null && state.contains("base_as")) {
            double base = state.getDoubleOr("base_as", 0.0);
            // A base_as of zero or less is treated as unrecorded and the current base is kept. The
            // 1e-6 tolerance skips a write when the values differ only by rounding.
            if (base > 0.0 && Math.abs(speed.getBaseValue() - base) > 1e-6) speed.setBaseValue(base);
        }
        // The state is dropped even when no attack-speed attribute or base_as exists, so the
        // restore is attempted only once.
        player.getPersistentData().remove(OLD_KENDO_STATE);
    }

    public static double getZanjutsuDamageBonus(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null || !Double.isFinite(vars.Zanjutsu) || vars.Zanjutsu <= 0.0) return 0.0;
        // This overload caps raw Zanjutsu through StatCaps. The player overload below uses the
        // gear-adjusted value directly and applies no cap here.
        double eff = StatCaps.output(StatCaps.Capped.ZANJUTSU, vars.Zanjutsu);
        // Example: an effective Zanjutsu of 100 with a scaling factor of 1.0 gives 100 * 0.060 =
        // 6.0 added attack damage.
        return eff * DAMAGE_PER_ZANJUTSU * BleachServerConfig.zanjutsuScaling();
    }

    /** Uses the gear-adjusted Zanjutsu power of the player. */
    public static double getZanjutsuDamageBonus(Player player, BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null) return 0.0;
        double zanjutsu = GearStatBonusService.getZanjutsuPower(player, vars);
        if (!Double.isFinite(zanjutsu) || zanjutsu <= 0.0) return 0.0;
        return zanjutsu * DAMAGE_PER_ZANJUTSU * BleachServerConfig.zanjutsuScaling();
    }

    public static boolean hasEmpoweredWaza(BleachcraftModVariables.PlayerVariables vars) {
        return hasUnlocked(vars == null ? null : vars.KendoUnlocked, EMPOWERED_WAZA);
    }

    // ---- Empowered Waza ----
    //
    // The window's expiry tick is stored in the entity's persistent data.

    /** True while {@code caster}'s Empowered Waza window is open. */
    public static boolean wazaActive(LivingEntity caster) {
        // With no key stored, wazaUntil returns Long.MIN_VALUE, so this check is always false.
        return caster != null && caster.level().getGameTime() < wazaUntil(caster);
    }

    /** Absolute expiry tick, or {@code Long.MIN_VALUE} when no window has been granted. */
    static long wazaUntil(LivingEntity caster) {
        return caster.getPersistentData().getLong(NBT_WAZA_UNTIL).orElse(Long.MIN_VALUE);
    }

    /** Added damage from {@code caster}'s current window. */
    public static float wazaDamage(LivingEntity caster) {
        return wazaActive(caster) ? WAZA_DAMAGE : 0F;
    }

    /** Activates the 30s window, including its own clip and cues. Returns false if already active. */
    public static boolean activateWaza(LivingEntity caster) {
        if (caster == null || !(caster.level() instanceof ServerLevel level) || wazaActive(caster)) return false;
        // 600 ticks is 30 seconds at 20 ticks per second. The expiry is absolute game time, so it
        // holds across chunk unloads but still runs while the player is offline.
        long until = level.getGameTime() + WAZA_TICKS;
        caster.getPersistentData().putLong(NBT_WAZA_UNTIL, until);
        int tick = 18;
        // The ability lock runs for 13 ticks, while the clip, the facing and holdStill run for 18.
        CombatControlService.lockAbilities(caster, 13);
        holdStill(caster);
        KendoCaster.playClip(caster, CLIP_ACTIVATE, tick);
        KendoCaster.face(caster, caster.getYRot(), tick);
        cue(caster, KendoWazaPayload.of(caster.getId(), 0, caster.position(), caster.getLookAngle(), WAZA_TICKS, -1));
        playSound(caster, BleachSounds.KENDO_WAZA_ACTIVATE, caster.position());
        for (int i = 1; i < tick; i++) KendoScheduler.runLater(level, i, () -> {
            // Each scheduled task checks that the stored expiry still equals this activation's, so
            // tasks from an ended or replaced window do nothing.
            if (caster.isAlive() && !caster.isRemoved() && wazaUntil(caster) == until) holdStill(caster);
        });
        KendoScheduler.runLater(level, WAZA_TICKS, () -> {
            // The timer end passes ranOut=true so the end sound plays. An early endWaza removes
            // the key, which makes this check fail.
            if (caster.isAlive() && !caster.isRemoved() && wazaUntil(caster) == until) endWaza(caster, true);
        });
        return true;
    }

    /** A watcher arrived: replay the caster-centred VFX and the remaining window. Sound is not replayed. */
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
        if (!(event.getTarget() instanceof LivingEntity caster)) return;
        if (!wazaActive(caster)) return;
        long left = wazaUntil(caster) - caster.level().getGameTime();
        // The window length is capped at WAZA_TICKS so the watcher's client never gets a duration
        // longer than a full window.
        if (left <= 0) return;
        PacketDistributor.sendToPlayer(watcher, KendoWazaPayload.of(
                caster.getId(), 4, caster.position(), caster.getLookAngle(), (int) Math.min(left, WAZA_TICKS), -1));
    }

    /** Re-zero x/z motion; vertical motion is kept. */
    private static void holdStill(LivingEntity caster) {
        Vec3 v = caster.getDeltaMovement();
        if (v.x * v.x + v.z * v.z > 1.0e-6) {
            caster.setDeltaMovement(0, v.y, 0);
            // hurtMarked makes the server send the velocity change to the client. Without it, a
            // player's client keeps its own momentum.
            caster.hurtMarked = true;
        }
    }

    /** Ends the window. Plays the end sound only when the timer ran out ({@code ranOut}). */
    public static void endWaza(LivingEntity caster, boolean ranOut) {
        // A missing key returns before the end cue is sent, so calling this twice sends the end
        // cue only once.
        if (caster == null || !caster.getPersistentData().contains(NBT_WAZA_UNTIL)) return;
        caster.getPersistentData().remove(NBT_WAZA_UNTIL);
        cue(caster, KendoWazaPayload.of(caster.getId(), 3, caster.position(), caster.getLookAngle(), 0, -1));
        if (ranOut) playSound(caster, BleachSounds.KENDO_WAZA_END, caster.position());
    }

    /**
     * The drain hook: called from a strike handler when the buff is active. Burst hit on the target, then a visible
     * drain if their pool had anything to give - the drain cue is gated on the real stolen amount.
     *
     * @return the Reiryoku actually taken (0 means nothing was drained)
     */
    public static double wazaHit(LivingEntity caster, LivingEntity target, Vec3 at) {
        if (caster == null || target == null || target == caster || !wazaActive(caster)) return 0.0;
        Vec3 dir = target.position().subtract(caster.position());
        cue(caster, KendoWazaPayload.of(caster.getId(), 1, at, dir, 0, target.getId()));
        playSound(caster, BleachSounds.KENDO_WAZA_HIT, at);

        double stolen = steal(caster, target, WAZA_STEAL);
        // The 1e-9 threshold guards against floating-point residue, so no drain cue plays when the
        // target's pool was empty.
        if (stolen > 1.0e-9) {
            // The VFX streams from the target toward the caster.
            cue(caster, KendoWazaPayload.of(caster.getId(), 2, at, dir.scale(-1), 0, target.getId()));
            playSound(caster, BleachSounds.KENDO_WAZA_DRAIN, caster.position());
        }
        return stolen;
    }

    /** Impact point for Waza VFX: the struck torso, pulled off the caster->target line so the burst faces the caster. */
    public static Vec3 contact(LivingEntity caster, LivingEntity target) {
        return contact(caster.position(), target.position(), target.getBbHeight(), target.getBbWidth());
    }

    static Vec3 contact(Vec3 caster, Vec3 target, double height, double width) {
        Vec3 point = target.add(0, height * 0.6, 0);
        Vec3 toCaster = new Vec3(caster.x - target.x, 0, caster.z - target.z);
        // When the caster stands directly above or below the target there is no horizontal
        // direction, so the point stays on the target's axis.
        if (toCaster.lengthSqr() < 1.0e-6) return point;
        // Example: a target 0.6 wide gives an offset of 0.3 + 0.1 = 0.4 blocks toward the caster,
        // just outside the hitbox.
        return point.add(toCaster.normalize().scale(width * 0.5 + 0.1));
    }

    /**
     * Moves {@code amount} Reiryoku from target to attacker (clamped to a player target's stock) and refills the
     * attacker's pool by the taken amount, capped at its own max. A non-player target has no stock, so the full
     * amount is credited. A non-player caster only drains the target.
     *
     * @return the Reiryoku actually taken (0 means nothing was drained)
     */
    static double steal(LivingEntity caster, LivingEntity target, double amount) {
        if (!(caster instanceof ServerPlayer attacker)) {
            return drainOnly(target, amount);
        }

        BleachcraftModVariables.PlayerVariables mine = BleachcraftModVariables.get(attacker);
        if (mine == null || amount <= 0) return 0.0;

        double taken;
        if (target instanceof ServerPlayer targetPlayer) {
            BleachcraftModVariables.PlayerVariables theirs = BleachcraftModVariables.get(targetPlayer);
            if (theirs == null) return 0.0;
            taken = taken(theirs.CurrentReiryoku, amount);
            if (taken <= 0) return 0.0;
            theirs.CurrentReiryoku = Math.max(0.0, theirs.CurrentReiryoku - taken);
            theirs.syncPlayerVariables(targetPlayer);
        } else {
            // A NaN stock means the target has no stock, so the full amount is credited; for
            // example, stealing 4 from a mob gives 4.
            taken = taken(Double.NaN, amount);
        }

        double max = GearStatBonusService.getEffectiveMaxReiryoku(attacker, mine);
        mine.CurrentReiryoku += taken;
        // The clamp happens after adding, so a pool already above max is pulled down to max even
        // when taken is 0.
        if (mine.CurrentReiryoku > max) mine.CurrentReiryoku = max;
        mine.syncPlayerVariables(attacker);
        return taken;
    }

    /**
     * Takes {@code amount} from a player target only, with no gain anywhere. Non-player targets have no pool and
     * yield 0.
     */
    private static double drainOnly(LivingEntity target, double amount) {
        if (amount <= 0 || !(target instanceof ServerPlayer targetPlayer)) return 0.0;
        BleachcraftModVariables.PlayerVariables theirs = BleachcraftModVariables.get(targetPlayer);
        if (theirs == null) return 0.0;
        double taken = taken(theirs.CurrentReiryoku, amount);
        if (taken <= 0) return 0.0;
        theirs.CurrentReiryoku = Math.max(0.0, theirs.CurrentReiryoku - taken);
        theirs.syncPlayerVariables(targetPlayer);
        return taken;
    }

    /** Clamp a requested steal to the target's stock. An unknown stock (NaN) passes the amount through. */
    static double taken(double targetStock, double amount) {
        if (amount <= 0) return 0.0;
        // The result is never negative. A negative stock gives 0, and a stock of 2 against a
        // request of 4 gives 2.
        return Double.isNaN(targetStock) ? amount : Math.max(0.0, Math.min(amount, targetStock));
    }

    private static void cue(LivingEntity caster, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
    }

    /** Plays {@code holder} at {@code at} in the caster's server level. */
    private static void playSound(LivingEntity caster, DeferredHolder<SoundEvent, SoundEvent> holder, Vec3 at) {
        if (!(caster.level() instanceof ServerLevel level) || !holder.isBound()) return;
        // +/-3% pitch jitter.
        float jitter = 1.0F + (caster.getRandom().nextFloat() * 2.0F - 1.0F) * 0.03F;
        level.playSound(null, at.x, at.y, at.z, holder.get(), SoundSource.PLAYERS, 1.0F, jitter);
    }

    private static boolean hasUnlocked(String raw, String wantedId) {
        if (raw == null || wantedId == null) return false;
        String wanted = normalize(wantedId);
        if (wanted.isEmpty()) return false;
        // Entries may be separated by commas or semicolons; quotes, brackets, case and surrounding
        // spaces are ignored, so ["Empowered_Waza"] matches.
        for (String token : raw.split("[,;]")) if (wanted.equals(normalize(token))) return true;
        return false;
    }

    private static String normalize(String raw) {
        return raw == null ? "" : raw.replace("\"", "").replace("[", "").replace("]", "").trim().toLowerCase(Locale.ROOT);
    }
}
