/*
 * Client-side bookkeeping and drawing for Hozukimaru spear techniques: server payloads, locally
 * observed melee animations and one-shot effects are turned into particle frames and handed to
 * PanteraVfxBatch once the level has rendered. `accept` turns each payload kind into changes to
 * the per-cast `Live` records and the per-caster `Cast` snapshots. The client tick prunes expired
 * entries, refreshes colours, records followed targets into `Track` buffers and starts `Swing`
 * records for new animations. The after-level pass builds each entry at its own clock, culls
 * sprites near the camera and queues them. The passive crest runs last in that pass, so it can
 * skip any entity already marked in `CREST_DRAWN` by a cast or swing.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraReishi;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukiMotion;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMoves;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruState;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruUtils;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruWeaponTracks;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.render.hozukimaru.HozukimaruWeaponPoints;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HozukiMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client ledger for Hozukimaru's techniques. It is fed from three places and draws them all
 * through PanteraVfxBatch after the level has rendered:
 *
 *   1. CASTS -- moves announced by the server through HozukiMovePayload, each drawn on its own
 *      clock from the cast's start tick, with an optional dummy track following its target.
 *   2. SWINGS -- Melee Combat Model actions with Hozukimaru tracks, observed through
 *      MeleeCombatClient.action(uuid) for every nearby player and humanoid puppet.
 *   3. EFFECTS and FLASHES -- one-shot crest / ointment effects and impact flashes.
 *
 * A Bankai wielder that no cast or swing has drawn this frame still gets the passive crest.
 */
public final class HozukiMovesClient {
    /**
     * Static holder only; all state lives in the static collections below.
     */
    private HozukiMovesClient() {
    }

    /**
     * Snapshot of a caster's latest announced cast, kept for other client code through `cast` and
     * `castSeconds`; `crest` carries the payload's value from the start message.
     */
    public record Cast(int castId, HozukimaruMoves.Move move, long tick, Vec3 origin, float yaw, Vec3 target,
                       int targetId, double crest) {
        /**
         * Copy with only the start tick replaced, used when the server restarts the cast's clock.
         */
        public Cast withStart(long start) {
            return new Cast(castId, move, start, origin, yaw, target, targetId, crest);
        }

        /**
         * Copy with a new frame and target; move, start tick and crest value are kept from this
         * cast.
         */
        public Cast withFrame(Vec3 origin, float yaw, Vec3 target, int targetId) {
            return new Cast(castId, move, tick, origin, yaw, target, targetId, crest);
        }
    }

    /**
     * One entry per caster id, so a newer cast replaces the older snapshot for the same caster.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Keyed by cast id; insertion order matters because `source` returns the first matching cast
     * it finds.
     */
    private static final Map<Integer, Live> LIVE = new LinkedHashMap<>();
    /** Swings observed through the Melee Combat Model animation. */
    private static final List<Swing> SWINGS = new ArrayList<>();
    /**
     * Capped at 64 entries by `flash`, oldest dropped first.
     */
    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * Capped at 16 entries by `effect`, oldest dropped first.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Rebuilt every frame: casts and swings add their caster here when they draw a crest, and
     * `crestPassive` skips those ids.
     */
    private static final Set<Integer> CREST_DRAWN = new HashSet<>();
    /**
     * Clip or effect names already logged; never cleared, so each name warns at most once per
     * session.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * Guards `register` so listeners are attached only once even though `accept` calls it on every
     * payload.
     */
    private static boolean registered;

    /** A server-announced cast, drawn on its own clock from the cast's start tick. */
    private static final class Live {
        /**
         * Identity and timing of the cast; `tick` is the start tick and can be moved by a restart
         * payload, while `life` and `clipTicks` are fixed at construction.
         */
        final int castId;
        final int casterId;
        final HozukimaruMoves.Move move;
        final String clip;
        final double life;
        final double clipTicks;
        final HozukiMotion.TrackCtx ctx;
        final Track track = new Track();
        long tick;
        Vec3 origin;
        float yaw;
        Vec3 target;
        /** The entity the dummy track follows; -1 while unbound. */
        int dummyId = -1;
        /**
         * MAX_VALUE means the cast has not been cut; `sync` turns that into an infinite cut time.
         */
        long cutAt = Long.MAX_VALUE;
        /** Tick at which the current bind ends; MIN_VALUE while none is known. */
        long bindUntil = Long.MIN_VALUE;
        /** Tick at which the target was caught; MIN_VALUE while not caught. */
        long caughtAt = Long.MIN_VALUE;
        /**
         * Packed RGB used to tint this cast's sprites; refreshed each client tick while the caster
         * is loaded.
         */
        int accent;

        private Live(int castId, int casterId, HozukimaruMoves.Move move, HozukimaruWeaponTracks.Fx fx, long tick,
                     Vec3 origin, float yaw) {
            this.castId = castId;
            this.casterId = casterId;
            this.move = move;
            clip = move.clip;
            this.tick = tick;
            this.origin = origin;
            this.yaw = yaw;
            life = HozukiMotion.lifeTicks(clip);
            // The clip proper ends 14 ticks before the effect's life does.
            clipTicks = life - 14.0;
            ctx = new HozukiMotion.TrackCtx(fx, HozukiMotion.defaultTarget(clip));
            // Resolved on every extraction, so the dummy is read from its latest recorded track.
            ctx.dummy = this::dummyAt;
        }

        /**
         * Returns null when the clip has no motion or no effect tracks, and `accept` then stores
         * nothing for the cast. The caster may be unloaded, in which case `accent` falls back to
         * its default colour.
         */
        static Live of(Minecraft mc, HozukiMovePayload p, HozukimaruMoves.Move move) {
            if (!HozukiMotion.has(move.clip))
                return null;
            
            HozukimaruWeaponTracks.Clip c = HozukimaruWeaponTracks.clip(move.clip);
            if (c == null || !c.hasFx())
                return null;
            
            Live live = new Live(p.castId(), p.casterId(), move, c.fx(), p.tick(), p.origin(), p.yaw());
            Entity caster = mc.level.getEntity(p.casterId());
            live.accent = accent(caster);
            live.aim(mc, p.origin(), p.yaw(), p.target(), p.targetId(), p.tick());
            return live;
        }

        /**
         * Re-anchors the cast at the caster's latest origin and aims it at the target's centre,
         * rebinding the dummy when the target changes.
         */
        void aim(Minecraft mc, Vec3 origin, float yaw, Vec3 targetFeet, int targetId, long at) {
            // The frame is replaced before the target is worked out, so `toFrame` below measures
            // the target against the new origin and yaw. When the target's feet are given, the
            // target is raised to its centre using the loaded entity's height, or by a fixed 1.25
            // blocks when the entity is not loaded. With no feet and no entity, the clip's default
            // target is used.
            this.origin = origin;
            this.yaw = yaw;
            Entity dummy = targetId >= 0 ? mc.level.getEntity(targetId) : null;
            
            if (HozukiMovePayload.finite(targetFeet)) {
                double drop = dummy != null ? dummy.getBbHeight() * CENTRE_SHARE : 1.25;
                target = targetFeet.add(0.0, drop, 0.0);
            } else if (dummy != null) {
                target = centre(dummy);
            } else {
                target = null;
            }
            
            ctx.aim(target != null ? PanteraMotion.toFrame(target, origin, yaw) : HozukiMotion.defaultTarget(clip));
            
            // A negative target id leaves the current binding alone. Because `bind` is passed null
            // feet here, its first sample is the entity's centre at the current game time rather
            // than at `at`.
            if (targetId >= 0 && targetId != dummyId) {
                // A different target than the bound one: drop the old track before binding.
                dummyId = -1;
                track.clear();
                bind(mc, targetId, null, at);
            }
        }

        /**
         * The caster is never bound as its own dummy. The first valid id binds; later calls with a
         * different id are ignored until `dummyId` is reset, which `aim` and the caught case do.
         */
        void bind(Minecraft mc, int targetId, Vec3 targetFeet, long at) {
            if (targetId < 0 || targetId == casterId) {
                return;
            }
            
            if (dummyId < 0) {
                dummyId = targetId;
            }
            
            if (dummyId != targetId) {
                return;
            }
            
            Entity dummy = mc.level.getEntity(targetId);
            // Reported feet are stored at the payload's tick. Otherwise the loaded entity's centre
            // is stored at the current game time, and nothing is stored when neither exists.
            if (HozukiMovePayload.finite(targetFeet)) {
                track.add(at, targetFeet);
            } else if (dummy != null) {
                track.add(mc.level.getGameTime(), centre(dummy));
            }
        }

        /** The dummy's position in the cast's frame at a cast-relative tick, or the aimed target
         * while no track exists. */
        double[] dummyAt(double t) {
            // The track holds absolute game ticks while `t` is relative to the cast start, hence
            // the addition. For example, a cast started at 100 asked for t = 12.5 reads the track
            // at 112.5.
            Vec3 world = track.at(tick + t);
            if (world == null) {
                return ctx.target;
            }

            return PanteraMotion.toFrame(world, origin, yaw);
        }

        /** Copies the cast's current state and the caster's crest fill into the context. */
        void sync(Minecraft mc) {
            // The context only reports a dummy once a bound id also has at least one sample.
            // `tells` is true for every viewer except the caster.
            ctx.hasDummy = dummyId >= 0 && !track.empty();
            ctx.tells = mc.player == null || mc.player.getId() != casterId;
            // Absolute ticks become cast-relative here. For example, cutAt 130 with the cast
            // started at 100 gives a cut at 30, and the unset sentinels become +infinity or NaN.
            ctx.cut = cutAt == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : cutAt - tick;
            ctx.bindEnd = bindUntil == Long.MIN_VALUE ? Double.NaN : bindUntil - tick;
            ctx.caughtAt = caughtAt == Long.MIN_VALUE ? Double.NaN : caughtAt - tick;
            ctx.fill = crestOf(mc.level.getEntity(casterId), 0.0);
        }
    }

    /** A swing detected by observing an entity's Melee Combat Model animation. */
    private static final class Swing {
        /**
         * Unlike `Live`, a swing's frame is fixed at construction; only the dummy binding and
         * accent change afterwards.
         */
        final int entityId;
        final long token;
        final long start;
        final double speed;
        final double life;
        final double hitTick;
        final String clip;
        final HozukiMotion.TrackCtx ctx;
        final Track track = new Track();
        final Vec3 origin;
        final float yaw;
        int dummyId = -1;
        boolean picked;
        int accent;

        Swing(LivingEntity player, MeleeCombatClient.Action action, HozukimaruWeaponTracks.Fx fx, long now) {
            entityId = player.getId();
            token = action.token();
            start = action.startGameTime();
            // A non-positive animation speed is treated as normal speed, so clock scaling below
            // never divides by zero or runs backwards.
            speed = action.speed() > 0.0 ? action.speed() : 1.0;
            clip = action.name().trim();
            life = HozukiMotion.lifeTicks(clip);
            HozukimaruMoves.Clip sword = HozukimaruMoves.clip(clip);
            // The first hit time is stored in seconds and converted to ticks. For example, a first
            // hit at 0.3 s gives tick 6; a clip with no hit list defaults to tick 4.
            hitTick = sword != null && sword.hits().length > 0 ? sword.hits()[0] * 20.0 : 4.0;
            ctx = new HozukiMotion.TrackCtx(fx, HozukiMotion.defaultTarget(clip));
            yaw = player.yBodyRot;
            // The clip's root locator at the current swing time is backed out of the entity's
            // position, so the frame origin is where the animation's feet stand.
            double[] root = fx.at("root", Math.max(0, now - start) * speed / 20.0);
            Vec3 here = player.position();
            if (root != null) {
                here = here.subtract(PanteraMotion.toWorld(root, Vec3.ZERO, yaw));
            }
            origin = here;
            accent = accent(player);
            // The renderer asks in swing-clip ticks while the track stores game ticks, so the clip
            // tick is divided by speed. For example, at speed 2, clip tick 10 reads game tick
            // start + 5.
            ctx.dummy = tick -> {
                Vec3 world = track.at(start + tick / speed);
                return world == null ? ctx.target : PanteraMotion.toFrame(world, origin, yaw);
            };
        }

        /** Once the first hit tick is reached, picks the closest living body within reach in
         * front of the swinger as the swing's dummy. */
        void pick(Minecraft mc, LivingEntity player, double now) {
            // Runs at most once per swing; `now` is the swing's scaled clip time, compared against
            // `hitTick` in the same units.
            if (picked) {
                return;
            }

            if (now < hitTick) {
                return;
            }
            
            picked = true;
            HozukimaruMoves.Clip sword = HozukimaruMoves.clip(clip);
            // Reach is the clip's target distance plus 1.5, or 3.5 + 1.5 = 5.0 when the clip gives
            // none. The entity query box is a cube of that half-size around a point one block
            // above the frame origin.
            double reach = (sword != null && sword.target() > 0.0 ? sword.target() : 3.5) + 1.5;
            double radians = Math.toRadians(yaw);
            // Horizontal facing for a Minecraft yaw: yaw 0 faces +Z, and yaw 90 faces -X.
            Vec3 forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
            Vec3 eye = origin.add(0.0, 1.0, 0.0);
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            
            for (LivingEntity other : mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, eye).inflate(reach))) {
                if (other.getId() == player.getId()) {
                    continue;
                }
                
                if (!other.isAlive() || other.isSpectator()) {
                    continue;
                }
                
                Vec3 toward = centre(other).subtract(eye);
                double distance = toward.length();
                // Bodies closer than 0.001 are skipped, because a zero-length offset has no usable
                // direction for the cone test.
                if (distance > reach || distance < 0.001) {
                    continue;
                }
                
                // Only the horizontal direction is compared, so a body counts if it lies within
                // about 70 degrees of facing (a dot product of at least 0.35), whatever its
                // height. The nearest such body wins.
                if (!(new Vec3(toward.x, 0.0, toward.z).normalize().dot(forward) < 0.35) && distance < bestDistance) {
                    bestDistance = distance;
                    best = other;
                }
            }
            
            // When nothing qualifies the swing keeps `dummyId` at -1, and `picked` still stops any
            // later search.
            if (best != null) {
                dummyId = best.getId();
                track.add(mc.level.getGameTime(), centre(best));
            }
        }
    }

    /**
     * One impact flash; `seed` varies the generated burst and `scale` its size.
     */
    private record Flash(Vec3 at, long tick, int seed, double scale, int accent) {
    }

    /**
     * A queued one-shot effect; `life` is looked up from the effect name when queued.
     */
    private record Effect(String name, int casterId, long tick, double life) {
    }

    /**
     * Safe to call repeatedly. The after-level listener runs at high priority, and logging out
     * wipes both this ledger and the shared client Hozukimaru state.
     */
    public static void register() {
        if (registered) {
            return;
        }
        
        registered = true;
        PanteraVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, HozukiMovesClient::afterLevel);
        NeoForge.EVENT_BUS.addListener(HozukiMovesClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
                   clearAll();
                   HozukimaruState.clearClient();
               });
    }

    /**
     * Leaves `WARNED`, `CREST_DRAWN` and the cached stances in place; only the per-world ledgers
     * are emptied.
     */
    private static void clearAll() {
        CASTS.clear();
        LIVE.clear();
        SWINGS.clear();
        FLASHES.clear();
        EFFECTS.clear();
    }

    /**
     * Dispatches on the payload's kind number. Registration happens on first receipt, and payloads
     * arriving with no loaded level are dropped.
     */
    public static void accept(HozukiMovePayload p) {
        register();
        Minecraft mc = Minecraft.getInstance();
        if (p == null || mc.level == null) {
            return;
        }
        
        // An unknown ordinal gives null; only the start case rejects a null move, and the other
        // cases key on cast or caster ids.
        HozukimaruMoves.Move move = HozukimaruMoves.Move.byOrdinal(p.move());
        switch (p.kind()) {
            case 0 -> {
                if (move == null) {
                    return;
                }

                // Start: the snapshot is replaced even when the cast is already live, so a
                // repeated start refreshes `cast()` for other callers.
                CASTS.put(p.casterId(), new Cast(p.castId(), move, p.tick(), p.origin(), p.yaw(), p.target(), p.targetId(), p.value()));
                Live existing = LIVE.get(p.castId());
                
                if (existing != null) {
                    // Already known: only bind a dummy if it has none yet.
                    if (existing.dummyId < 0 && p.targetId() >= 0) {
                        existing.bind(mc, p.targetId(), null, p.tick());
                    }

                    return;
                }

                // A new cast cuts any of the caster's earlier casts that are still running.
                for (Live old : LIVE.values()) {
                    if (old.casterId == p.casterId() && old.cutAt == Long.MAX_VALUE) {
                        old.cutAt = p.tick();
                    }
                }
                
                Live live = Live.of(mc, p, move);
                if (live != null) {
                    LIVE.put(p.castId(), live);
                }
            }
            // End: the caster's snapshot is removed only when it belongs to this cast, so a newer
            // cast by the same caster survives a late end message.
            case 1 -> {
                Cast cast = CASTS.get(p.casterId());
                if (cast != null && cast.castId() == p.castId()) {
                    CASTS.remove(p.casterId());
                }
                LIVE.remove(p.castId());
            }
            // Cut: taking the minimum keeps the earliest cut when several arrive.
            case 2 -> {
                Live live = LIVE.get(p.castId());
                if (live != null) {
                    live.cutAt = Math.min(live.cutAt, p.tick());
                }
            }
            // Reframe: both the snapshot (only when ids match) and the live cast take the new
            // origin, yaw and target.
            case 3 -> {
                CASTS.computeIfPresent(p.casterId(), (id, c) -> c.castId() == p.castId()
                        ? c.withFrame(p.origin(), p.yaw(), p.target(), p.targetId())
                        : c);
                Live live = LIVE.get(p.castId());
                if (live != null) {
                    live.aim(mc, p.origin(), p.yaw(), p.target(), p.targetId(), p.tick());
                }
            }
            // Contact: hitting the cast's own dummy, or any body while no dummy is bound, binds
            // instead of flashing. Hitting any other body flashes at the reported point, provided
            // it is finite.
            case 4 -> {
                Live live = LIVE.get(p.castId());
                Vec3 fallback = p.target();
                if (live != null && (live.dummyId < 0 || live.dummyId == p.targetId())) {
                    // Contact with the cast's own dummy feeds its track instead of flashing.
                    if (live.dummyId < 0) {
                        live.bind(mc, p.targetId(), fallback, p.tick());
                    }
                } else {
                    if (HozukiMovePayload.finite(fallback)) {
                        // The seed mixes cast and target ids, so hits on different targets within
                        // one cast look different. The accent falls back to the caster's colour
                        // when the cast is not live.
                        flash(fallback, p.tick(), p.castId() * 31 + p.targetId(), 0.6, live != null ? live.accent : accent(mc.level.getEntity(p.casterId())));
                    }
                }
            }
            // Restart: moves the start tick of the snapshot and of the live cast, so their clocks
            // run from the new tick.
            case 5 -> {
                CASTS.computeIfPresent(p.casterId(), (id, c) -> c.castId() == p.castId() ? c.withStart(p.tick()) : c);
                Live live = LIVE.get(p.castId());
                if (live != null) {
                    live.tick = p.tick();
                }
            }
            case 6 -> {
                // Caught: restart the dummy track from the reported target.
                Live live = LIVE.get(p.castId());
                if (live == null) {
                    return;
                }

                // The reset is required because `bind` keeps an existing binding; clearing first
                // lets the caught target become the dummy even when it differs from the old one.
                live.dummyId = -1;
                live.track.clear();
                live.bind(mc, p.targetId(), p.target(), p.tick());
                live.caughtAt = p.tick();
            }
            case 7 -> {
                // Bound: the payload's value is the bind's length in ticks.
                Live live = LIVE.get(p.castId());
                if (live == null) {
                    return;
                }

                live.bind(mc, p.targetId(), p.target(), p.tick());
                // The length is clamped to at least one tick. For example, a value of 0 still
                // gives bindUntil = tick + 1, and 12.7 truncates to tick + 12.
                live.bindUntil = p.tick() + (long) Math.max(1.0, p.value());
            }
            case 8 -> {
                // Impact flash at the reported point.
                if (HozukiMovePayload.finite(p.target())) {
                    Live live = LIVE.get(p.castId());
                    flash(p.target(), p.tick(), p.castId() * 17 + (int) p.tick(), 0.5, live != null ? live.accent : accent(mc.level.getEntity(p.casterId())));
                }
            }
            // Both effect kinds go through the de-duplication in `effect`; kind 9 and any other
            // unlisted kind fall to the empty default.
            case 10 -> effect(mc, "hozuki_crest_full", p.casterId(), p.tick());
            case 11 -> effect(mc, "hozuki_ointment", p.casterId(), p.tick());
            default -> {
            }
        }
    }

    /** Queues a one-shot effect unless the same one was queued for the caster a few ticks ago. */
    private static void effect(Minecraft mc, String name, int casterId, long tick) {
        // The window is 4 ticks either side. For example, an effect at tick 100 suppresses the
        // same name for the same caster at ticks 97 to 103.
        for (Effect e : EFFECTS) {
            if (e.name().equals(name) && e.casterId() == casterId && Math.abs(e.tick() - tick) < 4L) {
                return;
            }
        }

        EFFECTS.add(new Effect(name, casterId, tick, HozukiMotion.effectTicks(name)));
        // `removeFirst` drops the oldest entry, since entries are only appended.
        while (EFFECTS.size() > 16) {
            EFFECTS.removeFirst();
        }
    }

    /**
     * The caster's latest snapshot, or null when none is held.
     */
    public static Cast cast(int casterId) {
        return CASTS.get(casterId);
    }

    /** Seconds since the caster's current cast started if it plays the given clip, else -1. */
    public static double castSeconds(int casterId, String clip, double gameTime) {
        // Elapsed time is clamped at zero and converted from ticks. For example, gameTime 130 with
        // a start at 100 gives 1.5 s; a clip mismatch or no snapshot gives -1.
        Cast c = CASTS.get(casterId);
        if (c != null && clip != null && clip.equals(c.move().clip)) {
            return Math.max(0.0, gameTime - c.tick()) / 20.0;
        }

        return -1.0;
    }

    /**
     * Height-scaled point on the entity's vertical axis, used wherever a target's centre is
     * needed.
     */
    private static Vec3 centre(Entity e) {
        return e.position().add(0.0, e.getBbHeight() * CENTRE_SHARE, 0.0);
    }

    /** Reiatsu primary colour of the caster (resolved through puppets), or a red fallback. */
    private static int accent(Entity entity) {
        if (entity != null) {
            // A puppet body is mapped to the entity it resolves to, so the colour comes from that
            // entity's appearance data.
            entity = HumanoidNpcPuppets.resolve(entity, entity.getId());
        }

        if (entity instanceof LivingEntity living) {
            try {
                // The mask keeps only the RGB bits. Any runtime failure while reading appearance
                // data falls back to the default colour instead of stopping the draw.
                return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0xffffff;
            } catch (RuntimeException ignored) {
                // fall through
            }
        }
        
        return 0xFF3A3A;
    }

    /**
     * Time-ordered position samples for a followed entity, holding up to 128 entries in parallel
     * arrays.
     */
    private static final class Track {
        private final long[] ticks = new long[128];
        private final double[][] pos = new double[128][];
        private int n;

        void add(long tick, Vec3 at) {
            if (at == null) {
                return;
            }
            
            // Samples must have increasing ticks: a repeat of the last tick overwrites its
            // position, and an older tick is ignored.
            if (n > 0 && ticks[n - 1] >= tick) {
                if (ticks[n - 1] == tick) {
                    pos[n - 1] = new double[]{at.x, at.y, at.z};
                }
                return;
            }
            
            // When full, the newest 64 samples are shifted to the front and the older half is
            // discarded, so the buffer keeps at most the last 128 ticks of a followed body.
            if (n == ticks.length) {
                System.arraycopy(ticks, 64, ticks, 0, 64);
                System.arraycopy(pos, 64, pos, 0, 64);
                n = 64;
            }
            
            ticks[n] = tick;
            pos[n++] = new double[]{at.x, at.y, at.z};
        }

        void clear() {
            // Only resets the count; stale array slots are overwritten as new samples arrive.
            n = 0;
        }

        boolean empty() {
            return n == 0;
        }

        /**
         * Linear interpolation between the two samples around `tick`, clamped to the first and
         * last samples outside the recorded span. For example, samples at ticks 10 and 20 with x =
         * 0 and 10 give x = 5 at tick 15.
         */
        Vec3 at(double tick) {
            if (n == 0) {
                return null;
            }
            
            if (tick <= ticks[0]) {
                return vec(pos[0]);
            }

            for (int i = 1; i < n; i++) {
                if (tick <= ticks[i]) {
                    // The strictly increasing ticks from `add` keep the denominator above zero.
                    double u = (tick - ticks[i - 1]) / (ticks[i] - ticks[i - 1]);
                    double[] a = pos[i - 1], b = pos[i];
                    return new Vec3(a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u);
                }
            }
            
            return vec(pos[n - 1]);
        }

        private static Vec3 vec(double[] v) {
            return new Vec3(v[0], v[1], v[2]);
        }
    }

    /**
     * Draw radius in blocks; the checks compare squared distances against VIEW * VIEW.
     */
    private static final double VIEW = 128.0;
    /**
     * Base distance inside which sprites are culled; `cull` adds to it half-plus of each sprite's
     * size.
     */
    private static final double EYE_NEAR = 20.0;

    /**
     * Crest fill from the shared Hozukimaru state for living entities, else the given default.
     */
    private static double crestOf(Entity entity, double otherwise) {
        return entity instanceof LivingEntity living ? HozukimaruState.crest(living) : otherwise;
    }

    private static final double CENTRE_SHARE = 0.6578947368421053;
    private static final double FLASH_LIFE = 6.0;

    /** The frame an effect is drawn in and the context its tracks are read through. */
    private record Source(Vec3 origin, float yaw, HozukiMotion.Ctx ctx) {
    }

    /** The attacker's running cast of the wanted kit, else their running swing, else their idle
     * stance with the weapon points the renderer recorded. */
    private static Source source(LivingEntity attacker, Effect effect, double now, float partial, boolean wantBankai) {
        // Iterates in insertion order and returns the first cast by this attacker that is within
        // its clip proper (past the start, not past `clipTicks`) and whose kit matches the wanted
        // Bankai flag.
        for (Live live : LIVE.values()) {
            double t = now - live.tick;
            if (live.casterId != attacker.getId() || t < 0.0 || t > live.clipTicks) {
                continue;
            }
            
            if ((live.move.kit == HozukimaruMoves.Kit.BANKAI) != wantBankai) {
                continue;
            }

            // The offset maps effect age onto cast time. For example, a cast started at 100 and an
            // effect at 110 read at age 5 give cast tick 15.
            return new Source(live.origin, live.yaw, new Shifted(live.ctx, effect.tick() - live.tick, 1.0));
        }

        for (Swing swing : SWINGS) {
            // Swing time is scaled by speed, and the 14 ticks trimmed from `life` mirror the clip
            // length used for casts.
            double t = (now - swing.start) * swing.speed;
            if (swing.entityId != attacker.getId() || t < 0.0 || t > swing.life - 14.0) {
                continue;
            }
            
            if (swing.clip.startsWith("hozuki_bankai_") != wantBankai) {
                continue;
            }

            // Offset plus the swing's speed as scale turns effect age into swing-clip time: (age +
            // effect.tick - start) * speed equals (now - start) * speed.
            return new Source(swing.origin, swing.yaw, new Shifted(swing.ctx, effect.tick() - swing.start, swing.speed));
        }

        // With no running cast or swing, the clip's first stance is used: Bankai when wanted,
        // otherwise split or spear according to the attacker's state.
        HozukiMotion.StanceCtx lock = stance(wantBankai ? "hozuki_bankai_m1_1" : HozukimaruState.split(attacker) ? "hozuki_split_m1_1" : "hozuki_spear_m1_1");
        if (lock == null) {
            return null;
        }

        // The frame follows the interpolated body position and body yaw for this partial tick, so
        // the effect stays attached while idle.
        Vec3 at = attacker.getPosition(partial);
        float yaw = Mth.rotLerp(partial, attacker.yBodyRotO, attacker.yBodyRot);
        return new Source(at, yaw, live(attacker, now, at, yaw, lock));
    }

    /**
     * The stance context with the weapon points the renderer recorded for this entity in place of
     * its own tracks, or the plain stance when none were recorded.
     */
    private static HozukiMotion.Ctx live(LivingEntity attacker, double now, Vec3 at, float yaw, HozukiMotion.StanceCtx lock) {
        // Uses recorded points only when the renderer stored them for this entity at this time;
        // otherwise the stance's own tracks are used unchanged.
        HozukimaruWeaponPoints.Points live = HozukimaruWeaponPoints.of(attacker.getId(), now);
        if (live == null) {
            return lock;
        }

        // Recorded points are world coordinates and are converted into the frame given by `at` and
        // `yaw`; a missing weapon or centre leaves that pair null so `LiveCtx` falls through to
        // the stance.
        double[] tip = live.hasWeapon() ? frame(live.tip(), at, yaw) : null;
        double[] butt = live.hasWeapon() ? frame(live.butt(), at, yaw) : null;
        double[] center = live.hasCenter() ? frame(live.center(), at, yaw) : null;
        double[] centerTop = live.hasCenter() ? frame(live.centerTop(), at, yaw) : null;
        return new LiveCtx(lock, tip, butt, center, centerTop);
    }

    /**
     * Wraps a raw xyz array so it can go through the shared world-to-frame conversion.
     */
    private static double[] frame(double[] world, Vec3 at, float yaw) {
        return PanteraMotion.toFrame(new Vec3(world[0], world[1], world[2]), at, yaw);
    }

    /** Recorded weapon points over a stance context; anything not recorded falls through to the
     * stance. */
    private record LiveCtx(HozukiMotion.StanceCtx lock, double[] tip, double[] butt, double[] center,
                           double[] centerTop) implements HozukiMotion.Ctx {
        @Override
        public double[] tip(double tick) {
            // Recorded points are a single snapshot, so the same point is returned for every tick.
            return tip != null ? tip : lock.tip(tick);
        }

        @Override
        public double[] butt(double tick) {
            return butt != null ? butt : lock.butt(tick);
        }

        @Override
        public double[] root(double tick) {
            return lock.root(tick);
        }

        @Override
        public double[] spade(double tick) {
            // The spade, guandao and their mid points all reuse the recorded tip, because only tip
            // and butt are recorded for the weapon.
            return tip(tick);
        }

        @Override
        public double[] guandao(double tick) {
            return tip(tick);
        }

        @Override
        public double[] spadeMid(double tick) {
            return tip(tick);
        }

        @Override
        public double[] guandaoMid(double tick) {
            return tip(tick);
        }

        @Override
        public double[] center(double tick) {
            return center != null ? center : lock.center(tick);
        }

        @Override
        public double[] centerTop(double tick) {
            return centerTop != null ? centerTop : lock.centerTop(tick);
        }

        @Override
        public HozukimaruWeaponTracks.FxStaff staff(double tick) {
            return lock.staff(tick);
        }

        @Override
        public double[] target() {
            return lock.target();
        }

        @Override
        public double[] head() {
            return lock.head();
        }

        @Override
        public double[] dummy(double tick) {
            return lock.dummy(tick);
        }

        @Override
        public double fill() {
            return lock.fill();
        }

        @Override
        public boolean hasDummy() {
            return lock.hasDummy();
        }

        @Override
        public boolean tells() {
            return lock.tells();
        }

        @Override
        public double cut() {
            return lock.cut();
        }

        @Override
        public double bindEnd() {
            return lock.bindEnd();
        }

        @Override
        public double caughtAt() {
            return lock.caughtAt();
        }

        @Override
        public double yaw(double tick) {
            return lock.yaw(tick);
        }
    }

    /** Stance contexts by clip; Boolean.FALSE marks a clip that has none. */
    private static final Map<String, Object> STANCES = new HashMap<>();

    /**
     * Misses are cached as Boolean.FALSE so a clip with no stance is not rebuilt each frame. The
     * returned context is shared, so callers that write into it, as `crestPassive` does with
     * `fill`, must set it before each use.
     */
    private static HozukiMotion.StanceCtx stance(String clip) {
        Object s = STANCES.computeIfAbsent(clip, c -> {
            HozukiMotion.StanceCtx made = HozukiMotion.StanceCtx.of(c);
            return made != null ? made : Boolean.FALSE;
        });
        return s instanceof HozukiMotion.StanceCtx ctx ? ctx : null;
    }

    /** A render context that reads the wrapped one at a shifted and scaled clock, without a
     * dummy. */
    private record Shifted(HozukiMotion.Ctx inner, double offset, double scale) implements HozukiMotion.Ctx {
        private double t(double tick) {
            // For example, offset 10 and scale 2 read the inner context at 30 for tick 5.
            return (tick + offset) * scale;
        }

        @Override
        public double[] tip(double tick) {
            return inner.tip(t(tick));
        }

        @Override
        public double[] butt(double tick) {
            return inner.butt(t(tick));
        }

        @Override
        public double[] root(double tick) {
            return inner.root(t(tick));
        }

        @Override
        public double[] spade(double tick) {
            return inner.spade(t(tick));
        }

        @Override
        public double[] guandao(double tick) {
            return inner.guandao(t(tick));
        }

        @Override
        public double[] spadeMid(double tick) {
            return inner.spadeMid(t(tick));
        }

        @Override
        public double[] guandaoMid(double tick) {
            return inner.guandaoMid(t(tick));
        }

        @Override
        public double[] center(double tick) {
            return inner.center(t(tick));
        }

        @Override
        public double[] centerTop(double tick) {
            return inner.centerTop(t(tick));
        }

        @Override
        public HozukimaruWeaponTracks.FxStaff staff(double tick) {
            return inner.staff(t(tick));
        }

        @Override
        public double[] target() {
            return inner.target();
        }

        @Override
        public double[] head() {
            return inner.head();
        }

        @Override
        public double[] dummy(double tick) {
            // The inner dummy is still read at the mapped time even though `hasDummy` below
            // reports none.
            return inner.dummy(t(tick));
        }

        @Override
        public double fill() {
            return inner.fill();
        }

        @Override
        public boolean hasDummy() {
            // Reports no dummy regardless of the wrapped context, so effects drawn through this
            // wrapper do not follow the cast's target.
            return false;
        }
    }

    /**
     * Appends and trims to 64 entries, oldest first.
     */
    private static void flash(Vec3 at, long born, int seed, double scale, int accent) {
        FLASHES.add(new Flash(at, born, seed, scale, accent));
        while (FLASHES.size() > 64) {
            FLASHES.removeFirst();
        }
    }

    /**
     * Per-tick upkeep: with no level everything is cleared; otherwise expired entries are pruned,
     * colours and dummy tracks refreshed, and new swings detected before existing swings pick
     * their dummies.
     */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clearAll();
            return;
        }
        
        long now = mc.level.getGameTime();
        for (Iterator<Live> it = LIVE.values().iterator(); it.hasNext(); ) {
            Live live = it.next();
            // Entries are kept 2 ticks past their life, so the after-level pass, which stops
            // drawing at `life`, never reads a removed entry mid-animation.
            if (now - live.tick > live.life + 2.0) {
                it.remove();
                continue;
            }

            Entity caster = mc.level.getEntity(live.casterId);
            if (caster != null) {
                live.accent = accent(caster);
            }

            follow(mc, live.dummyId, live.track, now);
        }
        // The "start - 40" test also drops entries whose tick lies well ahead of the world clock,
        // for example after the game time jumps backwards.
        SWINGS.removeIf(s -> (now - s.start) * s.speed > s.life + 2.0 || now < s.start - 40);
        FLASHES.removeIf(f -> now - f.tick() > FLASH_LIFE + 2.0 || now < f.tick() - 40);
        EFFECTS.removeIf(e -> now - e.tick() > e.life() + 2.0 || now < e.tick() - 40);
        
        Player self = mc.player;
        for (Player other : mc.level.players()) {
            noticeSwing(other, self, now);
        }

        for (AbstractClientPlayer body : HumanoidNpcPuppets.players()) {
            // Puppets that are themselves players were already handled by the loop above, so only
            // non-player bodies are checked here.
            if (mc.level.getEntity(body.getId()) instanceof LivingEntity living && !(living instanceof Player)) {
                noticeSwing(living, self, now);
            }
        }

        // Runs after `noticeSwing`, so a swing added this tick can pick its dummy in the same tick
        // once its hit time has passed.
        for (Swing swing : SWINGS) {
            Entity who = mc.level.getEntity(swing.entityId);
            if (who instanceof LivingEntity living) {
                swing.accent = accent(living);
                swing.pick(mc, living, (now - swing.start) * swing.speed);
            }
            follow(mc, swing.dummyId, swing.track, now);
        }
    }

    /** Records the followed entity's centre while it is loaded and alive. */
    private static void follow(Minecraft mc, int dummyId, Track track, long now) {
        // Samples go in at whole game ticks; a dead or unloaded body adds nothing, and the track
        // keeps its last known samples.
        if (dummyId < 0) {
            return;
        }
        
        Entity body = mc.level.getEntity(dummyId);
        if (body instanceof LivingEntity living && living.isAlive()) {
            track.add(now, centre(body));
        }
    }

    /** Starts a Swing for a new Melee Combat Model action that has Hozukimaru tracks. */
    private static void noticeSwing(LivingEntity body, Player self, long now) {
        // With no local player, every body is considered.
        if (self != null && body.distanceToSqr(self) > 16384.0) {
            return; // beyond 128 blocks
        }
        
        MeleeCombatClient.Action action = MeleeCombatClient.action(body.getUUID());
        if (action == null || action.name() == null || !HozukiMotion.has(action.name().trim())) {
            return;
        }

        // One Swing per action token per entity, so a long animation is not restarted each tick.
        for (Swing existing : SWINGS) {
            if (existing.entityId == body.getId() && existing.token == action.token()) {
                return;
            }
        }

        HozukimaruWeaponTracks.Clip movement = HozukimaruWeaponTracks.clip(action.name().trim());
        if (movement != null && movement.hasFx()) {
            SWINGS.add(new Swing(body, action, movement.fx(), now));
            // Caps the list at 32, dropping the oldest swing first.
            while (SWINGS.size() > 32) {
                SWINGS.removeFirst();
            }
        }
    }

    /**
     * Frame pass: casts, swings, passive crests, effects and flashes are queued in that order.
     * Casts and swings must run before the passive crests so `CREST_DRAWN` is complete when they
     * check it.
     */
    private static void afterLevel(RenderLevelStageEvent.AfterLevel event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !PanteraVfxBatch.enabled()) {
            return;
        }

        CameraRenderState cameraState = event.getLevelRenderState().cameraRenderState;
        Vec3 camera = cameraState.pos;
        // The camera's up vector in world space, taken from its orientation and passed on for
        // sprite facing.
        Vector3f up = cameraState.orientation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Fractional game time, so every clock below advances smoothly between ticks.
        double now = mc.level.getGameTime() + partial;
        CREST_DRAWN.clear();

        for (Iterator<Live> it = LIVE.values().iterator(); it.hasNext(); ) {
            Live live = it.next();
            double t = now - live.tick;
            // Entries before their start or past their full life are skipped without removal; the
            // client tick prunes them.
            if (t < 0.0 || t > live.life || live.origin.distanceToSqr(camera) > VIEW * VIEW) {
                continue;
            }

            try {
                live.sync(mc);
                HozukiMotion.Out out = HozukiMotion.build(live.clip, t, live.ctx);
                if (out == null) {
                    continue;
                }

                // Bankai casts add the crest only while the clip proper runs, leaving the trailing
                // effect ticks without it.
                if (live.move.kit == HozukimaruMoves.Kit.BANKAI && t <= live.clipTicks) {
                    HozukiMotion.crestFx(out, t, live.ctx);
                    CREST_DRAWN.add(live.casterId);
                }

                queue(out, live.origin, live.yaw, live.accent, camera, up);
            } catch (RuntimeException failure) {
                // A failing build removes only this cast and logs its clip once; the rest of the
                // frame still draws.
                it.remove();
                warnOnce(live.clip, failure);
            }
        }

        for (Iterator<Swing> it = SWINGS.iterator(); it.hasNext(); ) {
            Swing swing = it.next();
            double t = (now - swing.start) * swing.speed;
            if (t < 0.0 || t > swing.life || swing.origin.distanceToSqr(camera) > VIEW * VIEW) {
                continue;
            }

            try {
                // Swings set their context fields inline, with no cut, bind or caught times,
                // unlike `Live.sync`.
                swing.ctx.hasDummy = swing.dummyId >= 0 && !swing.track.empty();
                swing.ctx.tells = mc.player == null || mc.player.getId() != swing.entityId;
                Entity who = mc.level.getEntity(swing.entityId);
                swing.ctx.fill = crestOf(who, 0.0);
                HozukiMotion.Out out = HozukiMotion.build(swing.clip, t, swing.ctx);
                if (out == null) {
                    continue;
                }

                // The crest depends on the swinger currently holding the Bankai, checked each
                // frame, rather than on the clip name.
                if (who instanceof LivingEntity living && HozukimaruUtils.isHoldingBankai(living) && t <= swing.life - 14.0) {
                    HozukiMotion.crestFx(out, t, swing.ctx);
                    CREST_DRAWN.add(swing.entityId);
                }

                queue(out, swing.origin, swing.yaw, swing.accent, camera, up);
            } catch (RuntimeException failure) {
                it.remove();
                warnOnce(swing.clip, failure);
            }
        }

        for (Player other : mc.level.players()) {
            crestPassive(other, now, partial, camera, up);
        }

        for (AbstractClientPlayer body : HumanoidNpcPuppets.players()) {
            crestPassive(body, now, partial, camera, up);
        }

        for (Iterator<Effect> it = EFFECTS.iterator(); it.hasNext(); ) {
            Effect effect = it.next();
            double age = now - effect.tick();
            // The caster id is resolved through puppets, and effects whose wielder is not a loaded
            // living entity are skipped for this frame but kept.
            if (age < 0.0 || age > effect.life() || !(wielder(mc, effect.casterId()) instanceof LivingEntity attacker)) {
                continue;
            }

            try {
                // Only the full-crest effect asks for a Bankai source; the ointment effect uses a
                // non-Bankai cast, swing or stance.
                Source src = source(attacker, effect, now, partial, effect.name().equals("hozuki_crest_full"));
                if (src != null && !(src.origin().distanceToSqr(camera) > VIEW * VIEW)) {
                    HozukiMotion.Out out = HozukiMotion.effect(effect.name(), age, src.ctx());
                    if (out != null) {
                        queue(out, src.origin(), src.yaw(), accent(attacker), camera, up);
                    }
                }
            } catch (RuntimeException failure) {
                it.remove();
                warnOnce(effect.name(), failure);
            }
        }

        for (Flash flash : FLASHES) {
            double age = now - flash.tick();
            if (age < 0.0 || age > FLASH_LIFE || flash.at().distanceToSqr(camera) > VIEW * VIEW) {
                continue;
            }

            // Flashes are drawn in a frame with yaw 0 at the impact point, so only their offsets
            // matter.
            queue(HozukiMotion.impact(age, flash.seed(), flash.scale()), flash.at(), 0.0F, flash.accent(), camera, up);
        }
    }

    /** The idle crest of a Bankai wielder that no cast or swing has drawn this frame. */
    private static void crestPassive(Player player, double now, float partial, Vec3 camera, Vector3f up) {
        // Invisible players and those not holding the Bankai get no idle crest, and neither do
        // players already drawn this frame.
        if (CREST_DRAWN.contains(player.getId()) || !HozukimaruUtils.isHoldingBankai(player) || player.isInvisible()) {
            return;
        }

        double fill = crestOf(player, 0.0);
        // A fill of 0.02 or less is treated as empty and draws nothing.
        if (fill <= 0.02) {
            return;
        }

        Vec3 feet = player.getPosition(partial);
        if (feet.distanceToSqr(camera) > VIEW * VIEW) {
            return;
        }

        HozukiMotion.StanceCtx lock = stance("hozuki_bankai_m1_1");
        if (lock == null) {
            return;
        }

        // The cached stance context is shared by all players, so its fill is overwritten here just
        // before this player's build.
        lock.fill = fill;
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        HozukiMotion.Out out = new HozukiMotion.Out();
        // The absolute frame time is passed as the clip time, so the idle crest animates
        // continuously instead of from a start tick.
        HozukiMotion.crestFx(out, now, live(player, now, feet, yaw, lock));
        queue(out, feet, yaw, accent(player), camera, up);
    }

    /**
     * Returns null for unloaded ids; loaded ones are mapped through the puppet lookup.
     */
    private static Entity wielder(Minecraft mc, int id) {
        Entity entity = mc.level.getEntity(id);
        return entity == null ? null : HumanoidNpcPuppets.resolve(entity, id);
    }

    private static void queue(HozukiMotion.Out out, Vec3 origin, float yaw, int accent, Vec3 camera, Vector3f up) {
        // The camera is converted into the effect's frame so sprite centres, stored in that frame,
        // can be compared with it directly.
        double[] eye = PanteraMotion.toFrame(camera, origin, yaw);
        cull(out.main, eye);
        PanteraVfxBatch.queue(out.main, origin, yaw, accent, camera, up, 0.0F);
        // The crest layer, when present, is queued separately with a fixed colour instead of the
        // caster's accent.
        PanteraReishi.Frame crest = out.crestLayer();
        if (crest != null) {
            cull(crest, eye);
            PanteraVfxBatch.queue(crest, origin, yaw, 0xE3202E, camera, up, 0.0F);
        }
    }

    /** Drops sprites that sit close enough to the camera to fill the view. */
    private static void cull(PanteraReishi.Frame frame, double[] eye) {
        frame.sprites.removeIf(sprite -> {
            double dx = sprite.c[0] - eye[0];
            double dy = sprite.c[1] - eye[1];
            double dz = sprite.c[2] - eye[2];
            // A sprite goes when its centre is within 20 blocks plus 0.6 of its larger side. For
            // example, a 10 by 4 sprite is culled within 26 blocks of the camera.
            return Math.sqrt(dx * dx + dy * dy + dz * dz) <= EYE_NEAR + Math.max(sprite.w, sprite.h) * 0.6;
        });
    }

    private static void warnOnce(String clip, RuntimeException failure) {
        // `add` returns false for a name already logged, which suppresses repeats.
        if (WARNED.add(clip)) {
            BleachcraftMod.LOGGER.warn("Hozukimaru VFX for {} dropped: {}", clip, failure.toString());
        }
    }

    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Live live : LIVE.values()) {
            // Lists the move ids of live casts in insertion order, comma-separated.
            casts.append(casts.isEmpty() ? "" : ",").append(live.move.id);
        }
        return "casts [" + casts + "] swings " + SWINGS.size() + " batch " + (PanteraVfxBatch.enabled() ? "on" : "off");
    }
}
