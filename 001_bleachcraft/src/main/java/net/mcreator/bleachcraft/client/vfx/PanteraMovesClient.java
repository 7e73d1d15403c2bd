package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraClaws;
import net.mcreator.bleachcraft.ability.arrancar.pantera.PanteraMotion;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.PanteraMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;

/**
 * Client home of the Pantera claw residue: the replicated arts
 * ({@link PanteraMovePayload}) mirrored into live casts, advanced by the shared
 * choreography ({@link PanteraMotion}) each frame, and queued into the
 * batched-flight layer ({@link PanteraVfxBatch}).
 */
public final class PanteraMovesClient {
    /** Casts farther than this from the camera are not drawn. */
    private static final double VIEW = 128.0;
    /** The residue fades out between these camera distances. */
    private static final double DIM_NEAR = 48.0;
    private static final double DIM_FAR = 96.0;

    /**
     * Keyed by the cast id from the payload. A cast ends when its cut arrives, when its length
     * runs out, or on logout.
     */
    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static boolean registered;

    private PanteraMovesClient() {
    }

    public static void register() {
        if (registered)
            return;
        registered = true;
        PanteraVfxBatch.register();
        PanteraGhosts.register();
        NeoForge.EVENT_BUS.addListener(PanteraMovesClient::tick);
        // Casts are dropped on logout, so none carry over into the next server.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) ->
                CASTS.clear());
    }

    private static final class Cast {
        final int casterId;
        final PanteraMotion.Move move;
        final long tick;
        Vec3 origin;
        float yaw;
        Vec3 target;
        PanteraMotion.Ctx ctx;
        int accent;
        boolean aiming;
        // GARRA: the context and yaw each shot had when it was fired.
        final PanteraMotion.Ctx[] shotCtx = new PanteraMotion.Ctx[PanteraMotion.GARRA_SHOTS.length];
        /**
         * A zero yaw in this array means nothing until the matching shotCtx entry is non-null.
         */
        final float[] shotYaw = new float[PanteraMotion.GARRA_SHOTS.length];
        // Ticks after the cast at which the cut cue arrived; negative until then.
        double cutAt = -1;

        Cast(int casterId, PanteraMotion.Move move, long tick, Vec3 origin, float yaw, Vec3 target, int accent) {
            this.casterId = casterId;
            this.move = move;
            this.tick = tick;
            this.accent = accent;
            aim(origin, yaw, target);
        }

        void aim(Vec3 origin, float yaw, Vec3 target) {
            this.origin = origin;
            this.yaw = yaw;
            // The target is kept as null when it is not finite, and later re-aims pass that null
            // on.
            this.target = PanteraMovePayload.finite(target) ? target : null;
            // A non-finite target falls back to the move's default target.
            this.ctx = PanteraClaws.ctx(move, this.target != null
                    ? PanteraMotion.toFrame(this.target, origin, yaw)
                    : PanteraMotion.defaultTarget(move));
        }
    }

    /** Receives each live cast's move, start tick, origin, yaw and context. */
    interface CastView {
        void accept(PanteraMotion.Move move, long tick, Vec3 origin, float yaw, PanteraMotion.Ctx ctx);
    }

    /** Tick the move's facing hold is based on, or -1 if the move holds no facing. */
    private static int aimTick(PanteraMotion.Move move) {
        // GARRA holds until its last shot, and DESGARRON until its first rake starts.
        return switch (move) {
            case GARRA -> PanteraMotion.GARRA_SHOTS[PanteraMotion.GARRA_SHOTS.length - 1];
            case DESGARRON -> (int) PanteraMotion.RAKES[0].from();
            default -> -1;
        };
    }

    /**
     * A tick offset that matches no shot returns -1, so the update is not stored as a fired shot.
     */
    private static int garraShot(long t) {
        for (int i = 0; i < PanteraMotion.GARRA_SHOTS.length; i++)
            if (PanteraMotion.GARRA_SHOTS[i] == t)
                return i;
        return -1;
    }

    public static void accept(PanteraMovePayload payload) {
        // Payloads can arrive before client setup has registered the listeners.
        register();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        // Kinds are 0 start, 1 end, 2 re-aim, 3 cut. Any other kind is ignored.
        switch (payload.kind()) {
            case 0 -> {
                // The move index is not bounds-checked, so an index out of range throws.
                var move = PanteraMotion.Move.values()[payload.move()];
                var c = new Cast(payload.casterId(), move, payload.tick(), payload.origin(), payload.yaw(),
                        payload.target(), accent(mc.level.getEntity(payload.casterId())));
                // A repeated cast id replaces the earlier cast.
                CASTS.put(payload.castId(), c);
                int aim = aimTick(move);
                if (aim >= 0) {
                    c.aiming = true;
                    // GARRA holds the facing for 40 ticks; the others until shortly
                    // past their aim tick.
                    AbilityFacingHold.track(payload.casterId(),
                            payload.tick() + (move == PanteraMotion.Move.GARRA ? 40 : aim + 4));
                }
            }
            case 1 -> {
                var c = CASTS.remove(payload.castId());
                // Only moves that took a facing hold release one.
                if (c != null && aimTick(c.move) >= 0)
                    AbilityFacingHold.release(c.casterId);
            }
            case 2 -> {
                var c = CASTS.get(payload.castId());
                if (c == null)
                    return;
                c.aim(payload.origin(), payload.yaw(), payload.target());
                if (c.move == PanteraMotion.Move.GARRA) {
                    // Each fired shot keeps the aim it had when it was fired.
                    int shot = garraShot(payload.tick() - c.tick);
                    if (shot >= 0) {
                        c.shotCtx[shot] = c.ctx;
                        c.shotYaw[shot] = c.yaw;
                    }
                    return; // GARRA takes no facing hold here
                }
                // After the first re-aim of a non-GARRA move, the head no longer drives the yaw.
                // The facing is then held at the sent yaw and pitch until 58 ticks after the cast.
                c.aiming = false;
                float pitch = mc.level.getEntity(payload.casterId()) instanceof LivingEntity le
                        ? le.getXRot() : 0f;
                AbilityFacingHold.hold(payload.casterId(), payload.yaw(), pitch, c.tick + 58);
            }
            case 3 -> {
                var c = CASTS.get(payload.castId());
                if (c == null)
                    return;
                // Clamped to 0, so a cut tick earlier than the start is not read as "no cut yet",
                // which is the -1 value.
                c.cutAt = Math.max(0, payload.tick() - c.tick);
                c.aiming = false;
                if (aimTick(c.move) >= 0)
                    AbilityFacingHold.release(c.casterId);
            }
            default -> {
            }
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // With no level, all casts are dropped, so none outlive a world.
            CASTS.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // Casts expire once their move's length has passed.
        CASTS.values().removeIf(c -> now - c.tick > c.move.length);
        for (var c : CASTS.values()) {
            // Casters out of range keep their last colour.
            var e = mc.level.getEntity(c.casterId);
            if (e != null)
                c.accent = accent(e); // keep the colour in step with the caster
        }
    }

    /** Called once per frame with the camera position and up vector. */
    static void queueFrame(Vec3 camera, Vector3f up) {
        if (CASTS.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double now = mc.level.getGameTime() + partial;
        for (var c : CASTS.values()) {
            double t = now - c.tick;
            // Distance is measured to the cast origin, not to the caster's current position.
            double d = c.origin.distanceTo(camera);
            if (t < 0 || t > c.move.length || d > VIEW)
                continue;
            // RELEASE is not drawn by this layer.
            if (c.move == PanteraMotion.Move.RELEASE)
                continue;
            // Full brightness up to 48 blocks, then fading out by 96. Casts beyond 128 are
            // skipped.
            float dim = (float) (1.0 - PanteraMotion.clampSmooth(DIM_NEAR, DIM_FAR, d));
            if (c.cutAt >= 0) {
                if (c.move == PanteraMotion.Move.GARRA) {
                    // After the cut only shots that were fired are drawn.
                    for (int shot = 0; shot < c.shotCtx.length; shot++) {
                        if (c.shotCtx[shot] == null)
                            continue;
                        PanteraVfxBatch.queue(PanteraMotion.buildGarraShot(t, c.shotCtx[shot], shot),
                                c.origin, c.shotYaw[shot], c.accent, camera, up, dim);
                    }
                    continue;
                }
                if (c.move == PanteraMotion.Move.DESGARRON) {
                    PanteraVfxBatch.queue(PanteraMotion.buildDesgarronCut(t, c.ctx, c.cutAt),
                            c.origin, c.yaw, c.accent, camera, up, dim);
                }
                // After the cut, any move other than GARRA or DESGARRON draws nothing for the rest
                // of its length.
                continue;
            }
            // While aiming, follow the caster's head yaw.
            if (c.aiming && mc.level.getEntity(c.casterId) instanceof LivingEntity le) {
                float yaw = Mth.rotLerp(partial, le.yHeadRotO, le.yHeadRot);
                // The small threshold keeps the context from being rebuilt every frame when the
                // yaw has not changed.
                if (Math.abs(Mth.wrapDegrees(yaw - c.yaw)) > 0.01F)
                    c.aim(c.origin, yaw, c.target);
            }
            if (c.move == PanteraMotion.Move.GARRA) {
                // Fired shots use their frozen aim, the rest the live one.
                for (int shot = 0; shot < c.shotCtx.length; shot++) {
                    boolean fired = c.shotCtx[shot] != null;
                    PanteraVfxBatch.queue(PanteraMotion.buildGarraShot(t,
                                    fired ? c.shotCtx[shot] : c.ctx, shot),
                            c.origin, fired ? c.shotYaw[shot] : c.yaw,
                            c.accent, camera, up, dim);
                }
                continue;
            }
            PanteraVfxBatch.queue(
                    PanteraMotion.build(c.move, t, c.ctx), c.origin, c.yaw,
                    c.accent, camera, up, dim);
        }
    }

    static void forEachCast(CastView view) {
        // Casts whose time has not started or has passed are included too. Callers filter by time.
        for (var c : CASTS.values())
            view.accept(c.move, c.tick, c.origin, c.yaw, c.ctx);
    }

    private static int accent(Entity e) {
        if (e != null)
            e = HumanoidNpcPuppets.resolve(e, e.getId());
        if (e instanceof LivingEntity le)
            try {
                return AppearanceVariables.get(le)
                        .getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
            } catch (RuntimeException ignored) {
                // No appearance data: use the default colour.
            }
        // This default colour is used when there is no entity, when the entity is not living, or
        // when reading the appearance fails.
        return 0x48C8FF;
    }

    /** Short text of the live casts and batch state for debugging. */
    public static String debugSummary() {
        var sb = new StringBuilder();
        for (var c : CASTS.values())
            sb.append(sb.isEmpty() ? "" : ",").append(c.move.id);
        return "casts [" + sb + "] batch " + (PanteraVfxBatch.enabled() ? "on" : "off");
    }
}
