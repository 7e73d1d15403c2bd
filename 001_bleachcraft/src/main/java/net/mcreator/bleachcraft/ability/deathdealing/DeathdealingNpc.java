package net.mcreator.bleachcraft.ability.deathdealing;

import java.util.Map;

import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Lets NPC casters use the Deathdealing moves: each move id is routed to its
 * ability's NPC entry point, gated by that ability's own state.
 */
public final class DeathdealingNpc {

    /** Ticks before a move may be picked again, per move id. */
    private static final Map<String, Integer> COOLDOWNS = Map.of(
            "gift_ball", 360,
            "gift_ball_max", 360,
            "quick_gift", QuickGiftAbility.COOLDOWN,
            "gift_bad", 960,
            // Configured in seconds, stored in ticks.
            "gift_bad_beam", Math.round(DeathdealingLayout.num("OVERDRIVE_MOVES",
                    "gift_bad.cooldown", 48.0F) * 20.0F),
            "gift_ring", 840,
            "gift_ball_deluxe", 4000,
            // The recast keeps no cooldown of its own; ready() gates it.
            "lethal_overdrive", 0);

    /** Charge level of the normal gift ball. */
    public static final int BALL_CHARGE = 2;

    /** Charge level of the maximum gift ball. */
    public static final int BALL_MAX_CHARGE = 5;

    private DeathdealingNpc() {
    }

    /** Casts a move for an NPC; false unless the caster is an NPC caster and
     *  the move is ready. */
    public static boolean use(LivingEntity caster, String moveId, @Nullable LivingEntity target) {
        // Returns before ready() is consulted, so a non-NPC caster never reaches any ability's NPC
        // entry point.
        if (!GintoServer.npcCaster(caster) || !ready(caster, moveId)) return false;
        return switch (moveId) {
            case "gift_ball" -> GiftBallAbility.useNpc(caster, target, BALL_CHARGE);
            case "gift_ball_max" -> GiftBallAbility.useNpc(caster, target, BALL_MAX_CHARGE);
            case "quick_gift" -> QuickGiftAbility.useNpc(caster, target);
            case "gift_bad" -> GiftBadAbility.useNpc(caster);
            case "gift_bad_beam" -> GiftBadOverdrive.useNpc(caster, target);
            case "gift_ring" -> GiftRingAbility.useNpc(caster, target);
            case "gift_ball_deluxe" -> GiftBallDeluxeAbility.useNpc(caster);
            case "lethal_overdrive" ->
                GiftBallDeluxeAbility.recastNpc(caster);
            default -> false;
        };
    }

    /** Whether the move is known and its own state lets it start; nothing is
     *  ready while the deluxe ball is held. */
    public static boolean ready(LivingEntity caster, String moveId) {
        // The held deluxe ball blocks every move, the recast included; an id with no cooldown
        // entry is never ready.
        if (caster == null || !knows(moveId) || GiftBallDeluxeAbility.npcHeld(caster))
            return false;
        return switch (moveId) {
            // Both gift ball variants share one charging state, so either blocks the other.
            case "gift_ball", "gift_ball_max" ->
                !GiftBallAbility.npcCharging(caster);
            case "quick_gift" -> !QuickGiftAbility.npcActive(caster);
            // The plain gift pool is barred while Lethal Overdrive runs; during overdrive only the
            // beam variant can start.
            case "gift_bad" -> !GiftBadAbility.npcPool(caster)
                    && !LethalOverdrive.isActive(caster);
            // The beam only runs while Lethal Overdrive is active.
            case "gift_bad_beam" -> LethalOverdrive.isActive(caster)
                    && !GiftBadOverdrive.npcActive(caster);
            // Only a caster whose Schrift letter is "D" may throw the ring or the deluxe ball.
            case "gift_ring" -> formD(caster)
                    && !GiftRingAbility.npcRingOut(caster);
            case "gift_ball_deluxe" -> formD(caster)
                    && !GiftBallDeluxeAbility.npcHasDome(caster);
            case "lethal_overdrive" -> GiftBallDeluxeAbility.npcRecastReady(caster);
            default -> false;
        };
    }

    /**
     * True while any move still has NPC state running, including a held deluxe ball.
     */
    public static boolean active(LivingEntity caster) {
        return caster != null
                && (GiftBallAbility.npcActive(caster)
                        || QuickGiftAbility.npcActive(caster)
                        || GiftBadAbility.npcActive(caster)
                        || GiftBadOverdrive.npcActive(caster)
                        || GiftRingAbility.npcActive(caster)
                        || GiftBallDeluxeAbility.npcHeld(caster));
    }

    /** True while the deluxe ball is held. */
    public static boolean moving(LivingEntity caster) {
        return GiftBallDeluxeAbility.npcHeld(caster);
    }

    /** Ticks before the move may be picked again; null or unknown ids get 400. */
    public static int cooldownTicks(String moveId) {
        // Unknown ids fall back to 400 ticks, so a caller that schedules an unknown move still
        // waits between attempts.
        return moveId == null ? 400 : COOLDOWNS.getOrDefault(moveId, 400);
    }

    /** Whether the id names one of the Deathdealing moves. */
    public static boolean knows(String moveId) {
        // The cooldown table doubles as the list of known moves; a new move needs an entry there
        // or ready() rejects it.
        return moveId != null && COOLDOWNS.containsKey(moveId);
    }

    /** Server side only: resets every move's NPC state and the Hasshein flag. */
    public static void clear(LivingEntity caster) {
        // State lives on the server; a client-side call returns without touching it.
        if (caster == null || caster.level().isClientSide()) return;
        GiftBallAbility.npcClear(caster);
        QuickGiftAbility.npcClear(caster);
        GiftBadAbility.npcClear(caster);
        GiftBadOverdrive.npcClear(caster);
        GiftRingAbility.npcClear(caster);
        GiftBallDeluxeAbility.npcClear(caster);
        net.mcreator.bleachcraft.ability.quincy.NpcSchriftState.setHasshein(caster, false);
    }

    /** Runs the Enhanced Hirenkyaku zig-zag for an NPC. */
    public static void enhancedHop(LivingEntity caster, net.minecraft.world.phys.Vec3 from,
                                    net.minecraft.world.phys.Vec3 to) {
        EnhancedHirenkyaku.npcRun(caster, from, to);
    }

    /**
     * Compares against the letter with the constant first, so a null letter simply counts as not
     * "D".
     */
    private static boolean formD(LivingEntity caster) {
        return "D".equals(net.mcreator.bleachcraft.ability.quincy.NpcSchriftState.letter(caster));
    }

}
