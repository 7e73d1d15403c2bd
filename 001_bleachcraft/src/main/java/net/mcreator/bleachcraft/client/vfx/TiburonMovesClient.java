/*
 * Keeps client-side state for Tiburon's water moves and turns it into drawn visuals each frame.
 * Server payloads start, strike, end and retarget casts keyed by cast id, while melee clips add
 * short-lived swing entries. A client tick expires both by game time and refreshes each caster's
 * accent color. queueFrame then rebuilds each visible cast or swing at its interpolated clip time,
 * magnifies it about an anchor when scaled, and queues it on TiburonVfxBatch. accept and swing
 * both call register first, and logging out or losing the level clears all state.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.TiburonMoveMath;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.TiburonMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client side of Tiburon's moves: tracks running casts and melee swings
 * announced by the server and queues their water visuals through
 * {@link TiburonWaterLook} and {@link TiburonVfxBatch} each frame.
 */
public final class TiburonMovesClient {
    /**
     * Casts and swings farther than this many blocks from the camera are skipped; the check
     * compares squared distances, so the limit is 16384.
     */
    private static final double VIEW = 128.0;
    private static final int VASTO_VORTEX = 60;

    /** Ticks a melee swing's water stays drawn. */
    private static final double SWING_LIFE = 24.0;

    /**
     * Keyed by the server's cast id, so a second start for the same id replaces the earlier cast.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /**
     * Held in arrival order, which lets the size cap in swing drop the oldest entries first.
     */
    private static final List<Swing> SWINGS = new ArrayList<>();

    /**
     * Guards register so repeated calls never add the tick and logout listeners twice.
     */
    private static boolean registered;

    private TiburonMovesClient() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        TiburonVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(TiburonMovesClient::tick);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            CASTS.clear();
            SWINGS.clear();
        });
    }

    /**
     * One running cast, with its caster, start tick, frame origin and yaw,
     * and the motion context its visuals are built from.
     */
    private static final class Cast {
        final int casterId;
        final String move;
        final long tick;
        Vec3 origin;
        float yaw;
        /**
         * True while the visuals track the caster's live position and head yaw; set only for
         * trident and lagota, and cleared by a retarget.
         */
        boolean follow;
        final TiburonMovesMotion.Ctx ctx;
        /**
         * Ticks after the start tick that the cast is kept; it begins at the move's table length
         * and is extended by a strike or by scaled cascada.
         */
        double life;
        /**
         * Caster color as 0xRRGGBB with alpha stripped, refreshed every client tick.
         */
        int accent;

        /**
         * Magnification of this cast (1.0 when unscaled). Points are kept in
         * an unscaled virtual frame about the move's anchor:
         * virtual = anchor + (real - anchor) / scale.
         */
        double scale = 1.0;

        Cast(int casterId, String move, long tick, Vec3 origin, float yaw, TiburonMovesMotion.Ctx ctx, int accent) {
            this.casterId = casterId;
            this.move = move;
            this.tick = tick;
            this.origin = origin;
            this.yaw = yaw;
            this.ctx = ctx;
            this.life = TiburonMovesMotion.LENGTH.get(move);
            this.accent = accent;
        }

        /**
         * A tolerance is used so that a scale sent as 1.0 with rounding error still counts as
         * unscaled.
         */
        boolean scaled() {
            return Math.abs(scale - 1.0) > 1e-6;
        }

        /** The point a scaled move is magnified about, at clip time {@code t}. */
        double[] anchorAt(double t) {
            // Clamping t to 22 for lagota and 11 for trident freezes the anchor at the strike
            // pose, so anchorAt(infinity) returns that pose. Every branch returns a fresh array,
            // so callers can change the result without touching the context.
            switch (move) {
                case "lagota" -> {
                    double tt = Math.min(t, 22.0);
                    return ctx.hasHand()
                            ? TiburonMoveMath.add(ctx.hand(tt, false), TiburonMoveMath.LaGota.FRONT)
                            : TiburonMovesMotion.HAND.clone();
                }
                case "trident" -> {
                    return ctx.paths == null ? new double[] {0, 0, 0} : ctx.blade(Math.min(t, 11.0))[1].clone();
                }
                default -> {
                    return ctx.target.clone();
                }
            }
        }

        /** Maps a real point into the unscaled frame about the final anchor; cascada is left as is. */
        double[] virtual(double[] real) {
            // With anchor (0,0,0) and scale 2, the real point (4,2,0) maps to (2,1,0); queueFrame
            // later scales it back out to (4,2,0) about the same anchor.
            if (!scaled() || move.equals("cascada")) {
                return real;
            }
            double[] a = anchorAt(Double.POSITIVE_INFINITY);
            return new double[] {
                a[0] + (real[0] - a[0]) / scale,
                a[1] + (real[1] - a[1]) / scale,
                a[2] + (real[2] - a[2]) / scale
            };
        }
    }

    private record Swing(UUID player, int index, long start, int seed, double scale) {}

    public static void accept(TiburonMovePayload p) {
        register();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        switch (p.kind()) {
            case 0 -> {
                // The payload's move index selects the move name, which in turn keys the default
                // target and length tables.
                String move = TiburonMovesMotion.MOVES[p.move()];
                // A non-finite target falls back to the move's default target.
                double[] target = TiburonMovePayload.finite(p.target())
                        ? TiburonMoveMath.toFrame(p.target(), p.origin(), p.yaw())
                        : TiburonMovesMotion.DEFAULT_TARGET.get(move).clone();
                // A zero or negative value means no magnification.
                double scale = p.value() > 0 ? p.value() : 1.0;
                TiburonMovesMotion.Ctx ctx = TiburonMovesMotion.Ctx.of(p.castId(), target, move);
                Cast cast =
                        new Cast(p.casterId(), move, p.tick(), p.origin(), p.yaw(), ctx, accent(mc.level.getEntity(p.casterId())));
                // For moves anchored on the target, virtual leaves the target where it is. Cascada
                // skips the point mapping and is drawn with a longer timeline instead: its end
                // moves to 72 and its life to 100 ticks.
                if (Math.abs(scale - 1.0) > 1e-6) {
                    cast.scale = scale;
                    ctx.target = cast.virtual(ctx.target);
                    if (move.equals("cascada")) {
                        ctx.cascadaEnd = 72.0;
                        cast.life = 100.0;
                    }
                }
                cast.follow = move.equals("trident") || move.equals("lagota");
                // Following moves hold the caster's facing until their strike.
                if (cast.follow) {
                    // The hold ends 11 ticks after the start for trident and 22 for lagota, the
                    // same times at which anchorAt stops moving.
                    AbilityFacingHold.track(p.casterId(), p.tick() + (move.equals("trident") ? 11 : 22));
                }
                CASTS.put(p.castId(), cast);
            }
            case 1 -> {
                Cast c = CASTS.get(p.castId());
                if (c == null) {
                    return;
                }
                // Strike time in ticks since the cast began, in the same clip time that the
                // visuals use.
                double at = p.tick() - c.tick;
                // Record the strike time, whether it hit, and where it landed.
                if (c.move.equals("lagota") || c.move.equals("trident")) {
                    c.ctx.hitTick = at;
                    c.ctx.hitStruck = p.targetId() >= 0;
                    if (TiburonMovePayload.finite(p.target())) {
                        c.ctx.hitAt = c.virtual(TiburonMoveMath.toFrame(p.target(), c.origin, c.yaw));
                    }
                }
                // Keep the cast alive long enough to play out after the hit.
                c.life = Math.max(c.life, at + 40);
            }
            case 2 -> {
                // Ending removes the cast at once and releases any facing hold that it still owns.
                Cast c = CASTS.remove(p.castId());
                if (c != null && c.follow) {
                    AbilityFacingHold.release(c.casterId);
                }
            }
            case 3 -> {
                // Retarget: freeze the frame at the given origin and yaw and move the target.
                Cast c = CASTS.get(p.castId());
                if (c == null) {
                    return;
                }
                if (!c.move.equals("trident") && !c.move.equals("lagota")) {
                    return;
                }
                // The frame is fixed at the new origin and yaw before the target is converted, so
                // the new target is expressed in that frame.
                c.origin = p.origin();
                c.yaw = p.yaw();
                if (c.follow) {
                    AbilityFacingHold.release(c.casterId);
                }
                c.follow = false;
                if (TiburonMovePayload.finite(p.target())) {
                    c.ctx.target = c.virtual(TiburonMoveMath.toFrame(p.target(), c.origin, c.yaw));
                }
            }
            default -> {}
        }
    }

    /** A player started a swing clip at normal scale. */
    public static void swing(UUID player, String clip, long start) {
        swing(player, clip, start, 1.0);
    }

    /** A player started a swing clip at {@code scale} magnification. */
    public static void swing(UUID player, String clip, long start, double scale) {
        int index = swingOf(clip);
        if (player == null || index < 0) {
            return;
        }
        register();
        for (Swing s : SWINGS) {
            if (s.player.equals(player) && s.index == index && s.start == start) {
                return; // duplicate reception
            }
        }
        // The seed mixes the player's hash with the start tick, so a given swing draws the same
        // random pattern on every frame.
        SWINGS.add(new Swing(player, index, start, player.hashCode() ^ (int) start, scale));
        // Keeps at most 64 swings by dropping the oldest.
        while (SWINGS.size() > 64) {
            SWINGS.removeFirst();
        }
    }

    /** Index 0-3 of a tiburon_melee_1..4 clip, or -1 for any other clip. */
    public static int swingOf(String clip) {
        // The length check leaves exactly one character after the prefix: "tiburon_melee_3" gives
        // 2, while "tiburon_melee_5" gives 4 and so returns -1.
        if (clip == null || !clip.startsWith("tiburon_melee_") || clip.length() != "tiburon_melee_1".length()) {
            return -1;
        }
        int n = clip.charAt(clip.length() - 1) - '1';
        return n >= 0 && n < 4 ? n : -1;
    }

    // ---- client ticking & render ----------------------------------------

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            CASTS.clear();
            SWINGS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Expiry uses whole game ticks here; queueFrame repeats the check with the partial tick.
        CASTS.values().removeIf(c -> now - c.tick > c.life);
        SWINGS.removeIf(s -> now - s.start > SWING_LIFE);
        // Re-sample each caster's accent color so a live change recolors the cast.
        for (Cast c : CASTS.values()) {
            Entity caster = mc.level.getEntity(c.casterId);
            if (caster != null) {
                c.accent = accent(caster);
            }
        }
    }

    /**
     * Called once per render frame with the camera position and up vector, which are passed
     * through to the batch for drawing.
     */
    static void queueFrame(Vec3 camera, Vector3f up) {
        if (CASTS.isEmpty() && SWINGS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The partial tick makes t fractional so that motion between game ticks stays smooth.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;

        for (Cast c : CASTS.values()) {
            double t = now - c.tick;
            // A negative t covers a start tick that is still ahead of the client clock.
            if (t < 0 || t > c.life) {
                continue;
            }
            if (c.origin.distanceToSqr(camera) > VIEW * VIEW) {
                continue;
            }
            Vec3 origin = c.origin;
            float yaw = c.yaw;
            // Following casts use the caster's interpolated position and head yaw.
            Entity caster = mc.level.getEntity(c.casterId);
            if (caster instanceof LivingEntity live && c.follow) {
                origin = live.getPosition(partial);
                yaw = Mth.rotLerp(partial, live.yHeadRotO, live.yHeadRot);
            }
            TiburonWaterLook.Built built = TiburonWaterLook.move(c.move, t, c.ctx);
            // The shape is built in the unscaled frame and then magnified about the anchor at the
            // current time, so the anchor point stays fixed while everything else grows around it.
            if (c.scaled()) {
                double[] anchor = c.anchorAt(t);
                built = new TiburonWaterLook.Built(
                        TiburonMovesMotion.scaleFrame(built.frame(), anchor, c.scale),
                        TiburonMovesMotion.scaleSplashes(built.splashes(), anchor, c.scale));
            }
            TiburonVfxBatch.queue(built, origin, yaw, c.accent, camera, up);
        }

        for (Swing s : SWINGS) {
            double age = now - s.start;
            if (age < 0 || age > SWING_LIFE) {
                continue;
            }
            Player player = drawnPlayer(mc, s.player);
            if (player == null) {
                continue;
            }
            Vec3 feet = player.getPosition(partial);
            if (feet.distanceToSqr(camera) > VIEW * VIEW) {
                continue;
            }
            float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
            // Each frame builds a fresh m1 context from the stored seed with the default target,
            // so a swing keeps no motion state between frames.
            TiburonMovesMotion.Ctx ctx = TiburonMovesMotion.Ctx.of(s.seed, TiburonMovesMotion.DEFAULT_TARGET.get("m1"), "m1");
            ctx.swing = s.index;
            // Each swing index selects its own 12-tick stretch of the m1 clip: index 2 at age 5
            // plays at clip time 29.
            double clipT = s.index * 12.0 + age;
            TiburonWaterLook.Built built = TiburonWaterLook.move("m1", clipT, ctx);
            // Scaled swings magnify about the blade point.
            if (Math.abs(s.scale - 1.0) > 1e-6 && ctx.paths != null) {
                double[] anchor = ctx.blade(clipT)[1];
                built = new TiburonWaterLook.Built(
                        TiburonMovesMotion.scaleFrame(built.frame(), anchor, s.scale),
                        TiburonMovesMotion.scaleSplashes(built.splashes(), anchor, s.scale));
            }
            TiburonVfxBatch.queue(built, feet, yaw, accent(player), camera, up);
        }
    }

    /** The drawn player for a UUID: the level's player, else a matching NPC puppet. */
    private static Player drawnPlayer(Minecraft mc, UUID id) {
        // Falls back to NPC puppets, so swings played on puppets also get water visuals.
        Player e = mc.level.getPlayerByUUID(id);
        if (e != null) {
            return e;
        }
        for (AbstractClientPlayer puppet : HumanoidNpcPuppets.players()) {
            if (puppet.getUUID().equals(id)) {
                return puppet;
            }
        }
        return null;
    }

    private static int accent(Entity entity) {
        if (entity instanceof LivingEntity living) {
            try {
                // Any runtime failure while reading the appearance data falls through to the
                // default cyan.
                return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
            } catch (RuntimeException ignored) {
                // Appearance data unavailable — fall to the default.
            }
        }
        return 0x55F7FF;
    }

    /** One-line runtime summary for debugging. */
    public static String debugSummary() {
        StringBuilder sb = new StringBuilder();
        for (Cast c : CASTS.values()) {
            // Casts that have recorded a strike show its tick, for example "trident(hit 11)"; a
            // NaN hitTick means no strike has been recorded yet.
            sb.append(sb.isEmpty() ? "" : ",").append(c.move).append(Double.isNaN(c.ctx.hitTick) ? "" : "(hit " + (int) c.ctx.hitTick + ")");
        }
        return "casts [" + sb + "] swings " + SWINGS.size() + " batch " + (TiburonVfxBatch.enabled() ? "on" : "off");
    }
}
