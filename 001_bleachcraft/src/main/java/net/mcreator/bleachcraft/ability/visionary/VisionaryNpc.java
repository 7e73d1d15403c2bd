package net.mcreator.bleachcraft.ability.visionary;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.ability.quincy.NpcSchriftState;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * NPC entry point for Visionary: an NPC cast is the same cast the player
 * uses, fed through VisionaryReworkServer.castNpc with NPC-side aiming.
 *
 * Every NPC cast fills a per-caster imagination meter; a full meter makes
 * the next cast enhanced and empties the meter.
 *
 * Limitless has no automatic path here: it is started explicitly through
 * startLimitless.
 */
public final class VisionaryNpc {

    /**
     * Public constant for NPC-side use; not read in this class.
     */
    public static final int RUSH_TICKS = 16;
    /** Horizontal distance within which a plain pillar point counts as the caster's own column. */
    static final double SELF_PILLAR = 2.0;

    private VisionaryNpc() {
    }

    // ──────────────────────────  the skills  ──────────────────────────

    /**
     * A castable skill: its key, whether it needs the V form, whether the
     * form switches it to its limitless variant, aim range, cast class and
     * base cooldown.
     */
    private record Move(char key, boolean formOnly, boolean formVariant,
            double range, Class<? extends VisionaryCast> type, int cooldown) {
    }

    /**
     * 'G' and 'R' each appear twice: the form-only entry reads the third cooldown slot, the plain
     * one the first.
     */
    private static final Map<String, Move> MOVES = Map.ofEntries(
            Map.entry("visionary_hand", new Move('C', false, true, 16,
                    VisionaryHandCast.class, VisionaryReworkServer.CD_C[0])),
            Map.entry("visionary_arsenal", new Move('X', false, true, 24,
                    VisionaryArsenalCast.class, VisionaryReworkServer.CD_X[0])),
            Map.entry("visionary_pillar", new Move('Z', false, true, 18,
                    VisionaryPillarCast.class, VisionaryReworkServer.CD_Z[0])),
            Map.entry("visionary_cookie", new Move('G', false, false, 20,
                    VisionaryCookieCast.class, VisionaryReworkServer.CD_G[0])),
            Map.entry("visionary_water", new Move('R', false, false, 12,
                    VisionaryWaterCast.class, VisionaryReworkServer.CD_R[0])),
            Map.entry("visionary_space", new Move('G', true, true, 10,
                    VisionarySpaceCast.class, VisionaryReworkServer.CD_G[2])),
            Map.entry("visionary_bombs", new Move('R', true, true, 20,
                    VisionaryBombCast.class, VisionaryReworkServer.CD_R[2])));

    // ──────────────────────────  per-caster state  ──────────────────────────

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * In server ticks: the sweep runs once every 200 ticks.
     */
    private static final int SWEEP_EVERY = 200;

    /**
     * Level is kept so sweep can look the UUID up without the entity.
     */
    private static final class State {
        final ServerLevel level;
        double imagination;

        State(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * Ids are normalized before lookup, as in every other MOVES access.
     */
    public static boolean knows(String skillId) {
        return MOVES.containsKey(VisionarySkills.normalize(skillId));
    }

    // ──────────────────────────  casting  ──────────────────────────

    /**
     * Cast a skill by id. A supplied target is re-checked against the
     * move's range; without one, each key falls back to its own aiming.
     *
     * @return false when the NPC holds no such skill, is not ready, the
     *         supplied target fails the check, or the cast is refused.
     */
    public static boolean use(LivingEntity caster, String skillId, @Nullable LivingEntity given) {
        Move move = MOVES.get(VisionarySkills.normalize(skillId));
        if (move == null || !ready(caster, move)) {
            return false;
        }
        State state = track(caster);
        // Form-only moves always cast in form; others only when the caster holds V and the move
        // has a form variant.
        boolean form = move.formOnly() || inForm(caster) && move.formVariant();
        // A full meter turns this cast into the enhanced one.
        boolean enhanced = VisionaryNpcMath.full(state.imagination);
        LivingEntity target = null;
        if (given != null) {
            // Re-check the supplied entity so a lock the caster cannot
            // actually reach never makes it into a cast.
            target = GintoServer.npcTarget(caster, given, move.range(), true);
            if (target == null) {
                return false;
            }
        }
        Vec3 point = null;
        Vec3 heading = null;
        switch (move.key()) {
            case 'C' -> {
                if (target == null) {
                    point = VisionaryReworkServer.aimPoint(caster, move.range());
                }
            }
            case 'G' -> {
                // In form 'G' aims at a point; out of form it needs a heading, so exactly one of
                // the two is set.
                if (form) {
                    point = target != null ? target.position()
                            : VisionaryReworkServer.aimPoint(caster, move.range());
                } else {
                    heading = target != null ? target.position().subtract(caster.position())
                            : GintoServer.look(caster);
                }
            }
            case 'R' -> {
                if (target == null) {
                    target = VisionaryReworkServer.lookTarget(caster, move.range(),
                            1.6, form ? 0.5 : 0.55);
                }
            }
            case 'X' -> {
                if (target == null) {
                    target = VisionaryReworkServer.lookTarget(caster, move.range(), 1.5, 0.5);
                }
            }
            case 'Z' -> {
                if (target == null) {
                    // One aim point is shared by the gate below and the cast itself.
                    point = VisionaryReworkServer.aimPoint(caster, move.range());
                    Vec3 at = caster.position();
                    // A plain pillar aimed at the caster's own column gets no point.
                    if (!enhanced && !form
                            && Math.hypot(point.x - at.x, point.z - at.z)
                            <= SELF_PILLAR) {
                        point = null;
                    }
                }
            }
            default -> {
                return false;
            }
        }
        if (!VisionaryReworkServer.castNpc(caster, move.key(), enhanced, form, target,
                point, heading, 16)) {
            return false;
        }
        // An enhanced cast empties the meter; any other successful cast adds 2.5, so 10 plain
        // casts fill it (25). A refused cast changes nothing.
        state.imagination = enhanced ? 0 : VisionaryNpcMath.addImagination(
                state.imagination, VisionaryNpcMath.IMAGINATION_PER_CAST);
        return true;
    }

    /**
     * Availability check for a skill id: the caster is a valid NPC caster,
     * not releasing Limitless, in form if the move requires it, and not
     * already casting.
     */
    public static boolean ready(LivingEntity caster, String skillId) {
        Move move = MOVES.get(VisionarySkills.normalize(skillId));
        return move != null && ready(caster, move);
    }

    private static boolean ready(LivingEntity caster, Move move) {
        if (!GintoServer.npcCaster(caster) || VisionaryLimitlessServer.npcReleasing(caster)) {
            return false;
        }
        if (move.formOnly() && !inForm(caster)) {
            return false;
        }
        // Tracking starts on the first readiness check, before any cast.
        track(caster);
        // Fails when any cast runs or another of the same cast class is still running.
        return !VisionaryReworkServer.isCasting(caster)
                && !VisionaryReworkServer.running(caster, move.type());
    }

    /** Whether a cast is currently running for the caster. */
    public static boolean active(LivingEntity caster) {
        return caster != null && VisionaryReworkServer.isCasting(caster);
    }

    /** Whether something is currently driving the caster's movement. */
    public static boolean moving(LivingEntity caster) {
        return caster != null && VisionaryReworkServer.movesCaster(caster);
    }

    /** Base cooldown in ticks, or 0 for an unknown skill. */
    public static int cooldownTicks(String skillId) {
        Move move = MOVES.get(VisionarySkills.normalize(skillId));
        return move == null ? 0 : move.cooldown();
    }

    // ──────────────────────────  cleanup and Limitless  ──────────────────────────

    /**
     * Tear down everything Visionary holds for a non-player caster: a live
     * cast, an active Limitless, the caster's clones, a held V form and the
     * tracked meter.
     */
    public static void clear(LivingEntity caster) {
        // Players are never tracked here, so the call does nothing for them.
        if (caster == null || caster instanceof ServerPlayer) {
            return;
        }
        VisionaryReworkServer.cancel(caster);
        VisionaryLimitlessServer.npcClear(caster);
        VisionaryCloneEntity.discardAll(caster.getUUID());
        // The V form is cleared wherever it came from.
        if ("V".equals(NpcSchriftState.letter(caster))) {
            // An empty letter drops the V form.
            NpcSchriftState.setVollstandig(caster, "");
        }
        // Removing the state last keeps the meter in place while the teardown calls above run.
        STATES.remove(caster.getUUID());
    }

    /** Start Limitless for an NPC caster, shown to the given viewers. */
    public static boolean startLimitless(LivingEntity specificCaster,
            List<ServerPlayer> viewers) {
        if (!GintoServer.npcCaster(specificCaster)) {
            return false;
        }
        track(specificCaster);
        return VisionaryLimitlessServer.startNpc(specificCaster,
                viewers == null ? List.of() : viewers);
    }

    /** Whether the NPC is currently releasing Limitless. */
    public static boolean limitlessReleasing(LivingEntity specificCaster) {
        return VisionaryLimitlessServer.npcReleasing(specificCaster);
    }

    /** Tick length of the release timeline. */
    public static int limitlessReleaseTicks() {
        VisionaryTimelines.Cast cast = VisionaryTimelines.get("cutscene");
        // 226 ticks is used when the cutscene timeline is not loaded.
        return cast == null ? 226 : cast.length();
    }

    // ──────────────────────────  imagination meter  ──────────────────────────

    /** @return the caster's meter (0 when untracked). */
    public static double imagination(LivingEntity caster) {
        State state = caster == null ? null : STATES.get(caster.getUUID());
        return state == null ? 0 : state.imagination;
    }

    // ──────────────────────────  housekeeping  ──────────────────────────

    /** Whether the entity is a tracked non-player caster. */
    static boolean tracks(LivingEntity entity) {
        return entity != null && !(entity instanceof ServerPlayer)
                && STATES.containsKey(entity.getUUID());
    }

    /** Add to a tracked caster's meter; untracked casters are ignored. */
    static void addImagination(LivingEntity caster, double amount) {
        State state = caster == null ? null : STATES.get(caster.getUUID());
        if (state != null) {
            state.imagination = VisionaryNpcMath.addImagination(state.imagination, amount);
        }
    }

    /** Whether a non-player caster's meter is full. Always false for players. */
    static boolean imaginationFull(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return false;
        }
        State state = STATES.get(caster.getUUID());
        return state != null && VisionaryNpcMath.full(state.imagination);
    }

    /** Death hook: clears a tracked or Limitless-standing non-player caster. */
    static void onDeath(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) {
            return;
        }
        // A caster still standing in Limitless is cleared even if never tracked.
        if (STATES.containsKey(caster.getUUID())
                || VisionaryLimitlessServer.standing(caster)) {
            clear(caster);
        }
    }

    static void sweep(MinecraftServer server) {
        // Periodically drop entries whose entity is gone or dead.
        if (STATES.isEmpty() || server == null || server.getTickCount() % SWEEP_EVERY != 0) {
            return;
        }
        STATES.entrySet().removeIf(entry -> {
            Entity entity = entry.getValue().level.getEntity(entry.getKey());
            // An unloaded entity reads as gone and its meter is dropped.
            return !(entity instanceof LivingEntity living) || !living.isAlive();
        });
    }

    private static State track(LivingEntity caster) {
        return STATES.computeIfAbsent(caster.getUUID(),
                id -> new State((ServerLevel) caster.level()));
    }

    /** Whether the caster holds the V form. */
    private static boolean inForm(LivingEntity caster) {
        return "V".equals(NpcSchriftState.letter(caster));
    }
}
