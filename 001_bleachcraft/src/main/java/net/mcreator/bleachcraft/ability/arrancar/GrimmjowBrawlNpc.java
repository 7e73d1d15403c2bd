/*
 * Runs Grimmjow's five brawl moves on the server for any living caster. use() checks the request,
 * stores a per-caster Run in the static RUNS map, and starts the clip and facing. Each server
 * tick, onServerTick replays every elapsed tick through step(), which hands off to the method for
 * that move. The moves find victims with the struck() cone, deal damage through ArrancarKendoKit,
 * stun through CombatControlService, and send effect payloads to nearby clients. A run ends when
 * its last tick is processed, when the caster is gone, or when an NPC's move stops being live;
 * release() then restores gravity.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.control.CombatControlRequest;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.network.AirMovementRingPayload;
import net.mcreator.bleachcraft.network.CombatImpactPayload;
import net.mcreator.bleachcraft.network.FlashstepBlitzPayload;
import net.mcreator.bleachcraft.network.KatanaHitFxPayload;
import net.mcreator.bleachcraft.network.KendoHaraiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Grimmjow's five-move brawl chain for NPC casters. Each move plays its own clip and is stepped on the
 * server tick; hits apply combat-control stuns. {@link #interrupt}/{@link #clear} cancel a running move.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class GrimmjowBrawlNpc {

    /**
     * Move ids accepted by use(); any id outside IDS is rejected there, so the switch defaults
     * below can safely stand for FLURRY.
     */
    public static final String HEAD_KICK = "brawl_head_kick";
    public static final String LEG_DROP = "brawl_leg_drop";
    public static final String LAUNCH = "brawl_launch";
    public static final String SPEAR_HAND = "brawl_spear_hand";
    public static final String FLURRY = "brawl_flurry";
    public static final List<String> IDS = List.of(HEAD_KICK, LEG_DROP, LAUNCH, SPEAR_HAND, FLURRY);

    /**
     * Clip names played through KendoCaster.playClip; the same strings are also used as stun
     * source tags and as the keys that onChainHit switches on.
     */
    public static final String CLIP_HEAD_KICK = "grimmjow_head_kick";
    public static final String CLIP_LEG_DROP = "grimmjow_leg_drop";
    public static final String CLIP_LAUNCH = "grimmjow_launch_kick";
    public static final String CLIP_HAMMER = "grimmjow_hammer";
    public static final String CLIP_SPEAR_HAND = "grimmjow_spear_hand";
    public static final String CLIP_FLURRY = "grimmjow_flurry";

    /** Clip lengths in ticks. */
    public static final int HEAD_KICK_TICKS = 16;
    public static final int LEG_DROP_TICKS = 22;
    public static final int LAUNCH_TICKS = 16;
    public static final int HAMMER_TICKS = 16;
    public static final int SPEAR_HAND_TICKS = 18;
    public static final int FLURRY_TICKS = 28;

    /**
     * Hit ticks are counted from the run's start tick. The value passed to a Run as lastBlow is
     * the last damaging tick of that move; from then on interrupt() no longer cancels it.
     */
    public static final int HEAD_KICK_HIT = 8;
    public static final int LEG_DROP_HIT = 13;
    /**
     * The leg drop dents the ground two ticks after the kick lands.
     */
    public static final int LEG_DROP_GROUND = 15;
    public static final int LAUNCH_HIT = 7;
    public static final int SPEAR_HAND_HIT = 8;
    public static final int SPEAR_HAND_RIP = 12; // re-rip while impaled
    public static final int FLURRY_STOMP = 24;

    /** Tick at which each flurry blow lands. */
    public static final int[] FLURRY_BLOWS = {4, 7, 10, 13, 16, 19};

    /** Launch: tick of the sonido to above the launched target. */
    public static final int LAUNCH_SONIDO = 12;
    /** Hammer ticks, counted from the sonido: the blow, then the landing. */
    public static final int HAMMER_HIT = 6;
    /**
     * With the sonido at tick 12, the hammer lands at tick 18 and the caster touches down at tick
     * 23, inside the extended end of 28.
     */
    public static final int HAMMER_LAND = 11;
    /**
     * Caps the ticks between the hammer blow and the slam, so the slam happens no later than tick
     * 12+6+4 = 22.
     */
    private static final int SLAM_MAX_FALL = 4;
    private static final double SLAM_SPEED = 2.2;    // downward speed of the hammered target
    /**
     * Upward velocity given to an unguarded target hit by the launch kick.
     */
    private static final double LAUNCH_SPEED = 0.95;

    private static final float HEAD_KICK_DAMAGE = 7f;
    private static final float LEG_DROP_DAMAGE = 12f;
    private static final float LAUNCH_DAMAGE = 6f;

    /** Hammer blow on the launched target. */
    private static final float HAMMER_DAMAGE = 9f;
    /** Damage of the slam when the hammered target hits the floor. */
    private static final float SLAM_DAMAGE = 4f;
    /** Spear-hand thrust damage. */
    private static final float SPEAR_HAND_DAMAGE = 9f;
    /** The re-rip twist on impaled targets. */
    private static final float RIP_DAMAGE = 3f;
    /** Bleed applied over time by the spear hand. */
    private static final float BLEED_DAMAGE = 4.0f;
    /** Damage of each flurry blow. */
    private static final float BLOW_DAMAGE = 2.5f;
    /** Damage of the flurry's closing stomp. */
    private static final float STOMP_DAMAGE = 7f;

    /**
     * Stun and knockdown durations in ticks, passed to the hard crowd-control request in stun().
     */
    private static final int HEAD_KICK_STUN = 10;
    private static final int LEG_DROP_DOWN = 12;
    private static final int SLAM_DOWN = 14;
    private static final int IMPALE_HOLD = 5;
    /** Stun per flurry blow. */
    private static final int BLOW_HOLD = 5;
    /** Stun of the flurry stomp. */
    private static final int STOMP_DOWN = 10;

    /**
     * Mutable state of one caster's running move. Every tick value inside it is relative to start,
     * which is the game time when the move began.
     */
    private static final class Run {
        final UUID caster;
        final ResourceKey<Level> dimension;
        final String id;
        final long start;
        final @Nullable UUID target;
        float yaw;
        /**
         * Last relative tick already stepped; it starts at -1 so that tick 0 is the first one
         * processed.
         */
        int lastTick = -1;
        /**
         * end and lastBlow are not final because the launch move lengthens them after a successful
         * launch and shortens them back if the sonido fails.
         */
        int end;
        int lastBlow;
        /**
         * Entity being carried through the launch follow-up; after the hammer it is replaced by
         * whoever was actually hammered.
         */
        @Nullable UUID launched;
        /**
         * Tick of the sonido (-1 when none happened); hammer timings are measured from it.
         */
        int hammer = -1;
        /**
         * Tick of the landing slam, or -1 when no floor was found under the hammered target.
         */
        int slamAt = -1;
        /**
         * Mid-air spot the caster is pinned to between the sonido and the hammer blow.
         */
        @Nullable Vec3 hold;
        @Nullable Vec3 slamFloor;
        final List<UUID> impaled = new ArrayList<>();

        Run(LivingEntity caster, ServerLevel level, String id, @Nullable LivingEntity target, float yaw,
                int end, int lastBlow) {
            this.caster = caster.getUUID();
            this.dimension = level.dimension();
            this.id = id;
            this.start = level.getGameTime();
            this.target = target == null ? null : target.getUUID();
            this.yaw = yaw;
            this.end = end;
            this.lastBlow = lastBlow;
        }
    }

    /**
     * One run per caster UUID; use() refuses a new move while an entry exists. Entries are removed
     * on completion, interrupt, clear, or when the caster is lost.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    private GrimmjowBrawlNpc() {
    }

    /** Melee profile used for Grimmjow's chain. */
    public static MeleeProfile chainProfile() {
        // Builds the NPC melee profile keyed by the brawl's resource id.
        return MeleeProfiles.npcProfile("bleachcraft:grimmjow_brawl");
    }

    /**
     * Returns false for an unknown id, a client-side caster, a dead or removed caster, or a caster
     * that already has a run. An invalid target (dead, in another level, or the caster itself) is
     * dropped to null rather than failing, and the move then aims along the caster's own yaw.
     */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        if (caster == null || id == null || !IDS.contains(id)) return false;
        if (!(caster.level() instanceof ServerLevel level)) return false;
        if (!caster.isAlive() || caster.isRemoved() || RUNS.containsKey(caster.getUUID())) return false;
        if (target != null && (!target.isAlive() || target.level() != level || target == caster)) {
            target = null;
        }
        // yawTo falls back to the caster's current yaw when the target stands almost exactly on
        // top of it horizontally.
        float yaw = target == null ? caster.getYRot() : yawTo(caster.position(), target.position(), caster.getYRot());
        Run run = switch (id) {
            case HEAD_KICK -> new Run(caster, level, id, target, yaw, HEAD_KICK_TICKS, HEAD_KICK_HIT);
            case LEG_DROP -> new Run(caster, level, id, target, yaw, LEG_DROP_TICKS, LEG_DROP_HIT);
            case LAUNCH -> new Run(caster, level, id, target, yaw, LAUNCH_TICKS, LAUNCH_HIT);
            case SPEAR_HAND -> new Run(caster, level, id, target, yaw, SPEAR_HAND_TICKS, SPEAR_HAND_RIP);
            default -> new Run(caster, level, id, target, yaw, FLURRY_TICKS, FLURRY_STOMP);
        };
        String clip = switch (id) {
            case HEAD_KICK -> CLIP_HEAD_KICK;
            case LEG_DROP -> CLIP_LEG_DROP;
            case LAUNCH -> CLIP_LAUNCH;
            case SPEAR_HAND -> CLIP_SPEAR_HAND;
            default -> CLIP_FLURRY;
        };
        // The run is registered before the clip starts, so the next server tick picks it up at
        // tick 0.
        RUNS.put(caster.getUUID(), run);
        KendoCaster.playClip(caster, clip, run.end);
        KendoCaster.face(caster, yaw, run.end);
        return true;
    }

    /**
     * Cooldowns are in ticks, at 20 ticks per second; a null or unknown id gets the longest value,
     * 200.
     */
    public static int cooldownTicks(String id) {
        if (id == null) return 200;
        return switch (id) {
            case HEAD_KICK -> 60;     // 3s
            case LEG_DROP -> 120;     // 6s
            case LAUNCH -> 200;       // 10s
            case SPEAR_HAND -> 140;   // 7s
            case FLURRY -> 160;       // 8s
            default -> 200;
        };
    }

    /** True while a chain move is still mid-clip. */
    public static boolean moveActive(LivingEntity caster) {
        // Measures elapsed game time against end, so it stays true through the launch's extended
        // 28-tick end, and it turns false as soon as time passes end, even if the map entry has
        // not been removed yet.
        Run run = caster == null ? null : RUNS.get(caster.getUUID());
        return run != null && caster.level().getGameTime() - run.start < run.end;
    }

    /** Cancels the running move if its last blow has not landed yet. */
    public static void interrupt(LivingEntity caster) {
        Run run = caster == null ? null : RUNS.get(caster.getUUID());
        if (run == null) return;
        // For example, a head kick interrupted at tick 9 has already landed its tick-8 hit, so it
        // plays on to tick 16.
        if (run.lastTick >= run.lastBlow) return; // last blow already landed
        RUNS.remove(caster.getUUID());
        release(caster);
    }

    /**
     * Unlike interrupt(), this drops the run whatever tick it has reached.
     */
    public static void clear(LivingEntity caster) {
        if (caster == null) return;
        Run run = RUNS.remove(caster.getUUID());
        if (run != null) release(caster);
    }

    /**
     * Extra feedback for a hit reported against one of the chain clips; it applies no damage
     * itself. A head kick adds effects, sound and a stun, a leg drop adds a ground ring ahead of
     * the caster's current facing, and any other clip only sends hit effects.
     */
    public static void onChainHit(LivingEntity caster, LivingEntity target, String clip) {
        if (caster == null || target == null || clip == null) return;
        if (!(caster.level() instanceof ServerLevel level)) return;
        switch (clip) {
            case CLIP_HEAD_KICK -> {
                impact(caster, target, 0);
                sound(level, target.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.85f);
                stun(caster, target, HEAD_KICK_STUN, CLIP_HEAD_KICK);
            }
            case CLIP_LEG_DROP -> {
                impact(caster, target, 3);
                sound(level, target.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.7f);
                // Uses the current game time as the sequence, not the run start, and passes false
                // so the ground is not dented.
                groundRing(level, caster, "grimmjow_leg_drop_chain", level.getGameTime(),
                        forward(caster.getYRot()), 1.3, 2f, false);
            }
            default -> impact(caster, target, 1);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Run>> it = RUNS.entrySet().iterator();
        // Runs are copied into a list first because the loop below removes entries from RUNS while
        // it works.
        List<Run> active = new ArrayList<>();
        while (it.hasNext()) active.add(it.next().getValue());
        for (Run run : active) {
            ServerLevel level = server.getLevel(run.dimension);
            // The caster is looked up fresh every tick; a null level (dimension not loaded) or a
            // removed entity ends the run.
            LivingEntity caster = level == null ? null : level.getEntity(run.caster) instanceof LivingEntity e && !e.isRemoved() ? e : null;
            if (caster == null || !caster.isAlive() || caster.level() != level) {
                // The two-argument remove drops the entry only if it still maps to this exact Run
                // object.
                RUNS.remove(run.caster, run);
                if (caster != null) release(caster);
                continue;
            }
            // Relative tick. The inner loop steps every tick from lastTick+1 up to now in order,
            // so ticks that were missed still fire; for example, lastTick 5 and now 8 steps ticks
            // 6, 7 and 8.
            int now = (int) (level.getGameTime() - run.start);
            boolean done = false;
            for (int t = run.lastTick + 1; t <= now && !done; t++) {
                // Until the last blow lands, stop the run if the NPC's move is no longer live.
                if (t <= run.lastBlow && caster instanceof KendoCaster.Npc npc
                        && !(caster instanceof ServerPlayer) && !npc.kendoMoveLive()) {
                    done = true;
                    break;
                }
                done = step(level, caster, run, t);
                run.lastTick = t;
            }
            // end is read after stepping, so a launch that changed end during this tick is judged
            // against the new value.
            if (done || run.lastTick >= run.end) {
                RUNS.remove(run.caster, run);
                release(caster);
            }
        }
    }

    /** Advance tick {@code t} of the move; true once the move has fully completed. */
    private static boolean step(ServerLevel level, LivingEntity caster, Run run, int t) {
        // The target is looked up again each step; once it dies it becomes null, and stepIn then
        // moves along run.yaw.
        LivingEntity target = run.target == null ? null
                : level.getEntity(run.target) instanceof LivingEntity e && e.isAlive() ? e : null;
        switch (run.id) {
            case HEAD_KICK -> headKick(level, caster, run, target, t);
            case LEG_DROP -> legDrop(level, caster, run, target, t);
            case LAUNCH -> launch(level, caster, run, target, t);
            case SPEAR_HAND -> spearHand(level, caster, run, target, t);
            default -> flurry(level, caster, run, target, t);
        }
        // Compared after the move method runs, so an end extended within the same step already
        // applies.
        return t >= run.end;
    }

    /** Head kick: a quick lunging kick that stuns on an unguarded hit. */
    private static void headKick(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity target, int t) {
        // wind-up: step toward the target, then re-aim
        if (t <= 3) stepIn(caster, run, target, 0.35, 0.8);
        // Re-aim at tick 3 and hold that facing for the remaining 13 ticks of the 16-tick clip.
        if (t == 3) reaim(caster, run, target, 13);
        if (t == 5) sound(level, caster.position(), BleachSounds.SWOOSH, 0.8f, 1.15f);
        if (t != HEAD_KICK_HIT) return;
        // Cone of reach 2.3 and half-angle 60°, with the victim's body required to overlap a band
        // from 0.3 to 2.6 blocks above the caster's feet.
        for (LivingEntity e : struck(level, caster, run.yaw, 2.3, 60, 0.3, 2.6)) {
            // Guard is checked before the damage call; victims that hurt() rejects get no effects,
            // and guarded victims take damage and effects but no stun.
            boolean guarded = ArrancarKendoKit.guarded(e, caster.position());
            if (!ArrancarKendoKit.hurt(caster, e, level, HEAD_KICK_DAMAGE)) continue;
            impact(caster, e, 0);
            sound(level, e.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.85f);
            if (!guarded) stun(caster, e, HEAD_KICK_STUN, CLIP_HEAD_KICK);
        }
    }

    /** Leg drop: an axe kick that knocks the target down, then dents the ground. */
    private static void legDrop(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity target, int t) {
        if (t <= 2) stepIn(caster, run, target, 0.3, 0.9);
        if (t == 4) sound(level, caster.position(), BleachSounds.SWOOSH, 0.8f, 0.9f);
        if (t == 10) sound(level, caster.position(), BleachSounds.SWOOSH, 1f, 0.75f);
        if (t == LEG_DROP_HIT) {
            Vec3 way = forward(run.yaw);
            // A low bound of -0.5 lets the axe kick reach targets standing slightly below the
            // caster.
            for (LivingEntity e : struck(level, caster, run.yaw, 2.4, 65, -0.5, 2.6)) {
                boolean guarded = ArrancarKendoKit.guarded(e, caster.position());
                if (!ArrancarKendoKit.hurt(caster, e, level, LEG_DROP_DAMAGE)) continue;
                impact(caster, e, 3);
                sound(level, e.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.7f);
                if (guarded) continue;
                stun(caster, e, LEG_DROP_DOWN, CLIP_LEG_DROP);
                // Knocks the unguarded victim forward at 0.8 and up at 0.25; hurtMarked makes the
                // server send the new velocity to clients.
                e.setDeltaMovement(way.x * 0.8, 0.25, way.z * 0.8);
                e.hurtMarked = true;
            }
        }
        if (t == LEG_DROP_GROUND) {
            // Sequence numbers are derived from run.start*64 plus a small offset, so each ground
            // effect of one run gets its own number; groundRing uses sequence+1 for the dust.
            groundRing(level, caster, "grimmjow_leg_drop", run.start * 64L, forward(run.yaw), 1.3, 2.2f, true);
        }
    }

    /** Launch kick: knocks the target upward, then a sonido above it and a hammer blow down to the floor. */
    private static void launch(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity target, int t) {
        if (t <= 4) stepIn(caster, run, target, 0.3, 0.9);
        if (t == 6) sound(level, caster.position(), BleachSounds.SWOOSH, 0.9f, 1.25f);
        // ── launch kick ──
        if (t == 7) {
            for (LivingEntity e : struck(level, caster, run.yaw, 2.2, 55, -0.5, 2.6)) {
                // The launch kick lands at tick 7, the same value as LAUNCH_HIT.
                boolean guarded2 = ArrancarKendoKit.guarded(e, caster.position());
                if (!ArrancarKendoKit.hurt(caster, e, level, LAUNCH_DAMAGE)) continue;
                impact(caster, e, 2);
                sound(level, e.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.95f);
                if (guarded2) continue;
                e.setDeltaMovement(0, LAUNCH_SPEED, 0);
                e.hurtMarked = true;
                e.resetFallDistance();
                // The first launched entity is kept, unless the run's own target is among those
                // launched, in which case the target wins.
                if (run.launched == null || run.target != null && run.target.equals(e.getUUID())) {
                    run.launched = e.getUUID();
                }
            }
            if (run.launched != null) {
                AirMovementRingPayload.send(caster, caster.position().add(0, 0.05, 0), run.yaw, true);
                // extend the move for the sonido hammer follow-up
                run.end = 28;
                run.lastBlow = 18;
            }
        }
        LivingEntity thrown = run.launched == null ? null
                : level.getEntity(run.launched) instanceof LivingEntity e && e.isAlive() && e.level() == level ? e : null;
        // Fall distance is reset while the launched body rises, so the launch itself causes no
        // fall damage.
        if (run.launched != null && t > LAUNCH_HIT && t < LAUNCH_SONIDO && thrown != null) thrown.resetFallDistance();
        // ── sonido above the launched target ──
        if (t == LAUNCH_SONIDO && run.launched != null) {
            // On failure the run reverts to 16 ticks with its last blow at tick 7; because this is
            // tick 12, the move simply plays out to tick 16.
            if (thrown == null || !sonidoAbove(level, caster, run, thrown)) {
                // target lost or no room: drop the follow-up
                run.launched = null;
                run.end = LAUNCH_TICKS;
                run.lastBlow = LAUNCH_HIT;
            }
            // Returns so that nothing from the hammer phase runs on the sonido tick itself.
            return;
        }
        // ── hold in the air until the hammer blow, gravity off ──
        if (run.hammer < 0) return;
        int h = t - run.hammer;
        // For h from 1 to 5 the caster is pinned at its mid-air spot. The launched target loses
        // its horizontal motion and has its vertical motion scaled by 0.6 each tick.
        if (h > 0 && h < HAMMER_HIT && run.hold != null) {
            caster.setPos(run.hold);
            caster.setDeltaMovement(Vec3.ZERO);
            caster.resetFallDistance();
            caster.hurtMarked = true;
            if (thrown != null) {
                // damp the launched target's movement
                thrown.resetFallDistance();
                thrown.setDeltaMovement(thrown.getDeltaMovement().multiply(0, 0.6, 0));
                thrown.hurtMarked = true;
            }
        }
        // ── hammer ──
        if (h == 3) sound(level, caster.position(), BleachSounds.SWOOSH, 1f, 0.8f);
        if (h == HAMMER_HIT) hammerHit(level, caster, run, thrown);
        // ── descend to the floor after the hammer ──
        if (h > HAMMER_HIT && h <= HAMMER_LAND) {
            Vec3 floor = MoveDestruction.ground(level, caster.position().add(0, 0.2, 0), 24);
            // left counts the descent ticks that remain, including this one, so the drop is spread
            // evenly. For example, at h=7, left is 5, and a caster 5 blocks above the floor moves
            // down 1 block; it reaches the floor by h=11.
            double left = HAMMER_LAND - h + 1;
            if (floor != null && caster.getY() > floor.y + 0.001) {
                ArrancarKendoKit.move(caster, new Vec3(0, -(caster.getY() - floor.y) / left, 0), 0);
            }
            caster.setDeltaMovement(Vec3.ZERO);
            caster.resetFallDistance();
            caster.hurtMarked = true;
            if (h == HAMMER_LAND) {
                // Gravity turned off at the sonido is restored on landing; release() also restores
                // it if the run ends earlier.
                caster.setNoGravity(false);
                AirMovementRingPayload.send(caster, caster.position().add(0, 0.05, 0), run.yaw, false);
            }
        }
        // ── slam when the hammered target reaches the floor ──
        if (run.slamAt >= 0 && t <= run.slamAt && thrown != null) thrown.resetFallDistance();
        if (t == run.slamAt) slam(level, caster, run, thrown);
    }

    /** Sonido to just above and behind the launched target; false if there is no room or the teleport fails. */
    private static boolean sonidoAbove(ServerLevel level, LivingEntity caster, Run run, LivingEntity thrown) {
        // Destination is 0.35 blocks behind the target along run.yaw and 0.45 above the top of its
        // bounding box.
        Vec3 back = forward(run.yaw).scale(-0.35);
        Vec3 to = thrown.position().add(back.x, thrown.getBbHeight() + 0.45, back.z);
        // The caster's own box is moved to the destination; being outside the world border or
        // colliding there cancels the sonido.
        AABB box = caster.getBoundingBox().move(to.subtract(caster.position()));
        if (!level.getWorldBorder().isWithinBounds(box) || !level.noCollision(caster, box)) return false;
        Vec3 from = caster.position();
        float yaw = yawTo(to, thrown.position(), run.yaw);
        // The caster faces the target after the teleport; run.yaw is updated only after the
        // teleport succeeds.
        if (!caster.teleportTo(level, to.x, to.y, to.z, Set.of(), yaw, caster.getXRot(), false)) return false;
        run.yaw = yaw;
        run.hold = caster.position();
        // Records the sonido tick (12) as the origin for the hammer timings.
        run.hammer = LAUNCH_SONIDO;
        caster.setNoGravity(true);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        FlashstepBlitzPayload.send(caster, from, run.hold, 4, false);
        sound(level, from, BleachSounds.SONIDO, 0.9f, 1f);
        KendoCaster.playClip(caster, CLIP_HAMMER, HAMMER_TICKS);
        KendoCaster.face(caster, yaw, HAMMER_TICKS);
        // Gives the target a small upward pop so it hangs in the air for the hammer.
        thrown.setDeltaMovement(0, 0.12, 0);
        thrown.hurtMarked = true;
        thrown.resetFallDistance();
        return true;
    }

    /** Hammer blow: strikes the launched target (or whoever is below) down toward the floor. */
    private static void hammerHit(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity thrown) {
        // prefer the launched target, else the first one below
        LivingEntity hit = null;
        // Search box: 2 blocks either side horizontally, from 4.5 blocks below to 0.8 above the
        // caster's feet.
        AABB below = new AABB(caster.getX() - 2, caster.getY() - 4.5, caster.getZ() - 2,
                caster.getX() + 2, caster.getY() + 0.8, caster.getZ() + 2);
        List<LivingEntity> under = ArrancarKendoKit.candidates(level, caster, below);
        // The launched target is preferred if it is inside the box; otherwise the first candidate
        // in list order is taken.
        if (thrown != null && under.contains(thrown)) hit = thrown;
        else if (!under.isEmpty()) hit = under.getFirst();
        if (hit == null || !ArrancarKendoKit.hurt(caster, hit, level, HAMMER_DAMAGE)) return;
        impact(caster, hit, 1);
        sound(level, hit.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 0.65f);
        // The slam timing below is based on SLAM_SPEED.
        hit.setDeltaMovement(0, -SLAM_SPEED, 0);
        hit.hurtMarked = true;
        hit.resetFallDistance();
        // The hammered entity becomes run.launched, so the slam and the fall-distance resets apply
        // to it.
        run.launched = hit.getUUID();
        // ── floor beneath the struck target ──
        Vec3 floor = MoveDestruction.ground(level, hit.position().add(0, 0.2, 0), 24);
        if (floor == null) return;
        run.slamFloor = floor;
        // Ticks to fall at SLAM_SPEED, clamped to 1..4. For example, 7 blocks above the floor:
        // ceil(7/2.2) = 4, so slamAt = 12+6+4 = 22; a target already on the floor gives 0, which
        // is raised to 1, so slamAt = 19.
        int fall = (int) Math.ceil(Math.max(0, hit.getY() - floor.y) / SLAM_SPEED);
        run.slamAt = run.hammer + HAMMER_HIT + Math.max(1, Math.min(SLAM_MAX_FALL, fall));
    }

    /** Landing slam: ground impact, dust and a small area stun. */
    private static void slam(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity thrown) {
        // Without a recorded floor the hammer found no ground, and no slam happens.
        Vec3 floor = run.slamFloor;
        if (floor == null) return;
        Vec3 way = forward(run.yaw);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                KendoHaraiPayload.impact(caster.getId(), floor, way), new CustomPacketPayload[0]);
        // Dust uses sequence start*64+1 and the dent uses start*64; the leg drop uses the same
        // pair of numbers, but only one of the two moves runs in a single run.
        CombatImpactService.impact(level, caster, "grimmjow_hammer_dust", run.start * 64 + 1L, floor, 2.5,
                dust(3f));
        MoveDestruction.slam(level, caster, "grimmjow_hammer", run.start * 64, floor,
                1.6, 1, 4, 2.2);
        sound(level, floor, BleachSounds.LARGE_IMPACT, 1.2f, 0.9f);
        for (LivingEntity e : ArrancarKendoKit.candidates(level, caster, new AABB(floor, floor).inflate(2.0, 1.5, 2.0))) {
            // The hammered entity is always affected when it is among the candidates; anyone else
            // must be within 2 blocks of the floor point.
            if (e != thrown && e.position().distanceTo(floor) > 2.0) continue;
            e.resetFallDistance();
            if (!ArrancarKendoKit.hurtInPlace(caster, e, level, SLAM_DAMAGE)) continue;
            stun(caster, e, SLAM_DOWN, CLIP_HAMMER);
        }
    }

    /** Spear hand: a thrust that impales and bleeds, then a ripping second hit on the impaled. */
    private static void spearHand(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity target, int t) {
        // The lunge happens only during ticks 5 through 8, closing to half a block of body-edge
        // gap.
        if (t >= 5 && t <= SPEAR_HAND_HIT) stepIn(caster, run, target, 0.45, 0.5);
        if (t == 5) reaim(caster, run, target, 13);
        if (t == 7) sound(level, caster.position(), BleachSounds.SWOOSH, 0.7f, 1.4f);
        if (t == SPEAR_HAND_HIT) {
            for (LivingEntity e : struck(level, caster, run.yaw, 2.2, 45, 0.2, 2.2)) {
                boolean guarded2 = ArrancarKendoKit.guarded(e, caster.position());
                if (!ArrancarKendoKit.hurtInPlace(caster, e, level, SPEAR_HAND_DAMAGE)) continue;
                sound(level, e.position(), SoundEvents.PLAYER_ATTACK_STRONG, 1f, 1.1f);
                // A guarded thrust still does damage and shows hit effects, but it neither
                // impales, bleeds nor stuns.
                if (guarded2) { impact(caster, e, 1); continue; }
                // Uses slash index 3 when the slash list has more than three entries, and
                // otherwise falls back to index 0.
                cut(caster, e, KatanaMelee.SLASHES.size() > 3 ? 3 : 0);
                stun(caster, e, IMPALE_HOLD, CLIP_SPEAR_HAND);
                // bleed over time
                ArrancarKendoKit.overTime(caster, e, BLEED_DAMAGE, 4, 40);
                // Only impaled (unguarded) victims receive the rip at tick 12.
                run.impaled.add(e.getUUID());
            }
        }
        if (t == SPEAR_HAND_RIP) {
            for (UUID id : run.impaled) {
                // The rip skips impaled entities that have died or are more than 3.5 blocks from
                // the caster.
                if (!(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive() || e.distanceTo(caster) > 3.5f) continue;
                if (!ArrancarKendoKit.hurtInPlace(caster, e, level, RIP_DAMAGE)) continue;
                cut(caster, e, KatanaMelee.SLASHES.size() > 4 ? 4 : 0);
                sound(level, e.position(), BleachSounds.SWOOSH, 0.9f, 0.8f);
                Vec3 way = forward(run.yaw);
                // Adds a small forward push on top of the victim's current motion instead of
                // replacing it.
                e.setDeltaMovement(e.getDeltaMovement().add(way.x * 0.3, 0.05, way.z * 0.3));
                e.hurtMarked = true;
            }
        }
    }

    /** Flurry: six quick blows, then a stomp that knocks the target down. */
    private static void flurry(ServerLevel level, LivingEntity caster, Run run, @Nullable LivingEntity target, int t) {
        // ── close in ──
        if (t <= 3) stepIn(caster, run, target, 0.3, 0.7);
        // ── six blows ──
        for (int i = 0; i < FLURRY_BLOWS.length; i++) {
            int blow = FLURRY_BLOWS[i];
            // Each blow is preceded by a short step-in on the tick before it, so the caster keeps
            // closing through the flurry.
            if (t == blow - 1) stepIn(caster, run, target, 0.25, 0.6);
            if (t == blow) {
                // The swoosh plays on even blows only (ticks 4, 10 and 16), rising 0.05 in pitch
                // per blow.
                if (i % 2 == 0) sound(level, caster.position(), BleachSounds.SWOOSH, 0.5f, 1.4f + 0.05f * i);
                for (LivingEntity e : struck(level, caster, run.yaw, 2.2, 60, 0.0, 2.6)) {
                    boolean guarded2 = ArrancarKendoKit.guarded(e, caster.position());
                    if (!ArrancarKendoKit.hurtInPlace(caster, e, level, BLOW_DAMAGE)) continue;
                    // The blow index picks the hit-effect variant; impact() wraps it with
                    // floorMod, so indexes past the list size cycle around.
                    impact(caster, e, i);
                    sound(level, e.position(), SoundEvents.PLAYER_ATTACK_STRONG, 0.7f, 1f + 0.06f * i);
                    if (!guarded2) stun(caster, e, BLOW_HOLD, CLIP_FLURRY);
                }
            }
        }
        // ── re-aim, then the closing stomp ──
        if (t == 21) reaim(caster, run, target, 7);
        if (t != FLURRY_STOMP) return;
        Vec3 way = forward(run.yaw);
        for (LivingEntity e : struck(level, caster, run.yaw, 2.2, 60, -0.8, 2.6)) {
            boolean guarded2 = ArrancarKendoKit.guarded(e, caster.position());
            if (!ArrancarKendoKit.hurt(caster, e, level, STOMP_DAMAGE)) continue;
            impact(caster, e, 3);
            if (guarded2) continue;
            stun(caster, e, STOMP_DOWN, "grimmjow_flurry_stomp");
            // The stomp drives the victim forward at 0.35 and down at 0.3.
            e.setDeltaMovement(way.x * 0.35, -0.3, way.z * 0.35);
            e.hurtMarked = true;
        }
        // Sequence start*64+2, so its dust takes start*64+3, clear of the hammer's two numbers.
        groundRing(level, caster, "grimmjow_flurry_stomp", run.start * 64 + 2, way, 1.0, 1.6f, false);
    }

    // ── helpers ──

    private static List<LivingEntity> struck(ServerLevel level, LivingEntity caster, float yaw,
            double reach, double halfAngle, double low, double high) {
        Vec3 fwd = forward(yaw);
        // The cone test compares the cosine of the angle; for example, a 60° half-angle accepts
        // directions whose dot product with forward is at least 0.5.
        double cos = Math.cos(Math.toRadians(halfAngle));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : ArrancarKendoKit.candidates(level, caster, caster.getBoundingBox().inflate(reach + 1, 2, reach + 1))) {
            Vec3 to = e.position().subtract(caster.position());
            double flat = Math.hypot(to.x, to.z);
            // Reach is measured between body edges, not centers, by subtracting half of each
            // entity's width.
            if (flat - e.getBbWidth() * 0.5 - caster.getBbWidth() * 0.5 > reach) continue;
            // Keeps only entities whose vertical extent overlaps the band from low to high
            // relative to the caster's feet.
            if (e.getY() > caster.getY() + high || e.getY() + e.getBbHeight() < caster.getY() + low) continue;
            // Entities within 0.6 blocks horizontally skip the angle test, since their direction
            // is unreliable at that distance.
            if (flat > 0.6 && (to.x * fwd.x + to.z * fwd.z) / flat < cos) continue;
            out.add(e);
        }
        return out;
    }

    /** Close on the target until body-edge spacing reaches {@code stopGap}. */
    private static void stepIn(LivingEntity caster, Run run, @Nullable LivingEntity target, double perTick, double stopGap) {
        Vec3 way = forward(run.yaw);
        double step = perTick;
        if (target != null) {
            Vec3 to = target.position().subtract(caster.position());
            double flat = Math.hypot(to.x, to.z);
            if (flat > 0.001) way = new Vec3(to.x / flat, 0, to.z / flat);
            double gap = flat - target.getBbWidth() * 0.5 - caster.getBbWidth() * 0.5;
            // For example, a gap of 1.5 with stopGap 0.8 and perTick 0.35 gives 0.35; a gap of 1.0
            // gives 0.2; once the gap is at or below stopGap the caster stops. Without a target it
            // moves the full perTick along run.yaw.
            step = Math.min(perTick, gap - stopGap);
        }
        if (step <= 0.001) return;
        ArrancarKendoKit.move(caster, way.scale(step), 0.6);
    }

    private static void reaim(LivingEntity caster, Run run, @Nullable LivingEntity target, int ticks) {
        if (target == null || target.level() != caster.level()) return;
        // Updates run.yaw, so later struck() cones and forward pushes use the new direction.
        run.yaw = yawTo(caster.position(), target.position(), run.yaw);
        KendoCaster.face(caster, run.yaw, Math.max(1, ticks));
    }

    private static void impact(LivingEntity caster, LivingEntity target, int variant) {
        // Picks a staff slash by variant, wrapped with floorMod, and sends its hit-effect index to
        // players tracking the target; the effect is skipped if the list is empty or the clip has
        // no index.
        List<KatanaMelee.Slash> staff = KatanaMelee.STAFF.slashes();
        if (staff.isEmpty()) return;
        KatanaMelee.Slash slash = staff.get(Math.floorMod(variant, staff.size()));
        int index = KatanaMelee.anyIndex(slash.clip());
        if (index < 0) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new KatanaHitFxPayload(caster.getId(), target.getId(), index, false), new CustomPacketPayload[0]);
    }

    private static void cut(LivingEntity caster, LivingEntity target, int slash) {
        if (KatanaMelee.SLASHES.isEmpty()) return;
        // Same as impact() but uses the katana slash list and sets the payload flag when the
        // target has a humanoid body.
        KatanaMelee.Slash chosen = KatanaMelee.SLASHES.get(Math.floorMod(slash, KatanaMelee.SLASHES.size()));
        int index = KatanaMelee.anyIndex(chosen.clip());
        if (index < 0) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                new KatanaHitFxPayload(caster.getId(), target.getId(), index, humanoid(target)), new CustomPacketPayload[0]);
    }

    private static boolean humanoid(LivingEntity target) {
        return target instanceof Player || target instanceof HumanoidRigEntity || target instanceof HumanNpcEntity;
    }

    private static void groundRing(ServerLevel level, LivingEntity caster, String move, long sequence,
            Vec3 way, double ahead, float radius, boolean dent) {
        // Probes for ground ahead blocks along way, starting 0.6 blocks up and passing 3 to the
        // search; with no floor found, nothing is sent or played.
        Vec3 floor = MoveDestruction.ground(level, caster.position().add(way.scale(ahead)).add(0, 0.6, 0), 3);
        if (floor == null) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster,
                KendoHaraiPayload.impact(caster.getId(), floor, way), new CustomPacketPayload[0]);
        CombatImpactService.impact(level, caster, move + "_dust", sequence + 1L, floor, radius, dust(radius));
        // Only a dented ring breaks terrain, and it also switches to the heavier impact sound.
        if (dent) MoveDestruction.slam(level, caster, move, sequence, floor, 1.2, 1, 3, 1.6);
        sound(level, floor, dent ? BleachSounds.LARGE_IMPACT : BleachSounds.KENDO_HARAI_IMPACT,
                dent ? 1f : 0.8f, dent ? 1.05f : 1.1f);
    }

    private static CombatImpactPayload.Style dust(float radius) {
        CombatImpactPayload.Style style = CombatImpactPayload.Style.BAWA;
        // Ring spacing is the radius split across the style's ring count, clamped to 0.5..8; for
        // example, a 2.2 radius over 4 rings would give 0.55.
        float spacing = Math.max(0.5f, Math.min(8f, radius / style.rings()));
        // Copies the base style but replaces the spacing and passes zero for two of its fields.
        return new CombatImpactPayload.Style(spacing, style.rings(), style.puffScale(), style.speed(),
                style.size(), style.alpha(), style.rise(), style.height(), style.tint(), style.tintMix(),
                0f, 0f, style.life());
    }

    private static void stun(LivingEntity caster, LivingEntity target, int ticks, String source) {
        // A hard crowd-control request that also locks the target's abilities, tagged with the
        // move's source string.
        CombatControlService.apply(caster, target, CombatControlRequest.hardCc(ticks)
                .lockAbilities(true).source(source).build());
    }

    private static void release(LivingEntity caster) {
        // Restores gravity the launch may have turned off, and clears fall distance so that ending
        // mid-air does not cause fall damage.
        if (caster.isNoGravity()) caster.setNoGravity(false);
        caster.resetFallDistance();
    }

    private static Vec3 forward(float yaw) {
        double r = Math.toRadians(yaw);
        // Minecraft yaw convention: 0° faces +Z and 90° faces -X, so yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    private static float yawTo(Vec3 from, Vec3 to, float fallback) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        // Falls back when the two points are less than 0.001 blocks apart horizontally, where
        // atan2 would give a meaningless angle.
        if (dx * dx + dz * dz < 0.000001) return fallback;
        // Inverse of forward(): dx = -1, dz = 0 gives atan2(1, 0) = 90°, which forward maps back
        // to (-1, 0, 0).
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static void sound(ServerLevel level, Vec3 at, DeferredHolder<SoundEvent, SoundEvent> sound,
            float volume, float pitch) {
        // Unbound registry holders are skipped silently instead of being read.
        if (sound.isBound()) sound(level, at, sound.get(), volume, pitch);
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // A null player means every nearby client hears the sound, in the hostile category.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }
}
