package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.client.ClientEntityIndex;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.explode.ExplodeParticleBridge;
import net.mcreator.bleachcraft.client.ginto.GintoModel;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.melee.KatanaMelee;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponPose;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponShape;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.network.KatanaHitFxPayload;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4d;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client-side katana slash VFX: slash trails, ground shocks, guard tells and
 * hit impacts, all drawn from a shared model cache through
 * {@link ExplodeParticleBridge}. Swings and hits arrive from the network and
 * are drawn each frame during level render-state extraction.
 */
public final class KatanaMeleeVfxClient {

    /** Model units to world blocks for the slash bursts. */
    private static final float SCALE = 0.9375f;
    /** Render cutoff distance in blocks. */
    private static final double RENDER_DISTANCE = 96.0d;
    /** Live swings: player UUID -> the slash and its start game time. One per player. */
    private record Swing(KatanaMelee.Slash slash, long start) {}
    private static final Map<UUID, Swing> SWINGS = new HashMap<>();

    /** Live impacts: one burst per landed blow, drawn at the target's body.
        Capped at 64 entries, oldest dropped first. */
    private record Hit(int attackerId, int targetId, int slash, long start) {}
    private static final List<Hit> HITS = new ArrayList<>();

    private static final Map<String, GintoModel> MODELS = new HashMap<>();
    /** Model ids already prebaked — once per model id. */
    private static final Set<String> PREBAKED = new HashSet<>();
    private static boolean registered;
    /** The level the live swings belong to — bursts do not survive world hops. */
    private static ClientLevel activeLevel;

    private KatanaMeleeVfxClient() {
    }

    public static void register(IEventBus modBus) {
        if (registered) {
            return;
        }
        registered = true;
        ClientEntityIndex.track(HumanNpcEntity.class);
        ClientEntityIndex.track(YumeEntity.class);
        NeoForge.EVENT_BUS.addListener(KatanaMeleeVfxClient::extract);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /** "This player just started slash clip {@code clip} at game time
        {@code startTick}". Clips without a slash are ignored. */
    public static void swing(UUID player, String clip, long startTick) {
        KatanaMelee.Slash slash = KatanaMelee.anySlash(clip);
        if (player == null || slash == null) {
            return;
        }
        ensureLevel();
        SWINGS.put(player, new Swing(slash, startTick));
    }

    /** "This slash landed on this target". The impact burst draws on the
        target's body; a humanoid target of a bleeding slash also spurts blood. */
    public static void hit(KatanaHitFxPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || payload == null) {
            return;
        }
        ensureLevel();
        HITS.add(new Hit(payload.attackerId(), payload.targetId(), payload.slash(), level.getGameTime()));
        // Keeps at most 64 impacts; the oldest is dropped once a 65th arrives.
        if (HITS.size() > 64) {
            HITS.removeFirst();
        }
        // Blood is decided by the slash's set, looked up by slash index.
        boolean bleeds = payload.slash() >= 0 && payload.slash() < KatanaMelee.ALL.size()
            && KatanaMelee.setOf(KatanaMelee.ALL.get(payload.slash())).blood();
        if (payload.humanoid() && bleeds
            && level.getEntity(payload.targetId()) instanceof LivingEntity victim
            && level.getEntity(payload.attackerId()) instanceof Entity source) {
            // The spurt direction is attacker-to-victim flattened to the horizontal plane.
            Vec3 away = victim.position().subtract(source.position());
            SenbonzakuraBloodClient.spurt(level, victim, new Vec3(away.x, 0.0d, away.z), 0);
        }
    }

    /** Draws the shared parry-spark burst {@code progress} seconds after it
        started, at a world-space {@code origin} turned by {@code yawDegrees}.
        Returns false when batched drawing is off. */
    public static boolean drawParrySparks(Vec3 origin, float yawDegrees, float uiScale, double progress) {
        if (!ExplodeParticleBridge.batchEnabled()) {
            return false;
        }
        KatanaMelee.Vfx burst = KatanaMelee.PARRY_SPARKS;
        // Past its length the burst is done; true is returned because batching is on and there was
        // simply nothing left.
        if (progress > burst.length()) {
            return true; // burst finished — nothing left to draw
        }
        Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(-yawDegrees));
        return draw(burst.model(), burst.length(), progress, origin, facing,
            SCALE * uiScale, burst.rgb(), burst.glow());
    }

    /** One shared-model slash burst at an arbitrary world position and facing.
     *  Does NOT clamp {@code age} — ages outside [0, length] draw nothing. */
    public static boolean drawSlash(String model, double length, double age, Vec3 at,
                                    Quaternionf facing, float uiScale, int rgb) {
        // Negative or over-length ages return false without touching the model cache.
        if (!ExplodeParticleBridge.batchEnabled() || age < 0.0d || age > length) {
            return false;
        }
        return draw(model, length, age, at, facing, SCALE * uiScale, rgb, KatanaMelee.TRAIL_GLOW);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        if (!(event.getLevel() instanceof ClientLevel level) || level != Minecraft.getInstance().level) {
            return;
        }
        // A new level discards swings and hits from the previous one before anything is drawn.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
        // With batched drawing off nothing can be drawn, so queued swings and hits are dropped
        // rather than left to build up.
        if (!ExplodeParticleBridge.batchEnabled()) {
            SWINGS.clear();
            HITS.clear();
            return;
        }
        float pt = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        double tick = level.getGameTime() + pt;
        Vec3 cam = event.getCamera().position();
        npcTells(level, tick, pt, cam);
        yumeTells(level, tick, pt, cam);
        npcSlashes(level, tick, pt, cam);
        // NPC and Yume effects are drawn above, so this early return only skips the player swing
        // and hit loops.
        if (SWINGS.isEmpty() && HITS.isEmpty()) {
            return;
        }
        var swings = SWINGS.entrySet().iterator();
        while (swings.hasNext()) {
            var next = swings.next();
            Swing swing = next.getValue();
            KatanaMelee.Slash slash = swing.slash();
            // Game ticks to seconds at 20 ticks per second: a swing started at tick 100, drawn at
            // tick 130.5, is 1.525 s old.
            double age = (tick - swing.start()) / 20.0d;
            Player body = level.getPlayerByUUID(next.getKey());
            // A started swing is kept only while it is still the player's current action.
            var action = MeleeCombatClient.action(next.getKey());
            boolean guarded = action != null && action.name().equals(slash.clip())
                && action.startGameTime() == swing.start();
            // The last tell time decides how long tells keep the swing alive; with no tell times
            // the parry start is used instead.
            double telled = slash.tellTimes().isEmpty() ? slash.parryFrom() : slash.tellTimes().getLast();
            // The ground shock ends at its start second plus the shock's length; with no ground
            // offset or no shock model it adds nothing to the lifetime.
            double shockAt = slash.ground() != null && KatanaMelee.GROUND_SHOCK != null
                ? slash.ground().seconds() + KatanaMelee.GROUND_SHOCK.length() : 0.0d;
            // A swing is dropped once its body leaves the level, once it outlives its trail, last
            // tell and ground shock, or once it has started but is no longer the player's current
            // action with the same start tick. A future start (negative age) is kept unguarded, so
            // a swing that arrives early waits for its action.
            if (body == null
                || age > Math.max(Math.max(slash.trailLength(), telled + KatanaMelee.TELL.length()), shockAt)
                || (!guarded && age >= 0.0d)) {
                swings.remove();
                continue;
            }
            if (age < 0.0d) {
                continue;
            }
            Vec3 at = body.getPosition(pt);
            if (at.distanceToSqr(cam) > RENDER_DISTANCE * RENDER_DISTANCE) {
                continue;
            }
            float bodyYaw = Mth.rotLerp(pt, body.yBodyRotO, body.yBodyRot);
            // The 180 minus body-yaw turn makes the model face where the body faces; the same form
            // is used for every body-facing quaternion here.
            Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw));
            // Trail first, then the tells, then the ground shock.
            slashBody(slash, age, at, facing, palette(body), false);
            // The local player gets no guard tells.
            if (body != Minecraft.getInstance().player) {
                tells(body, slash, age, at, bodyYaw, facing);
            }
            // The ground shock is drawn after the tells so it stacks over them.
            slashBody(slash, age, at, facing, palette(body), true);
        }
        // Impact bursts, one per landed blow, on the target's body.
        KatanaMelee.Vfx impact = KatanaMelee.IMPACT;
        var hits = HITS.iterator();
        while (hits.hasNext()) {
            Hit hit = hits.next();
            double age = (tick - hit.start()) / 20.0d;
            if (age > impact.length()
                || !(level.getEntity(hit.targetId()) instanceof LivingEntity target)) {
                hits.remove();
                continue;
            }
            if (age < 0.0d) {
                continue;
            }
            Entity attacker = level.getEntity(hit.attackerId());
            Vec3 to = target.getPosition(pt);
            // Without a loaded attacker, the look vector puts the source one block in front of the
            // target, so the burst lands on its facing side.
            Vec3 from = attacker != null ? attacker.getPosition(pt) : to.add(target.getLookAngle());
            Vec3 horizontal = new Vec3(to.x - from.x, 0.0d, to.z - from.z);
            // When attacker and target are at the same horizontal spot, +Z stands in to avoid
            // normalising a zero vector.
            if (horizontal.lengthSqr() < 1.0E-6d) {
                horizontal = new Vec3(0.0d, 0.0d, 1.0d);
            }
            horizontal = horizontal.normalize();
            // On the attacker-facing side of the target: 0.6 of its height,
            // pushed out by half its width.
            Vec3 at = to.add(0.0d, target.getBbHeight() * 0.6d, 0.0d)
                .subtract(horizontal.scale(target.getBbWidth() * 0.5d + 0.05d));
            if (at.distanceToSqr(cam) > RENDER_DISTANCE * RENDER_DISTANCE) {
                continue;
            }
            // Yaw that points the burst along the attacker-to-target direction, in the same
            // convention as body yaw.
            float bodyYaw = (float) Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z));
            // The index is checked only after the distance cull, so a far hit with a bad index
            // lingers until it expires or is in range.
            if (hit.slash() < 0 || hit.slash() >= KatanaMelee.ALL.size()) {
                hits.remove(); // slash index out of range
                continue;
            }
            // Tilted by the landing slash's roll.
            double roll = KatanaMelee.ALL.get(hit.slash()).rollDeg();
            Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw))
                .rotateZ((float) Math.toRadians(roll));
            draw(impact.model(), impact.length(), age, at, facing, SCALE, attacker instanceof LivingEntity who ? palette(who) : 0x00BFFF, impact.glow());
        }
    }

    /** Guard tells at the body's blade: one per time in
     *  {@link KatanaMelee.Slash#tellTimes()}, each shown for the tell's length. */
    private static void tells(LivingEntity body, KatanaMelee.Slash slash, double age, Vec3 at,
                              float bodyYaw, Quaternionf facing) {
        KatanaMelee.Vfx tell = KatanaMelee.TELL;
        for (double telledAt : slash.tellTimes()) {
            double since = age - telledAt;
            // Shown only while 0 <= since <= the tell length; written with negations so a NaN age
            // draws nothing.
            if (!(since < 0.0d) && !(since > tell.length())) {
                Vec3 guard = guard(body, slash, age, at, bodyYaw);
                if (guard != null) {
                    draw(tell.model(), tell.length(), since, guard, facing, SCALE, tell.rgb(), tell.glow());
                }
            }
        }
    }

    /** One slash body's bursts: the trail models when {@code ground} is false,
     *  otherwise the ground shock at the slash's ground offset turned by the
     *  body facing. */
    private static void slashBody(KatanaMelee.Slash slash, double age, Vec3 at, Quaternionf facing, int palette, boolean ground) {
        KatanaMelee.Vfx trail = KatanaMelee.GROUND_SHOCK;
        if (!ground) {
            if (age <= slash.trailLength()) {
                for (String layer : slash.trailModels()) {
                    draw(layer, slash.trailLength(), age, at, facing, SCALE, palette, KatanaMelee.TRAIL_GLOW);
                }
            }
            return;
        }
        if (slash.ground() == null || trail == null) {
            return;
        }
        double since = age - slash.ground().seconds();
        if (since >= 0.0d && since <= trail.length()) {
            // The ground offset is in model units; it is scaled to blocks, then turned by the body
            // facing, and only its horizontal part is used.
            Vector3f offset = facing.transform(new Vector3f((float) slash.ground().x(), 0.0f,
                (float) slash.ground().z()).mul(SCALE));
            draw(trail.model(), trail.length(), since,
                at.add(offset.x, 0.0d, offset.z), facing, SCALE, palette, trail.glow());
        }
    }

    /** Slash trails of nearby human NPCs and Yume entities that are in a
     *  slash action (action kind 2). */
    private static void npcSlashes(ClientLevel level, double tick, float pt, Vec3 cam) {
        AABB near = new AABB(cam, cam).inflate(RENDER_DISTANCE);
        if (!ClientEntityIndex.isEmpty(HumanNpcEntity.class, level)) {
            ClientEntityIndex.forEach(HumanNpcEntity.class, level, npc -> {
                if (npc.actionKind() != 2 || !npc.isAlive() || !npc.getBoundingBox().intersects(near)) {
                    return;
                }
                npcSlash(npc, npc.actionName(), npc.actionStart(), tick, pt);
            });
        }
        if (!ClientEntityIndex.isEmpty(YumeEntity.class, level)) {
            ClientEntityIndex.forEach(YumeEntity.class, level, yume -> {
                if (yume.actionKind() != 2 || !yume.isAlive() || !yume.getBoundingBox().intersects(near)) {
                    return;
                }
                npcSlash(yume, yume.actionName(), yume.actionStart(), tick, pt);
            });
        }
    }

    private static void npcSlash(LivingEntity who, String clip, long start, double tick, float pt) {
        // NPC trails are sampled ahead by the trail's lead ticks.
        KatanaMelee.NpcTrail trail = KatanaMelee.npcTrail(clip);
        if (trail == null) {
            return;
        }
        KatanaMelee.Slash slash = trail.slash();
        // Lead ticks move the sampled age forward, so a lead of 4 ticks starts the trail 0.2 s
        // into its clip.
        double age = (tick - start + trail.leadTicks()) / 20.0d;
        double shockAt = slash.ground() != null && KatanaMelee.GROUND_SHOCK != null
            ? slash.ground().seconds() + KatanaMelee.GROUND_SHOCK.length() : 0.0d;
        // NPC slashes live until the trail or ground shock ends; they carry no tells, so the tell
        // length is not part of this window.
        if (age < 0.0d || age > Math.max(slash.trailLength(), shockAt)) {
            return;
        }
        float bodyYaw = Mth.rotLerp(pt, who.yBodyRotO, who.yBodyRot);
        Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw));
        Vec3 at = who.getPosition(pt);
        // Yume uses a fixed colour; everyone else their reiatsu palette.
        int rgb = who instanceof YumeEntity ? 0xAA96DC : palette(who);
        slashBody(slash, age, at, facing, rgb, false);
        slashBody(slash, age, at, facing, rgb, true);
    }

    /** Guard tells of nearby human NPCs during their slash actions. */
    private static void npcTells(ClientLevel level, double tick, float pt, Vec3 cam) {
        if (ClientEntityIndex.isEmpty(HumanNpcEntity.class, level)) {
            return;
        }
        AABB near = new AABB(cam, cam).inflate(RENDER_DISTANCE);
        ClientEntityIndex.forEach(HumanNpcEntity.class, level, npc -> {
            if (npc.actionKind() != 2 || !npc.isAlive() || !npc.getBoundingBox().intersects(near)) {
                return;
            }
            KatanaMelee.Slash slash = KatanaMelee.anySlash(npc.actionName());
            if (slash == null) {
                return;
            }
            double age = (tick - npc.actionStart()) / 20.0d;
            // Tells are clipped to the NPC's own action length, not to the slash's timing.
            if (age < 0.0d || age > npc.actionTicks() / 20.0d) {
                return;
            }
            float bodyYaw = Mth.rotLerp(pt, npc.yBodyRotO, npc.yBodyRot);
            tells(npc, slash, age, npc.getPosition(pt), bodyYaw,
                new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw)));
        });
    }

    /** Two tells, 0.15 s apart, at a fixed point beside Yume during its
     *  "yume_slash_ready" action. */
    private static void yumeTells(ClientLevel level, double tick, float pt, Vec3 cam) {
        if (ClientEntityIndex.isEmpty(YumeEntity.class, level)) {
            return;
        }
        KatanaMelee.Vfx tell = KatanaMelee.TELL;
        ClientEntityIndex.forEach(YumeEntity.class, level, yume -> {
            if (!yume.isAlive() || !"yume_slash_ready".equals(yume.actionName())) {
                return;
            }
            Vec3 feet = yume.getPosition(pt);
            if (feet.distanceToSqr(cam) > RENDER_DISTANCE * RENDER_DISTANCE) {
                return;
            }
            double age = (tick - yume.actionStart()) / 20.0d;
            float bodyYaw = Mth.rotLerp(pt, yume.yBodyRotO, yume.yBodyRot);
            double yaw = Math.toRadians(bodyYaw);
            // Forward and right unit vectors for the yaw; the tip is 0.95 right, 0.9 forward and
            // 1.55 up from the feet.
            Vec3 forward = new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
            Vec3 right = new Vec3(-Math.cos(yaw), 0.0d, -Math.sin(yaw));
            Vec3 tip = feet.add(right.scale(0.95d)).add(forward.scale(0.9d)).add(0.0d, 1.55d, 0.0d);
            Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0F - bodyYaw));
            for (double offset : new double[]{0.0d, 0.15d}) {
                double since = age - offset;
                if (since >= 0.0d && since <= tell.length()) {
                    draw(tell.model(), tell.length(), since, tip, facing, SCALE, tell.rgb(), tell.glow());
                }
            }
        });
    }

    /** World position of the body's blade base (or grip, for sets that tell at
     *  the grip) in the slash clip's pose at {@code age}; null when the weapon
     *  has no blade base or the clip has no pose. */
    private static Vec3 guard(LivingEntity body, KatanaMelee.Slash slash, double age, Vec3 at, float bodyYaw) {
        String clip = slash.clip();
        // A player with a drawn slot weapon uses that; otherwise the main hand item.
        ItemStack hand = body instanceof Player && WeaponSlotClientState.isDrawn(body.getId())
            ? WeaponSlotClientState.getWeapon(body.getId())
            : body.getMainHandItem();
        boolean left = body.getMainArm() == HumanoidArm.LEFT;
        // Grip-telling sets use the pose origin; others need a blade base from the held weapon,
        // and without one no tell is drawn.
        Vec3 grip = KatanaMelee.setOf(slash).tellAtGrip() ? Vec3.ZERO : MeleeWeaponShape.bladeBase(hand, left);
        if (grip == null) {
            return null;
        }
        try {
            Matrix4d clipModel = new Matrix4d().translate(at.x, at.y, at.z)
                .rotateY(-Math.toRadians(bodyYaw))
                .mul(KatanaMelee.setOf(slash).tellAtGrip() ? MeleeWeaponPose.sampleGrip(clip, age, left, true)
                    : MeleeWeaponPose.sample(clip, age, left, true));
            var world = clipModel.transformPosition(grip.x, grip.y, grip.z, new Vector3d());
            return new Vec3(world.x, world.y, world.z);
        } catch (IllegalArgumentException noProfile) {
            return null;
        }
    }

    /** Draws a shared model, caching it and prebaking it the first time each
        model id draws. */
    private static boolean draw(String clip, double cap, double age, Vec3 at, Quaternionf facing, float scale, int palette, float glow) {
        GintoModel model = MODELS.computeIfAbsent(clip, path -> GintoModel.of(path,
            null, GeckoMaterialLayers.Mode.LIT,
            Map.of(), Set.of(GeckoMaterialLayers.Mode.LIT)));
        // Prebaking runs only on the first draw of each model id; the set's add returns false
        // afterwards.
        if (PREBAKED.add(clip)) {
            ExplodeParticleBridge.prebake(model, clip, cap);
        }
        return ExplodeParticleBridge.drawGlowing(model, clip, cap, false,
            Math.max(0.0d, age), at, facing, new Vector3f(scale, scale, scale), palette, glow, 0);
    }

    /** The wearer's reiatsu primary colour; a fixed fallback when it can't be read. */
    private static int palette(LivingEntity body) {
        try {
            return AppearanceVariables.get(body)
                .getReiatsuVisualProfile().primaryColor().rgb() & 0xFFFFFF;
        } catch (RuntimeException unboundHarness) {
            return 0x00BFFF;
        }
    }

    private static void ensureLevel() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
    }

    /**
     * Also forgets the active level, so the next swing, hit or frame rebinds to whatever level is
     * current.
     */
    private static void clear() {
        SWINGS.clear();
        HITS.clear();
        activeLevel = null;
    }
}
