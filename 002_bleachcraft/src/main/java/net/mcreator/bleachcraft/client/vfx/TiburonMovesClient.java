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
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.network.TiburonMovePayload;
import net.minecraft.client.Minecraft;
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
 * Client-side play of the Tiburón ability moves and of its melee swings.
 *
 * <p>A <b>cast</b> arrives as {@link TiburonMovePayload} and is drawn through the
 * shared {@link TiburonVfxBatch}. A melee <b>swing</b> arrives by its animation clip
 * name and is drawn at the swinger's body.
 *
 * <p>The math lives in {@link TiburonMovesMotion}; this class only clocks.
 */
public final class TiburonMovesClient {

    /** View radius, in blocks, beyond which nothing is drawn. */
    private static final double VIEW = 128.0D;
    private static final int VASTO_VORTEX = 60;
    /** Ticks a swing's cut lives. */
    private static final double SWING_LIFE = 24.0D;

    /** Live casts by cast id. */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    /** Live melee swings. */
    private static final List<Swing> SWINGS = new ArrayList<>();

    /**
     * Set once so repeated calls add no second set of listeners.
     */
    private static boolean registered;

    private TiburonMovesClient() {}

    /**
     * Safe to call more than once; accept and swing call it first, so the first packet or swing
     * wires the listeners.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        TiburonVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(TiburonMovesClient::tick);
        // Leaving the world drops every live cast and swing.
        NeoForge.EVENT_BUS.addListener(
                (ClientPlayerNetworkEvent.LoggingOut e) -> {
                    CASTS.clear();
                    SWINGS.clear();
                });
    }

    /** A replicated cast, and the live state its clock is read against. */
    private static final class Cast {
        final int casterId;
        final String move;
        final long tick;
        /** Anchor origin — refined by the anchor packet. */
        Vec3 origin;
        float yaw;
        /** Whether the cast rides its caster's live body. */
        boolean follow;
        final TiburonMovesMotion.Ctx ctx;
        /** Ticks of life: the full clip, or the hit tail if longer. */
        double life;
        int accent;
        /** Cut scale; {@code 1} = full size. */
        double scale = 1.0D;

        Cast(final int casterId, final String move, final long tick, final Vec3 origin, final float yaw,
                final TiburonMovesMotion.Ctx ctx, final int accent) {
            this.casterId = casterId;
            this.move = move;
            this.tick = tick;
            this.origin = origin;
            this.yaw = yaw;
            this.ctx = ctx;
            // The move must have an entry in LENGTH; unboxing a missing entry throws.
            this.life = TiburonMovesMotion.LENGTH.get(move).intValue();
            this.accent = accent;
        }

        /**
         * Treats a scale within 1e-6 of 1 as full size, so rounding noise never takes the scaled
         * path.
         */
        boolean scaled() {
            return Math.abs(scale - 1.0D) > 1.0e-6D;
        }

        /** The tag's origin for this move — the point the scale shrinks about. */
        double[] anchorAt(final double t) {
            // La Gota clamps to tick 22 and Trident to tick 11, the same ticks accept holds the
            // caster's facing until.
            switch (move) {
                case "lagota" -> {
                    // The hand's front, held once the hand pose reaches tick 22.
                    if (!ctx.hasHand()) return TiburonMovesMotion.HAND.clone();
                    double tt = Math.min(t, 22.0D);
                    return TiburonMoveMath.add(ctx.hand(tt, false), TiburonMoveMath.LaGota.FRONT);
                }
                case "trident" -> {
                    // Without paths, Trident shrinks about the frame origin.
                    if (ctx.paths == null) return new double[]{0, 0, 0};
                    // Index 1 is the point the anchor is read from; the clone keeps callers from
                    // writing into ctx.
                    return ctx.blade(Math.min(t, 11.0D))[1].clone();
                }
                default -> {
                    return ctx.target.clone();
                }
            }
        }

        /**
         * Map a real render-frame position into the unscaled geometry: one uniform
         * scale about the tag's origin. Identity at full size and for cascada.
         */
        double[] virtual(final double[] real) {
            if (!scaled() || move.equals("cascada")) return real;
            // Uses the settled anchor, past the tick-22 or tick-11 clamp. Example: anchor 0, scale
            // 0.5, real 1 gives virtual 2.
            double[] a = anchorAt(Double.POSITIVE_INFINITY);
            return new double[] {a[0] + (real[0] - a[0]) / scale,
                    a[1] + (real[1] - a[1]) / scale,
                    a[2] + (real[2] - a[2]) / scale};
        }
    }

    /** One melee swing: swinger, swing index, clip start, play seed, cut scale. */
    private record Swing(UUID player, int index, long start, int seed, double scale) {}

    public static void accept(final TiburonMovePayload payload) {
        register();
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        switch (payload.kind()) {
            case 0 -> { // cast
                // payload.move() must be a valid index into MOVES, or this throws.
                final String move = TiburonMovesMotion.MOVES[payload.move()];
                // A non-finite target falls back to the move's default; the clone keeps the shared
                // default unchanged by later writes to ctx.target.
                final double[] target = TiburonMovePayload.finite(payload.target())
                        ? TiburonMoveMath.toFrame(payload.target(), payload.origin(), payload.yaw())
                        : TiburonMovesMotion.DEFAULT_TARGET.get(move).clone();
                // A zero or negative value means full size.
                double scale = payload.value() > 0.0D ? payload.value() : 1.0D;
                final TiburonMovesMotion.Ctx ctx =
                        TiburonMovesMotion.Ctx.of(payload.castId(), target, move);
                final Cast cast = new Cast(payload.casterId(), move, payload.tick(),
                        payload.origin(), payload.yaw(), ctx, accent(mc.level.getEntity(payload.casterId())));
                // cast.scale must be set before virtual() is called, since virtual() reads it.
                if (Math.abs(scale - 1.0D) > 1e-6D) {
                    // Work in unscaled space; the drawn frame is shrunk about its origin.
                    cast.scale = scale;
                    ctx.target = cast.virtual(ctx.target);
                    // virtual() leaves cascada unscaled, so a scaled cascada instead gets its own
                    // end tick and a longer life.
                    if (move.equals("cascada")) {
                        ctx.cascadaEnd = 72.0D;
                        cast.life = 100.0D;
                    }
                }
                // Trident and La Gota ride the caster's body until the anchor packet.
                cast.follow = move.equals("trident") || move.equals("lagota");
                // Hold the caster's facing while the cut plays.
                if (cast.follow) {
                    // The hold ends 11 or 22 ticks after the cast, matching the anchorAt clamps.
                    AbilityFacingHold.track(payload.casterId(),
                            payload.tick() + (move.equals("trident") ? 11 : 22));
                }
                // A repeated cast id replaces the earlier cast.
                CASTS.put(payload.castId(), cast);
            }
            case 1 -> { // hit
                final Cast c = CASTS.get(payload.castId());
                // A hit for an unknown or already expired cast is dropped.
                if (c == null) return;
                final double at = payload.tick() - c.tick;
                if (c.move.equals("lagota") || c.move.equals("trident")) {
                    c.ctx.hitTick = at;
                    // A negative target id marks a miss.
                    c.ctx.hitStruck = payload.targetId() >= 0;
                    if (TiburonMovePayload.finite(payload.target())) {
                        // The hit point is framed by the cast's current origin and yaw, then
                        // mapped into unscaled space.
                        c.ctx.hitAt = c.virtual(TiburonMoveMath.toFrame(payload.target(), c.origin, c.yaw));
                    }
                }
                // Life is only ever lengthened: the cast lasts at least 40 ticks past the hit.
                c.life = Math.max(c.life, at + 40.0D);
            }
            case 2 -> { // release
                // Removes the cast at once, and ends the facing hold if the cast still follows its
                // caster.
                final Cast c = CASTS.remove(payload.castId());
                if (c != null && c.follow) {
                    AbilityFacingHold.release(c.casterId);
                }
            }
            case 3 -> { // anchor
                final Cast c = CASTS.get(payload.castId());
                if (c == null) return;
                if (c.move.equals("trident") || c.move.equals("lagota")) {
                    // From here the cast stays at this fixed origin instead of riding the caster's
                    // body.
                    c.origin = payload.origin();
                    c.yaw = payload.yaw();
                    if (c.follow) {
                        AbilityFacingHold.release(c.casterId);
                    }
                    // Cleared so a later release packet does not release the hold a second time.
                    c.follow = false;
                    if (TiburonMovePayload.finite(payload.target())) {
                        // The target is reframed against the new origin and yaw.
                        c.ctx.target = c.virtual(TiburonMoveMath.toFrame(payload.target(), c.origin, c.yaw));
                    }
                }
            }
            default -> { /* unknown kind: ignore */ }
        }
    }

    /** A timed melee swing — draw its cut at the swinger. */
    public static void swing(final UUID player, final String clip, final long start) {
        swing(player, clip, start, 1.0D);
    }

    public static void swing(final UUID player, final String clip, final long start,
            final double scale) {
        // swingOf returns -1 for a null clip, so it runs before the null check.
        final int index = swingOf(clip);
        if (player == null || index < 0) return;
        register();
        // One cut per swing: player, index and start dedupe a re-delivery.
        for (Swing s : SWINGS) {
            // A linear scan is enough, since the list is capped at 64.
            if (s.player.equals(player) && s.index == index && s.start == start) return;
        }
        // The seed depends only on the player and start, so a re-delivered swing plays the same
        // cut.
        SWINGS.add(new Swing(player, index, start, player.hashCode() ^ (int) start, scale));
        while (SWINGS.size() > 64) SWINGS.removeFirst();
    }

    /** The swing index behind a melee clip name, or {@code -1} for any other clip. */
    public static int swingOf(final String clip) {
        // Only "tiburon_melee_1" to "tiburon_melee_4" match, giving 0 to 3. "tiburon_melee_5"
        // gives -1, and "tiburon_melee_10" fails the length check.
        if (clip == null || !clip.startsWith("tiburon_melee_")) return -1;
        if (clip.length() != "tiburon_melee_1".length()) return -1;
        int n = clip.charAt(clip.length() - 1) - '1';
        return n >= 0 && n < 4 ? n : -1;
    }

    private static void tick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        // With no level loaded, everything live is dropped.
        if (mc.level == null) {
            CASTS.clear();
            SWINGS.clear();
            return;
        }
        final long now = mc.level.getGameTime();
        // Expiry uses whole ticks; queueFrame also skips by the partial-tick age.
        CASTS.values().removeIf(c -> now - c.tick > c.life);
        SWINGS.removeIf(s -> now - s.start > SWING_LIFE);
        // Keep the accent following a recolored caster.
        for (Cast c : CASTS.values()) {
            final Entity e = mc.level.getEntity(c.casterId);
            // An unloaded caster keeps its last accent.
            if (e != null) c.accent = accent(e);
        }
    }

    // --- batch frame assembly (see TiburonVfxBatch) --------------------------------------

    /** The frame's ability casts and swings joining the shared batch. */
    static void queueFrame(final Vec3 camera, final Vector3f up) {
        if (CASTS.isEmpty() && SWINGS.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The partial tick smooths ages and body poses between game ticks.
        final float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final double now = mc.level.getGameTime() + partial;
        for (Cast c : CASTS.values()) {
            final double t = now - c.tick;
            // A cast stamped ahead of the local clock is not drawn until its tick arrives.
            if (t < 0.0D || t > c.life) continue;
            if (c.origin.distanceToSqr(camera) > VIEW * VIEW) continue;
            // A follow move rides its caster's live body and head yaw.
            Vec3 origin = c.origin;
            float yaw = c.yaw;
            final Entity caster = mc.level.getEntity(c.casterId);
            // Only a living caster is followed; otherwise the stored origin and yaw are used.
            if (caster instanceof LivingEntity body && c.follow) {
                origin = body.getPosition(partial);
                yaw = Mth.rotLerp(partial, body.yHeadRotO, body.yHeadRot);
            }
            TiburonWaterLook.Built built = TiburonWaterLook.move(c.move, t, c.ctx);
            // A scaled cast shrinks about its anchor.
            if (c.scaled()) {
                // This anchor moves with t until its clamp tick, then matches the one virtual()
                // uses.
                double[] anchor = c.anchorAt(t);
                built = new TiburonWaterLook.Built(
                        TiburonMovesMotion.scaleFrame(built.frame(), anchor, c.scale),
                        TiburonMovesMotion.scaleSplashes(built.splashes(), anchor, c.scale));
            }
            TiburonVfxBatch.queue(built, origin, yaw, c.accent, camera, up);
        }
        for (Swing s : SWINGS) {
            final double age = now - s.start;
            if (age < 0.0D || age > SWING_LIFE) continue;
            // A swinger not currently drawn is skipped, but the swing stays live until SWING_LIFE.
            final LivingEntity player = drawnBody(mc, s.player);
            if (player == null) continue;
            final Vec3 feet = player.getPosition(partial);
            if (feet.distanceToSqr(camera) > VIEW * VIEW) continue;
            // Swings face the body's yaw, while follow casts use head yaw.
            final float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
            // A scaled swing shrinks about the blade's point.
            final TiburonMovesMotion.Ctx ctx = TiburonMovesMotion.Ctx.of(s.seed,
                    TiburonMovesMotion.DEFAULT_TARGET.get("m1"), "m1");
            ctx.swing = s.index;
            // Each swing index starts 12 ticks further into the m1 clip. Example: index 2 at age 5
            // reads tick 29.
            double clipT = s.index * 12.0D + age;
            TiburonWaterLook.Built built = TiburonWaterLook.move("m1", clipT, ctx);
            // Without paths there is no blade point, so the swing is drawn unscaled.
            if (Math.abs(s.scale - 1.0D) > 1e-6D && ctx.paths != null) {
                double[] anchor = ctx.blade(clipT)[1];
                built = new TiburonWaterLook.Built(
                        TiburonMovesMotion.scaleFrame(built.frame(), anchor, s.scale),
                        TiburonMovesMotion.scaleSplashes(built.splashes(), anchor, s.scale));
            }
            TiburonVfxBatch.queue(built, feet, yaw, accent(player), camera, up);
        }
    }

    /** The drawn human body — level player, or NPC puppet. */
    private static Player drawnPlayer(
            final Minecraft mc, final UUID id) {
        final Player player = mc.level.getPlayerByUUID(id);
        if (player != null) return player;
        // Falls back to an NPC puppet with this UUID.
        return HumanoidNpcPuppets.byUuid(id);
    }

    /** The drawn body for a swing: human, or a static hollow. */
    private static LivingEntity drawnBody(final Minecraft mc, final UUID id) {
        final Player human = drawnPlayer(mc, id);
        if (human != null) return human;
        // A linear scan over every entity being rendered.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof AbstractStaticHollowEntity h
                    && h.getUUID().equals(id)) return h;
        }
        return null;
    }

    private static int accent(final Entity entity) {
        if (entity instanceof LivingEntity living) {
            try {
                // Masked to 24-bit RGB, dropping any alpha.
                return AppearanceVariables.get(living)
                        .getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            } catch (final RuntimeException ignored) {
                // A body without appearance data keeps the default.
            }
        }
        // The default accent for bodies without a readable color.
        return 0x55F7FF;
    }

    /** Debug: what is live, and whether the shared batch is feeding. */
    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Cast c : CASTS.values()) {
            // A NaN hitTick means no hit has arrived yet.
            casts.append(casts.isEmpty() ? "" : ",").append(c.move)
                    .append(Double.isNaN(c.ctx.hitTick) ? "" : "(hit " + (int) c.ctx.hitTick + ")");
        }
        return "casts [" + casts + "] swings " + SWINGS.size()
                + " batch " + (TiburonVfxBatch.enabled() ? "on" : "off");
    }
}
