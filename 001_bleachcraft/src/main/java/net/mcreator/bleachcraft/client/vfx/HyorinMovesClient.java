package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinGround;
import net.mcreator.bleachcraft.client.ShoulderAim;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.HyorinMovePayload;
import net.mcreator.bleachcraft.registry.BleachAttachments;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of all ten Hyorinmaru moves: tracks casts, frost and ice likenesses from
 * {@link HyorinMovePayload}s, builds their world meshes, and darkens the fog during
 * Tenso Jurin.
 */
public final class HyorinMovesClient {
    public static final String[] MOVES = {
            "dragon", "shihai", "ryusenka", "hyoheki", "kooriNoHa",
            "tensoJurin", "shinku", "hyakkaso", "jujika", "zanhyo"};
    /** Move ids, in MOVES order. */
    public static final int DRAGON = 0, SHIHAI = 1, RYUSENKA = 2, HYOHEKI = 3, KOORI_NO_HA = 4;
    public static final int TENSO_JURIN = 5, SHINKU = 6, HYAKKASO = 7, JUJIKA = 8, ZANHYO = 9;

    /** Lifetime in ticks, per move. */
    private static final int[] LIFE = {130, 80, 40, 220, 60, 230, 150, 160, 110, 240};

    private static final double VIEW = 160.0;
    /** Submit order of the world mesh. */
    private static final int ORDER = 43;

    private static final ContextKey<double[]> MESHES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "hyorin_moves"));
    /** The ice-likeness render states, extracted per frame and submitted with the custom geometry. */
    private static final ContextKey<List<EntityRenderState>> LIKENESS_STATES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "hyorin_likeness"));

    /** cast id -> the ZANHYO ice likeness of the caster. */
    private static final Map<Integer, IceLikeness> LIKENESSES = new HashMap<>();
    /** Likeness surface tint. */
    public static final int LIKENESS_TINT = 0xFF9ED8FF;

    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static final Map<Integer, Frost> FROST = new HashMap<>();
    /** Tombs and frost are built at the target's feet, in that target's own frame. */
    private static final double[] FEET = {0.0, 0.0, 0.0};

    private static boolean registered;

    /** Fog colour that Tenso Jurin blends towards. */
    private static final float STORM_RED = 0x2B / 255f, STORM_GREEN = 0x30 / 255f, STORM_BLUE = 0x38 / 255f;
    private static final double STORM_NEAR = 12.0, STORM_FAR = 26.0;

    private HyorinMovesClient() {
    }

    public static void register(IEventBus modBus) {
        // Registration is idempotent. A second call would otherwise add every listener twice.
        if (registered) return;
        registered = true;
        DaigurenMaterials.register(modBus);
        DaigurenVfxBatch.register();
        NeoForge.EVENT_BUS.addListener(HyorinMovesClient::tick);
        NeoForge.EVENT_BUS.addListener(HyorinMovesClient::extract);
        NeoForge.EVENT_BUS.addListener(HyorinMovesClient::submit);
        NeoForge.EVENT_BUS.addListener(HyorinMovesClient::onFogColors);
        NeoForge.EVENT_BUS.addListener(HyorinMovesClient::onRenderFog);
        // Client effect state must not outlive the connection.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            CASTS.clear();
            FROST.clear();
            dropLikenesses();
        });
    }

    /** One live effect. */
    private static final class Cast {
        final int casterId;
        final int move;
        /** Mutable: an aim update may retarget the cast. */
        int targetId;
        final long tick;
        final float yaw;
        final SenbonzakuraPetalParticle.Frame frame;
        /** Target in the frame's block pixels; null when the cast had no target.
         *  `aimed` == an aim update has set it. */
        double[] target;
        boolean aimed;
        /** Per-block ground height, memoised. */
        final Map<Long, Double> ground = new HashMap<>();
        /** Ticks since the cast; NaN while open. */
        double hitAt = Double.NaN, breakAt = Double.NaN, leaves = Double.POSITIVE_INFINITY;
        boolean missed, ended;
        double fit = Double.NaN;

        Cast(int casterId, int move, long tick, Vec3 origin, float yaw, double[] target, int targetId) {
            this.casterId = casterId;
            this.move = move;
            this.tick = tick;
            this.yaw = yaw;
            this.frame = SenbonzakuraPetalParticle.Frame.caster(origin, yaw, tick, 4401, () -> null);
            this.target = target;
            this.targetId = targetId;
        }

        /** `HyorinGround.height` at a block-pixel column, cached by block. */
        double groundAt(Level level, double x, double z) {
            // The ground cache key uses the block column only, with y fixed at 0. All points
            // within one block share a height.
            Vec3 w = frame.toWorld(x / 16.0, 0, z / 16.0);
            return ground.computeIfAbsent(
                    BlockPos.asLong(Mth.floor(w.x), 0, Mth.floor(w.z)),
                    key -> (HyorinGround.height(level, w.x, frame.origin().y, w.z) - frame.origin().y) * 16.0)
                    .doubleValue();
        }

        double[] local(Vec3 world) {
            double[] l = frame.toLocal(world);
            // Frame-local blocks are scaled by 16 into block pixels.
            return new double[]{l[0] * 16.0, l[1] * 16.0, l[2] * 16.0};
        }
    }

    /** Frost on one entity: ring stamps and an optional frozen window. */
    private static final class Frost {
        final List<Double> rings = new ArrayList<>();
        long frozenAt = Long.MIN_VALUE;
        int frozenFor;
        long lastTick;
    }

    public static void accept(HyorinMovePayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        switch (p.kind()) {
            case 0 -> {
                // Unknown move ids are dropped here. This keeps every later lookup into MOVES and
                // LIFE in range.
                if (p.move() < 0 || p.move() >= MOVES.length) return;
                Vec3 at = p.target();
                Cast cast = new Cast(p.casterId(), p.move(), p.tick(), p.origin(), p.yaw(), null, p.targetId());
                // A non-finite target x marks a cast with no target. Such a cast is stored with a
                // null target and flagged as missed.
                double[] target = Double.isFinite(at.x) ? cast.local(at) : null;
                // The first Cast exists only to supply its frame for converting the world target
                // into block pixels. The cast is then rebuilt with that target, because `target`
                // is set only through the constructor here.
                cast = new Cast(p.casterId(), p.move(), p.tick(), p.origin(), p.yaw(), target, p.targetId());
                if (target == null) cast.missed = true;
                CASTS.put(p.castId(), cast);
                if (p.move() == ZANHYO && HumanoidNpcPuppets.resolve(mc.level.getEntity(p.casterId()),
                        p.casterId()) instanceof AbstractClientPlayer caster)
                    LIKENESSES.put(p.castId(), new IceLikeness(mc.level, caster, p.castId(), p.origin(), p.yaw()));
            }
            case 8 -> with(p.castId(), c -> {
                c.target = c.local(p.target());
                c.targetId = p.targetId();
                c.aimed = true;
            });
            case 2 -> with(p.castId(), c -> c.missed = true);
            // The break and leave times are stored relative to the cast tick. For example, a cast
            // at 1000 that breaks at 1040 gets a breakAt of 40.
            case 3 -> with(p.castId(), c -> c.breakAt = p.tick() - c.tick);
            case 4 -> with(p.castId(), c -> c.leaves = p.tick() - c.tick);
            case 5 -> {
                CASTS.remove(p.castId());
                dropLikeness(p.castId());
            }
            case 6 -> {
                // The ring count arrives as a float value and is truncated. Zero or less means no
                // rings remain.
                int rings = (int) p.value();
                if (rings <= 0) {
                    // No rings left: clear them, and drop the frost unless it is frozen.
                    Frost spent = FROST.get(p.targetId());
                    if (spent == null) return;
                    spent.rings.clear();
                    if (spent.frozenAt == Long.MIN_VALUE) FROST.remove(p.targetId());
                    return;
                }
                Frost frost = FROST.computeIfAbsent(p.targetId(), id -> new Frost());
                // Match the reported ring count, stamping new rings with this tick.
                while (frost.rings.size() > rings) frost.rings.removeLast();
                while (frost.rings.size() < rings) frost.rings.add((double) p.tick());
                frost.lastTick = p.tick();
            }
            case 7 -> {
                Frost frost = FROST.computeIfAbsent(p.targetId(), id -> new Frost());
                // A repeat freeze restarts the window from this tick.
                frost.frozenAt = p.tick();
                frost.frozenFor = (int) p.value();
                frost.lastTick = p.tick();
            }
            default -> {
            }
        }
    }

    private static void with(int castId, Consumer<Cast> change) {
        Cast c = CASTS.get(castId);
        if (c != null) change.accept(c);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            CASTS.clear();
            FROST.clear();
            dropLikenesses();
            return;
        }
        long now = mc.level.getGameTime();
        // A cast ends once it outlives its move's LIFE. A broken cast also ends 24 ticks after
        // breakAt, even if LIFE has not run out yet.
        CASTS.values().removeIf(c -> now - c.tick > LIFE[c.move]
                || !Double.isNaN(c.breakAt) && now - c.tick > c.breakAt + 24);
        // A likeness ends with its cast, or once the cast breaks. Detached players get no
        // game tick, so their tick count is advanced here.
        List<Integer> shattered = new ArrayList<>();
        for (int id : LIKENESSES.keySet()) {
            Cast c = CASTS.get(id);
            // The likeness goes at the break tick itself, with >=. The broken cast keeps rendering
            // for up to 24 more ticks.
            if (c == null || !Double.isNaN(c.breakAt) && now - c.tick >= c.breakAt) shattered.add(id);
        }
        shattered.forEach(HyorinMovesClient::dropLikeness);
        // This runs only after the shattered likenesses are removed, so only live likenesses
        // advance.
        for (IceLikeness likeness : LIKENESSES.values()) likeness.tickCount++;

        // Frost is dropped when its entity is no longer in the level. A frozen entity keeps its
        // frost until 26 ticks after the frozen window ends. Unfrozen frost goes after 120 ticks
        // with no ring update.
        FROST.entrySet().removeIf(e -> mc.level.getEntity(e.getKey()) == null
                || (e.getValue().frozenAt != Long.MIN_VALUE
                ? now - e.getValue().frozenAt > e.getValue().frozenFor + 26
                : now - e.getValue().lastTick > 120));

        // During the first 76 ticks of SHINKU the caster's body follows its head.
        for (Cast c : CASTS.values()) {
            // The tick test is inclusive, so the body turn still applies at tick 76.
            if (c.move != SHINKU || now - c.tick > 76) continue;
            if (mc.level.getEntity(c.casterId) instanceof LivingEntity caster)
                caster.setYBodyRot(caster.getYHeadRot());
        }
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Both keys are cleared every frame, so a frame with nothing to draw never reuses the
        // previous frame's data.
        event.getRenderState().setRenderData(MESHES, null);
        event.getRenderState().setRenderData(LIKENESS_STATES, null);
        if (!LIKENESSES.isEmpty()) {
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            float pt = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            List<EntityRenderState> states = new ArrayList<>();
            for (IceLikeness likeness : LIKENESSES.values()) {
                EntityRenderState state = dispatcher.extractEntity(likeness, pt);
                // Likenesses of NPC puppets show no name tag.
                if (likeness.npc) state.nameTag = null;
                states.add(state);
            }
            event.getRenderState().setRenderData(LIKENESS_STATES, states);
        }
        if (CASTS.isEmpty() && FROST.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        double now = event.getLevel().getGameTime() + event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        List<double[]> parts = DaigurenWorldMesh.parts();
        for (Cast c : CASTS.values()) {
            // VIEW is compared squared. With 160 blocks, anything beyond 25600 squared blocks is
            // skipped.
            if (c.frame.origin().distanceToSqr(eye) > VIEW * VIEW) continue;
            double t = now - c.tick;
            // A negative t means the cast's tick is still ahead of the client clock, so nothing is
            // drawn yet.
            if (t < 0) continue;
            // An unaimed dragon holds at tick 29 until its aim arrives.
            if (c.move == 0 && !c.aimed) t = Math.min(t, 29);
            // Follow the target's live position when it is still present.
            double[] targetNow = c.target;
            if (c.targetId >= 0 && mc.level.getEntity(c.targetId) instanceof Entity e)
                targetNow = c.local(e.getPosition((float) (now % 1)));
            HyorinMovesMotion.Params p = new HyorinMovesMotion.Params(
                    c.target, targetNow, null, c.hitAt, c.breakAt, null, c.leaves, new double[]{0, 0, 0})
                    .missed(c.missed || c.target == null || c.targetId < 0);
            if (c.move == SHINKU) p = aimed(mc, c, now, p);
            // The dragon is always packed as missed, whatever its target state.
            if (c.move == DRAGON) p = p.missed(true);
            if (c.move == SHIHAI) p = p.withGround((x, z) -> c.groundAt(mc.level, x, z));
            List<DaigurenMotion.Quad> quads = HyorinMovesMotion.cast(MOVES[c.move], 4401, t, p);
            if (c.move == JUJIKA && c.target != null) {
                // Fit the cross to the target's size, measured once.
                if (Double.isNaN(c.fit) && c.targetId >= 0 && mc.level.getEntity(c.targetId) instanceof Entity e)
                    c.fit = HyorinMovesMotion.crossScale(e.getBbWidth(), e.getBbHeight());
                // The cross is scaled around the stored target point, not the live one.
                if (!Double.isNaN(c.fit)) quads = HyorinMovesMotion.scaled(quads, c.target, c.fit, c.fit);
            }
            DaigurenWorldMesh.pack(quads, c.frame, parts);
        }
        for (Map.Entry<Integer, Frost> e : FROST.entrySet()) {
            Entity who = mc.level.getEntity(e.getKey());
            if (who == null || who.position().distanceToSqr(eye) > VIEW * VIEW) continue;
            Frost frost = e.getValue();
            // Frost follows the entity's current feet.
            Vec3 feet = who.getPosition((float) (now % 1));
            SenbonzakuraPetalParticle.Frame f = SenbonzakuraPetalParticle.Frame.caster(
                    feet, 0f, 0, 4401, () -> null);
            // Up to four ring stamps; a frozen entity is filled up to four with its frozen
            // stamp, plus one more.
            List<Double> hits = new ArrayList<>(frost.rings.subList(0, Math.min(4, frost.rings.size())));
            while (frost.frozenAt != Long.MIN_VALUE && hits.size() < 4) hits.add((double) frost.frozenAt);
            if (frost.frozenAt != Long.MIN_VALUE) hits.add((double) frost.frozenAt);
            double[] at = new double[hits.size()];
            // Stamps are passed as offsets from now. Past stamps are negative, so a ring stamped
            // at 990 with now at 1000.5 gives -10.5.
            for (int i = 0; i < at.length; i++) at[i] = hits.get(i) - now;
            // The break time is also relative to now. It stays NaN while the entity is not frozen.
            double breakAt = frost.frozenAt != Long.MIN_VALUE ? frost.frozenAt + frost.frozenFor - now : Double.NaN;
            HyorinMovesMotion.Params p = new HyorinMovesMotion.Params(
                    new double[]{0, 0, 0}, null, null, Double.NaN, breakAt, at, Double.POSITIVE_INFINITY, null);
            // Scale the tomb to the entity's bounding box.
            double[] fit = HyorinMovesMotion.tombScale(who.getBbWidth(), who.getBbHeight());
            // The freeze mesh is evaluated at time 0, and all timing comes from the relative
            // offsets in p. It is scaled about the feet origin of the entity's own frame.
            DaigurenWorldMesh.pack(HyorinMovesMotion.scaled(HyorinMovesMotion.cast("freeze", 4401, 0, p),
                    FEET, fit[0], fit[1]), f, parts);
        }
        if (!parts.isEmpty()) event.getRenderState().setRenderData(MESHES, DaigurenWorldMesh.join(parts));
    }

    /** Aims SHINKU along the caster's current look: the eye ray is clipped to the first
     *  block, then to the nearest living entity hit before it, and the beams are turned by
     *  the caster's yaw change since the cast. */
    private static HyorinMovesMotion.Params aimed(Minecraft mc, Cast c, double now, HyorinMovesMotion.Params p) {
        // The params start out missed. They are returned that way when the caster is not in the
        // level.
        p = p.missed(true);
        if (!(mc.level.getEntity(c.casterId) instanceof LivingEntity caster)) return p;
        // The partial tick is the fractional part of now. Example: 512.75 gives 0.75.
        float pt = (float) (now - Math.floor(now));
        Vec3 eye = caster.getEyePosition(pt);
        Vec3 end = eye.add(ShoulderAim.look(caster, pt).scale(25));
        BlockHitResult wall = mc.level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The beam ray is 25 blocks long unless a colliding block shortens it.
        if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
        Vec3 best = end;
        double bestD = eye.distanceToSqr(end);
        for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(1),
                x -> x != caster && x.isAlive() && !x.isSpectator()
                        && !(x instanceof ArmorStand s && s.isMarker()))) {
            Optional<Vec3> hit = e.getBoundingBox().clip(eye, end);
            // Only the entity hit nearest to the eye, and still before the wall, replaces the end
            // point.
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestD) {
                best = hit.get();
                bestD = eye.distanceToSqr(best);
            }
        }
        // wrapDegrees keeps the yaw change in [-180, 180). For example, a cast yaw of 170 and a
        // current yaw of -170 give 20 degrees, which becomes a turn of about -0.349 radians.
        double turn = -Math.toRadians(Mth.wrapDegrees(caster.getViewYRot(pt) - c.yaw));
        return p.withAim(c.local(best)).withTurn(turn);
    }

    /** The packed world mesh extracted for this frame, or null. */
    static double[] worldMesh(RenderLevelStageEvent event) {
        return event.getLevelRenderState().<double[]>getRenderData(MESHES);
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        // While the VFX batch is enabled, the mesh is not submitted here. It stays readable
        // through worldMesh.
        if (!DaigurenVfxBatch.enabled()) DaigurenWorldMesh.submit(event,
                event.getLevelRenderState().<double[]>getRenderData(MESHES), ORDER);
        List<EntityRenderState> states = event.getLevelRenderState().getRenderData(LIKENESS_STATES);
        if (states == null || states.isEmpty()) return;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        for (EntityRenderState state : states)
            dispatcher.submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y,
                    state.z - camera.pos.z, event.getPoseStack(), event.getSubmitNodeCollector());
    }

    // ------------------------------------------------------------------
    // Tenso Jurin "Dark": the fog darkens around a cast
    // ------------------------------------------------------------------
    /** Fog weight in [0, 1]: the strongest Tenso Jurin cast, by horizontal distance to
     *  its origin and {@link HyorinMovesMotion#tensoDark} over time. */
    private static float storm(Vec3 eye) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CASTS.isEmpty()) return 0f;
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float w = 0;
        for (Cast c : CASTS.values()) {
            if (c.move != TENSO_JURIN) continue;
            // Horizontal fall-off only.
            double d = Math.sqrt(Math.pow(eye.x - c.frame.origin().x, 2.0)
                    + Math.pow(eye.z - c.frame.origin().z, 2.0));
            // The fall-off is full within 12 blocks and zero beyond 26, and it is linear between.
            // Example: at 19 blocks it is 0.5.
            double fall = Math.clamp((STORM_FAR - d) / (STORM_FAR - STORM_NEAR), 0, 1);
            // Dividing by 0.6 gives full weight when tensoDark reaches 0.6. Higher values are
            // clamped below.
            w = Math.max(w, (float) (fall * HyorinMovesMotion.tensoDark(now - c.tick) / 0.6));
        }
        return Math.clamp(w, 0, 1);
    }

    /** Blends the fog colour towards the storm colour. */
    private static void onFogColors(ViewportEvent.ComputeFogColor event) {
        float w = storm(event.getCamera().position());
        if (w <= 0) return;
        // Each channel moves w of the way to the storm colour. A w of 1 replaces the colour
        // entirely.
        event.setRed(event.getRed() + (STORM_RED - event.getRed()) * w);
        event.setGreen(event.getGreen() + (STORM_GREEN - event.getGreen()) * w);
        event.setBlue(event.getBlue() + (STORM_BLUE - event.getBlue()) * w);
    }

    /** Pulls the fog's far plane in during a storm; never pushes it out. */
    private static void onRenderFog(ViewportEvent.RenderFog event) {
        float w = storm(event.getCamera().position());
        if (w <= 0) return;
        // The target far plane is 44 blocks at w 0 and 30 blocks at w 1. At w 0.5 the target is
        // 37, and the plane is then blended halfway towards it.
        float far = 44f - 14f * w;
        // The min keeps a fog that is already nearer than the blended value unchanged.
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(),
                event.getFarPlaneDistance() + (far - event.getFarPlaneDistance()) * w));
    }

    private static void dropLikeness(int castId) {
        IceLikeness likeness = LIKENESSES.remove(castId);
        if (likeness == null) return;
        WeaponSlotClientState.remove(likeness.getId());
        HumanoidPlayerRenderer.removeDetached(likeness);
    }

    private static void dropLikenesses() {
        // The keys are copied first because dropLikeness removes entries from the map during the
        // loop.
        new ArrayList<>(LIKENESSES.keySet()).forEach(HyorinMovesClient::dropLikeness);
    }

    public static String debugSummary() {
        StringBuilder casts = new StringBuilder();
        for (Cast c : CASTS.values())
            casts.append(casts.isEmpty() ? "" : ",").append(MOVES[c.move])
                    .append(c.missed ? "(missed)" : "")
                    .append(Double.isNaN(c.breakAt) ? "" : "(break " + (int) c.breakAt + ")");
        StringBuilder frost = new StringBuilder();
        for (Frost f : FROST.values())
            frost.append(frost.isEmpty() ? "" : ",").append(f.rings.size())
                    .append(f.frozenAt == Long.MIN_VALUE ? "" : "+frozen");
        return "casts [" + casts + "] frost [" + frost + "] likenesses " + LIKENESSES.size();
    }

    /** True if the player is a ZANHYO ice likeness. */
    public static boolean isLikeness(AbstractClientPlayer player) {
        return player instanceof IceLikeness;
    }

    /** The caster a likeness imitates, or -1. */
    public static int likenessOf(AbstractClientPlayer player) {
        return player instanceof IceLikeness likeness ? likeness.casterId : -1;
    }

    /**
     * The ice likeness: a detached {@link RemotePlayer} copying the caster's profile,
     * weapons, held item and appearance, rendered through {@link HumanoidPlayerRenderer}.
     */
    static final class IceLikeness extends RemotePlayer {
        final int casterId;
        /** Whether the caster is an NPC puppet; see the name-tag suppression in extract. */
        final boolean npc;

        IceLikeness(ClientLevel level, AbstractClientPlayer caster, int castId, Vec3 at, float yaw) {
            super(level, caster.getGameProfile());
            this.casterId = caster.getId();
            this.npc = HumanoidNpcPuppets.isPuppet(caster);
            // Negative ids, one per cast, so a likeness never shares an id with a real entity.
            setId(-1000000 - castId);
            // Each likeness gets a fresh random UUID, distinct from the caster it copies.
            setUUID(UUID.randomUUID());
            // Carry over the caster's weapon slots.
            WeaponSlotClientState.accept(getId(), WeaponSlotClientState.getWeapon(caster.getId()),
                    WeaponSlotClientState.getOffhandWeapon(caster.getId()),
                    WeaponSlotClientState.isDrawn(caster.getId()),
                    WeaponSlotClientState.getDrawnSlot(caster.getId()));
            snapTo(at.x, at.y, at.z, yaw, 0);
            setYHeadRot(yaw);
            setYBodyRot(yaw);
            yBodyRotO = yaw;
            yHeadRotO = yaw;
            // The held item is copied, so the likeness does not share the caster's stack.
            setItemInHand(InteractionHand.MAIN_HAND, caster.getMainHandItem().copy());
            setData(BleachAttachments.APPEARANCE_VARIABLES, AppearanceVariables.get(caster).copy());
            setData(BleachAttachments.PLAYER_VARIABLES, BleachcraftModVariables.get(caster));
            HumanoidPlayerRenderer.addDetached(this);
        }
    }
}
