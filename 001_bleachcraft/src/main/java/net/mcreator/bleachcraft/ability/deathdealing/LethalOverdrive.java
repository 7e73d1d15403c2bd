package net.mcreator.bleachcraft.ability.deathdealing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.quincy.NpcQuincySupport;
import net.mcreator.bleachcraft.ability.quincy.QuincyAbilityDamage;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoServer;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.hotbar.QuincySpecialWeaponSwapService;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lethal Overdrive — the Deathdealing Staff's ultimate.
 *
 *   1. THE RAISE — the Staff is drawn, the raise clip plays and the owner is held in
 *      place (hard-CC'd, gravity off) for the length of the raise.
 *   2. THE DINGS — one staggered ding per staff node while the balls emerge.
 *   3. THE GIANT BURST — at the end of {@code giant.grow}, a sphere blast around the
 *      {@code giant.at} point, full damage at the centre falling off towards the rim.
 *   4. THE BALLS — one per node, launched one by one, each homing on a target from a
 *      distance-sorted pool (or flying to a fixed fallback point) and bursting for
 *      splash damage plus Lethal Dosage stacks.
 *
 * Runs on {@link KendoScheduler}; the client is kept in sync with {@link LethalOverdrivePayload}.
 */
public final class LethalOverdrive {
    /** Client-side lookup of the Overdrive window (start, end, death, zone end) when no zone entity is known. */
    public static volatile Function<Player, long[]> remoteState;

    private LethalOverdrive() {}

    private static GiftBereichZoneEntity zoneOf(Entity entity) {
        return entity == null ? null : GiftBereichZones.forOwner(entity.level(), entity.getUUID());
    }

    /** Client-side fallback state (see {@link #remoteState}). */
    private static long[] remoteOf(Entity entity) {
        Function<Player, long[]> f = remoteState;
        return entity instanceof Player player && f != null && player.level().isClientSide() ? f.apply(player) : null;
    }

    public static boolean isActive(LivingEntity player) {
        GiftBereichZoneEntity zone = zoneOf(player);
        if (zone == null) {
            long[] r = remoteOf(player);
            // The remote array holds start, end, death and zone end; a death or zone end at or
            // above 0 means the Overdrive is over, matching the zone check below.
            if (r != null && r[0] >= 0 && r[2] < 0 && r[3] < 0) {
                long now = player.level().getGameTime();
                return now >= r[0] && now < r[1];
            }
            return false;
        }
        // A start below 0 means no Overdrive has begun; a death or end time at or above 0 means
        // the zone is finished.
        if (zone.getOverdriveStart() < 0 || zone.getDeathTime() >= 0 || zone.getEndTime() >= 0) {
            return false;
        }
        long now = player.level().getGameTime();
        return now >= zone.getOverdriveStart() && now < zone.getOverdriveEnd();
    }

    /** Overdrive start tick on the zone (kept after an interrupt), else -1. */
    public static long startTime(Player player) {
        GiftBereichZoneEntity zone = zoneOf(player);
        if (zone == null) {
            long[] r = remoteOf(player);
            return r == null ? -1L : r[0];
        }
        return zone.getOverdriveStart();
    }

    /** Overdrive end tick (moved up by an interrupt) once an Overdrive has started, else -1. */
    public static long endTime(Player player) {
        GiftBereichZoneEntity zone = zoneOf(player);
        if (zone == null) {
            long[] r = remoteOf(player);
            return r == null || r[0] < 0 ? -1L : r[1];
        }
        return zone.getOverdriveStart() < 0 ? -1L : zone.getOverdriveEnd();
    }

    /**
     * Overdrive can be cast in this zone: none has started yet, the zone is neither dead
     * nor ended, and the zone's cutscene is over.
     */
    public static boolean recastAvailable(Player player) {
        GiftBereichZoneEntity zone = zoneOf(player);
        // A start time of zero or below is treated as a zone whose cutscene has not started, so it
        // cannot be recast.
        if (zone == null || zone.getOverdriveStart() >= 0 || zone.getDeathTime() >= 0 || zone.getEndTime() >= 0
                || zone.getStartTime() <= 0) {
            return false;
        }
        return player.level().getGameTime() - zone.getStartTime()
                >= GiftBereichTimeline.ticks(GiftBereichTimeline.cutsceneEnd());
    }

    /** Overdrive's active span in seconds. */
    public static float duration() {
        return DeathdealingLayout.num("LETHAL_OVERDRIVE", "status.duration", 30f);
    }

    /**
     * Begins an Overdrive: opens the window on the zone, sets Deluxe's output level, draws
     * the Staff, plays the raise, and starts the simulation, the dings and the hold.
     */
    static void start(ServerLevel level, LivingEntity player, GiftBereichZoneEntity zone) {
        long now = level.getGameTime();
        int length = GiftBereichTimeline.ticks(duration());
        zone.setOverdrive(now, now + length);
        zone.setOutput(Math.round(
                DeathdealingLayout.num("DELUXE", "events.output_levels", 2f)), now);

        forceStaffDrawn(player);

        // The raise clip, sent to the caster and everyone tracking them.
        BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player,
                DeathdealingLayout.get("LETHAL_OVERDRIVE").has("clip")
                        ? DeathdealingLayout.get("LETHAL_OVERDRIVE").get("clip").getAsString()
                        : "deathdealing_lethal_overdrive_raise",
                GiftBereichTimeline.ticks(DeathdealingLayout.num("LETHAL_OVERDRIVE", "clip_len", 5.6f)),
                false, 1f);

        if (BleachSounds.GIFT_BALL_DELUXE_CAST.isBound()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    BleachSounds.GIFT_BALL_DELUXE_CAST.get(), SoundSource.PLAYERS, 0.9f, 1.1f);
        }

        // The yaw at cast time is stored and sent to clients. Server-side positions are recomputed
        // from the owner's current yaw at each use, so turning after the cast moves the burst and
        // launch points.
        Sim sim = new Sim(player.getUUID(), level, zone.getUUID(), now, player.getYRot());
        // Putting the sim in the map replaces any earlier sim for this owner; the old one stops
        // because step and budDing check that they are still the mapped instance.
        SIMS.put(player.getUUID(), sim);
        sim.send(player);
        KendoScheduler.runLater(level, STEP, () -> step(sim));

        // One ding per node, staggered like the emit rings.
        scheduleBudDings(sim);

        // THE HOLD: the owner stays in place for the length of the raise.
        startHold(level, player, zone, now);
    }

    /* --- The raise hold ---------------------------------------------------------------- */

    private record Hold(UUID ownerId, int entityId, ServerLevel level, UUID zoneId,
                        Vec3 anchor, long until, boolean noGravitySet) {}

    private static final Map<UUID, Hold> HOLDS = new ConcurrentHashMap<>();

    /** Holds the owner in place for the raise. Gravity is only switched off for a player who still had it. */
    private static void startHold(ServerLevel level, LivingEntity player, GiftBereichZoneEntity zone, long now) {
        // The hold lasts for "lower" seconds, defaulting to the clip length, and is at least one
        // tick long.
        int ticks = Math.max(1, GiftBereichTimeline.ticks(DeathdealingLayout.num("LETHAL_OVERDRIVE", "lower",
                DeathdealingLayout.num("LETHAL_OVERDRIVE", "clip_len", 5.6f))));
        Hold hold = new Hold(player.getUUID(), player.getId(), level, zone.getUUID(),
                player.position(), now + ticks, player instanceof ServerPlayer && !player.isNoGravity());
        if (player instanceof ServerPlayer) {
            // The player can neither move nor cast for the whole raise.
            CombatControlService.applyHardCc(player, ticks + 2, true, HOLD_SOURCE);
        }
        if (hold.noGravitySet) {
            player.setNoGravity(true);
        }
        HOLDS.put(player.getUUID(), hold);
        tickHold(hold);
    }

    /** Re-clamps the owner to the anchor point until the timeout, then releases. */
    private static void tickHold(Hold hold) {
        // Only the current hold for this owner keeps ticking; a replaced or released hold stops
        // its own scheduled loop.
        if (HOLDS.get(hold.ownerId()) != hold) {
            return;
        }
        ServerLevel level = hold.level();
        LivingEntity owner = GintoServer.caster(level.getServer(), level, hold.ownerId());
        Entity z = level.getEntity(hold.zoneId());
        boolean zoneOk = z instanceof GiftBereichZoneEntity zone && !zone.isRemoved()
                && zone.getEndTime() < 0 && zone.getDeathTime() < 0;
        // Checking the entity id catches an owner who respawned or rejoined under the same UUID,
        // so the hold never clamps or restores gravity on the new entity.
        if (owner == null || owner.getId() != hold.entityId() || !owner.isAlive() || owner.level() != level
                || !zoneOk || level.getGameTime() >= hold.until()) {
            releaseHold(hold, owner);
            return;
        }
        owner.setDeltaMovement(Vec3.ZERO);
        owner.resetFallDistance();
        owner.hurtMarked = true;
        Vec3 a = hold.anchor();
        // The owner is only teleported once they drift more than 0.1 blocks (0.01 squared) from
        // the anchor.
        if (owner.distanceToSqr(a.x, a.y, a.z) > 0.01) {
            owner.teleportTo(level, a.x, a.y, a.z, Set.of(), owner.getYRot(), owner.getXRot(), false);
            owner.setDeltaMovement(Vec3.ZERO);
        }
        KendoScheduler.runLater(level, 1, () -> tickHold(hold));
    }

    private static void releaseHold(Hold hold, LivingEntity owner) {
        // Conditional remove so a release that races with a newer hold never clears the newer one.
        if (!HOLDS.remove(hold.ownerId(), hold)) {
            return;
        }
        if (owner != null && owner.getId() == hold.entityId()) {
            if (owner instanceof ServerPlayer) {
                CombatControlService.clearType(owner, CombatControlType.HARD_CC);
                CombatControlService.clearMovementLock(owner);
                CombatControlService.clearAbilityLock(owner);
            }
            if (hold.noGravitySet) {
                owner.setNoGravity(false);
            }
        }
    }

    /** True while the owner is still held by their raise. */
    static boolean holding(LivingEntity caster) {
        return caster != null && HOLDS.containsKey(caster.getUUID());
    }

    /** Drops the hold early. Safe to call without a hold. */
    static void releaseHold(LivingEntity player) {
        if (player == null) {
            return;
        }
        Hold hold = HOLDS.get(player.getUUID());
        if (hold != null) {
            releaseHold(hold, player);
        }
    }

    /**
     * Draws the Staff for a player (swapping to it first if needed); a non-player caster
     * gets the Staff put in its main hand.
     */
    private static void forceStaffDrawn(LivingEntity caster) {
        if (caster instanceof ServerPlayer player) {
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            if (variables == null) {
                return;
            }
            ItemStack slot = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
            if (!isStaff(slot)) {
                // Swap onto the Staff; if it still is not there, give up.
                QuincySpecialWeaponSwapService.toggle(player, variables);
                slot = BleachInventoryStorage.loadOrCreate(player).getWeaponSlot();
                if (!isStaff(slot)) {
                    return;
                }
            }
            // Nothing is changed when the Staff is already drawn and unsheathed.
            if (WeaponDrawStateManager.isDrawn(player.getUUID()) && !variables.WeaponSheathed
                    && isStaff(WeaponDrawStateManager.getDrawnWeapon(player.getUUID()))) {
                return;
            }
            // Records a copy of the slot stack as the drawn weapon.
            WeaponDrawStateManager.setDrawn(player.getUUID(), slot.copy(), player.getInventory().getSelectedSlot());
            variables.WeaponSheathed = false;
            variables.syncPlayerVariables(player);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
            return;
        }

        if (caster != null && !isStaff(caster.getMainHandItem())) {
            caster.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(BleachItems.DEATHDEALING_STAFF.get()));
        }
    }

    private static boolean isStaff(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() == BleachItems.DEATHDEALING_STAFF.get();
    }

    /** Ends a running Overdrive early by moving its end tick up to {@code now}. */
    static void interrupt(GiftBereichZoneEntity zone, long now) {
        // Does nothing when there is no Overdrive or it has already ended; the start tick is kept,
        // so a recast stays blocked.
        if (zone == null || zone.getOverdriveStart() < 0 || now >= zone.getOverdriveEnd()) {
            return;
        }
        zone.setOverdrive(zone.getOverdriveStart(), now);
    }

    /** Drops the owner's running simulation. */
    static void clearRuntimeState(UUID ownerId) {
        if (ownerId != null) {
            SIMS.remove(ownerId);
        }
    }

    /** Drops the player's hold and running simulation. */
    static void clearRuntimeState(LivingEntity player) {
        if (player != null) {
            releaseHold(player);
            SIMS.remove(player.getUUID());
        }
    }

    /* --- Nodes from the model -------------------------------------------------------- */

    /**
     * A staff node: its owner-frame hover position (drifted outward along the grip→node
     * direction) and its ball size, read from deathdealing_staff_overdrive.geo.json.
     */
    public record Node(String bone, Vec3 hover, float size) {}

    /** The Staff's grip in the owner frame. */
    public static final Vec3 GRIP = new Vec3(0.3, 2.2, 0.0);

    private static final String HOLD_SOURCE = "lethal_overdrive_raise";

    private static volatile List<Node> nodes;

    public static List<Node> nodes() {
        List<Node> cached = nodes;
        if (cached != null) {
            return cached;
        }
        synchronized (LethalOverdrive.class) {
            // Double-checked lazy load; the field is volatile so other threads see a fully built
            // list, and a failed load caches its partial or empty result instead of retrying.
            if (nodes == null) {
                nodes = loadNodes();
            }
            return nodes;
        }
    }

    public static List<String> nodeBones() {
        return nodes().stream().map(Node::bone).toList();
    }

    public static Vec3 hoverOffset(int index) {
        List<Node> list = nodes();
        return index >= 0 && index < list.size() ? list.get(index).hover() : GRIP;
    }

    /** Owner-local offset (x, y, z) to world, rotated by the given yaw. */
    public static Vec3 frameToWorld(Vec3 origin, float yaw, Vec3 v) {
        // Yaw in degrees is converted to radians; v.x runs along the owner's right axis and v.z
        // along the facing, so {0, 0, 1} lands one block ahead.
        double r = yaw * ((float) Math.PI / 180f);
        double rightX = -Math.cos(r), rightZ = -Math.sin(r);
        double fwdX = -Math.sin(r), fwdZ = Math.cos(r);
        return new Vec3(origin.x + rightX * v.x + fwdX * v.z,
                origin.y + v.y,
                origin.z + rightZ * v.x + fwdZ * v.z);
    }

    private static List<Node> loadNodes() {
        List<Node> out = new ArrayList<>();
        String path = "/assets/bleachcraft/geckolib/models/deathdealing_staff_overdrive.geo.json";
        try (InputStream in = LethalOverdrive.class.getResourceAsStream(path)) {
            if (in == null) {
                BleachcraftMod.LOGGER.warn("Lethal Overdrive: missing {}", path);
                return List.of();
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray bones = root.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones");

            Pattern name = Pattern.compile("^gw_od_(top|bottom)_node_\\d+$");
            List<String> names = new ArrayList<>();
            List<float[]> pivots = new ArrayList<>();
            List<Float> radii = new ArrayList<>();

            for (JsonElement e : bones) {
                JsonObject b = e.getAsJsonObject();
                String n = b.get("name").getAsString();
                if (!name.matcher(n).matches()) {
                    continue;
                }
                float[] p = floats(b.getAsJsonArray("pivot"));
                // Representative radius = the farthest cube-centre from the pivot.
                float r = 0f;
                if (b.has("cubes")) {
                    for (JsonElement ce : b.getAsJsonArray("cubes")) {
                        JsonObject c = ce.getAsJsonObject();
                        float[] o = floats(c.getAsJsonArray("origin"));
                        float[] s = floats(c.getAsJsonArray("size"));
                        double dx = o[0] + s[0] / 2 - p[0];
                        double dy = o[1] + s[1] / 2 - p[1];
                        double dz = o[2] + s[2] / 2 - p[2];
                        r = (float) Math.max(r, Math.sqrt(dx * dx + dy * dy + dz * dz));
                    }
                }
                // A bone whose farthest cube centre is within one pixel of its pivot, or that has
                // no cubes, is skipped.
                if (r <= 1f) {
                    continue; // too small to count as a node
                }
                names.add(n);
                pivots.add(p);
                radii.add(r);
                // At most 24 nodes are read, in the order the bones appear in the file.
                if (names.size() >= 24) {
                    break;
                }
            }

            float rmin = Float.MAX_VALUE, rmax = 0f;
            for (float r : radii) {
                rmin = Math.min(rmin, r);
                rmax = Math.max(rmax, r);
            }
            // Each node's ball size scales with its radius between the two emit sizes.
            float[] size = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "emit.size", 0.7f, 1.6f);
            // How far each ball hovers out from its node, away from the grip.
            float drift = DeathdealingLayout.num("LETHAL_OVERDRIVE", "emit.drift", 0.55f);
            float gripY = 5f;
            for (int i = 0; i < names.size(); i++) {
                float[] p = pivots.get(i);
                // Model pivots are in model pixels (16 per block) and use different axes: model Y,
                // measured from a grip height of 5 pixels, becomes frame X, model Z becomes frame
                // Y, and the negated model X becomes frame Z, all relative to GRIP.
                Vec3 node = GRIP.add((p[1] - gripY) / 16.0, p[2] / 16.0, -p[0] / 16.0);
                Vec3 dir = node.subtract(GRIP);
                dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
                // Normalises the radius into [0, 1] across all nodes; the 0.001 floor avoids
                // dividing by zero when every node has the same radius, in which case every ball
                // gets the first emit size.
                float k = (radii.get(i) - rmin) / Math.max(0.001f, rmax - rmin);
                out.add(new Node(names.get(i), node.add(dir.scale(drift)),
                        size[0] + (size[size.length - 1] - size[0]) * k));
            }
        } catch (RuntimeException | IOException failure) {
            BleachcraftMod.LOGGER.error("Lethal Overdrive: the staff's nodes are unreadable", failure);
        }
        return List.copyOf(out);
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    /* --- The simulation ---------------------------------------------------------------- */

    private static final Map<UUID, Sim> SIMS = new ConcurrentHashMap<>();

    private static final int STEP = 2;

    private static final class Sim {
        final UUID ownerId;
        final ServerLevel level;
        final UUID zoneId;
        final long start;
        final float yaw;
        /** Per-node state: each ball's flight and burst. */
        final List<Ball> balls = new ArrayList<>();
        /** The giant burst tick once fired (-1 before). */
        long giantBurst = -1;
        Vec3 giantAt = Vec3.ZERO;
        /** The distance-sorted target pool, cycled through (built on the first launch). */
        List<LivingEntity> targets;
        int nextTarget;
        boolean done;

        Sim(UUID ownerId, ServerLevel level, UUID zoneId, long start, float yaw) {
            this.ownerId = ownerId;
            this.level = level;
            this.zoneId = zoneId;
            this.start = start;
            this.yaw = yaw;
            List<Node> list = nodes();
            for (int i = 0; i < list.size(); i++) {
                balls.add(new Ball(i, list.get(i).size()));
            }
        }

        /** Sends the current state to the owner and everyone tracking them. */
        void send(LivingEntity owner) {
            GiftBereichZoneEntity zone = zone();
            List<LethalOverdrivePayload.Ball> out = new ArrayList<>(balls.size());
            for (Ball b : balls) {
                Vec3 a = b.from == null ? Vec3.ZERO : b.from;
                out.add(new LethalOverdrivePayload.Ball(
                        b.index, b.size, b.launchTime, a.x, a.y, a.z, b.targetId,
                        b.burstTime, b.burstAt.x, b.burstAt.y, b.burstAt.z));
            }
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,
                    new LethalOverdrivePayload(owner.getId(), start,
                            zone == null ? start : zone.getOverdriveEnd(), yaw,
                            giantBurst, giantAt.x, giantAt.y, giantAt.z, out));
        }

        GiftBereichZoneEntity zone() {
            Entity e = level.getEntity(zoneId);
            return e instanceof GiftBereichZoneEntity z && !z.isRemoved() ? z : null;
        }
    }

    /**
     * One ball's lifecycle: flight along a Bezier toward the target's chest, then a burst.
     * {@link #targetId} -1 = no target, the ball heads for {@link #end} (a fixed fallback point).
     */
    private static final class Ball {
        final int index;
        final float size;
        long launchTime = -1;
        Vec3 from, control, end;
        Entity target;
        int targetId = -1;
        double duration;
        long burstTime = -1;
        Vec3 burstAt = Vec3.ZERO;

        Ball(int index, float size) {
            this.index = index;
            this.size = size;
        }
    }

    private static void step(Sim sim) {
        if (sim.done || SIMS.get(sim.ownerId) != sim) {
            return;
        }
        ServerLevel level = sim.level;
        long now = level.getGameTime();
        LivingEntity owner = GintoServer.caster(level.getServer(), level, sim.ownerId);
        GiftBereichZoneEntity zone = sim.zone();
        // A zone whose Overdrive start differs from this sim's belongs to a newer cast, so this
        // sim stops. A final send lets clients drop its state.
        if (owner == null || owner.level() != level || !owner.isAlive() || zone == null
                || zone.getEndTime() >= 0 || zone.getDeathTime() >= 0
                || zone.getOverdriveStart() != sim.start) {
            sim.done = true;
            SIMS.remove(sim.ownerId, sim);
            if (owner != null) {
                sim.send(owner);
            }
            return;
        }
        float t = (now - sim.start) / 20f;
        boolean changed = false;

        // 1. THE GIANT BURST fires once its time is reached.
        if (sim.giantBurst < 0 && t >= giantBurstAt()) {
            sim.giantBurst = now;
            sim.giantAt = frameToWorld(owner.position(), owner.getYRot(), giantOffset());
            giantBurst(level, owner, sim.giantAt);
            changed = true;
        }

        // 2. THE BALLS LAUNCH one by one, staggered, picking their targets at launch.
        float launchStart = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.start", 3.6f);
        float stagger = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.stagger", 0.06f);
        if (t >= launchStart) {
            for (Ball b : sim.balls) {
                if (b.launchTime < 0 && t >= launchStart + b.index * stagger) {
                    launch(sim, owner, b, now);
                    changed = true;
                }
            }
        }

        // 3. FLIGHT and HOMING. A ball follows its target's chest while the target is
        // alive, and bursts when its flight time is up or when it comes close to its target.
        boolean pending = sim.giantBurst < 0;
        float speed = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.speed", 9f);
        float contact = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.contact_r", 0.6f);
        for (Ball b : sim.balls) {
            if (b.burstTime >= 0) {
                continue;
            }
            if (b.launchTime < 0) {
                pending = true;
                continue;
            }
            if (b.target != null) {
                // A target that died or was removed is no longer followed: the ball keeps its last
                // chest point and can still burst early near it.
                if (b.target.isAlive() && !b.target.isRemoved()) {
                    b.end = chest(b.target);
                }
            }
            // Flight progress as a fraction of the flight time; the 0.05 s floor keeps a zero
            // duration from dividing by zero.
            double e = (now - b.launchTime) / 20.0 / Math.max(0.05, b.duration);
            // The exponent 1.15 eases the start of the flight, so a ball leaves its node slowly
            // and speeds up; u is clamped to 1 so a late step never overshoots the end point.
            double u = Math.pow(Math.min(1.0, e), 1.15);
            Vec3 at = bezier(b.from, b.control, b.end, u);
            // Only a ball with a target may burst early by proximity; a ball heading for
            // the fallback point bursts when its flight time is up.
            boolean hitLive = b.target != null
                    && at.distanceTo(b.end) <= contact + speed * 2.0 / 20.0 * 0.5;
            if (e >= 1.0 || hitLive) {
                b.burstTime = now;
                b.burstAt = b.end;
                ballBurst(level, owner, b.burstAt);
                changed = true;
            } else {
                pending = true;
            }
        }

        if (changed) {
            sim.send(owner);
        }
        if (!pending) {
            sim.done = true;
            SIMS.remove(sim.ownerId, sim);
            return;
        }
        KendoScheduler.runLater(level, STEP, () -> step(sim));
    }

    /**
     * Launches a ball. The target pool is built once, from hittable living entities
     * within {@code launch.homing_range} of the owner, sorted by distance, and the balls
     * cycle through it. An empty pool sends the ball to a fixed fallback point.
     */
    private static void launch(Sim sim, LivingEntity owner, Ball b, long now) {
        if (sim.targets == null) {
            float range = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.homing_range", 24f);
            Vec3 c = owner.position();
            sim.targets = new ArrayList<>(CombatGeometry.livingEntities(sim.level, owner,
                    owner.getBoundingBox().inflate(range), e -> e != owner && e.isAlive()
                            && !e.isSpectator() && e.position().distanceToSqr(c) <= range * range
                            && mayHit(owner, e)));
            sim.targets.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(c)));
        }
        // The pool is built once on the first launch and only shrinks afterwards; entities that
        // come into range later are never added.
        sim.targets.removeIf(e -> !e.isAlive() || e.isRemoved());

        Vec3 grip = frameToWorld(owner.position(), owner.getYRot(), GRIP);
        b.from = frameToWorld(owner.position(), owner.getYRot(), hoverOffset(b.index));
        Vec3 dir = b.from.subtract(grip);
        dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : dir.normalize();
        float arc = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.arc", 1.6f);
        // The control point sits arc blocks further out along the node direction and 0.6 * arc
        // higher, so each ball first bows outward and upward before turning toward its end point.
        b.control = b.from.add(dir.scale(arc)).add(0, arc * 0.6, 0);

        if (!sim.targets.isEmpty()) {
            // The balls cycle through the distance-sorted pool, so with 3 targets and 8 balls the
            // nearest target receives balls 0, 3 and 6; dead entries are pruned before each pick,
            // so the modulo always uses the current pool size.
            LivingEntity target = sim.targets.get(sim.nextTarget++ % sim.targets.size());
            b.target = target;
            b.targetId = target.getId();
            b.end = chest(target);
        } else {
            // With no target the ball flies 12 blocks outward along its grip-to-node direction and
            // bursts only when its flight time runs out.
            b.end = b.from.add(dir.scale(12)); // No target: a fixed point
        }
        float speed = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.speed", 9f);
        // Flight time is path length over speed, with the arc height added as a rough allowance
        // for the curve; for example 10 blocks plus 1.6 at speed 9 gives about 1.29 s. Speed is
        // floored at 0.1 to keep the duration finite.
        b.duration = (b.from.distanceTo(b.end) + arc) / Math.max(0.1f, speed);
        b.launchTime = now;
    }

    /** A ball's burst: splash damage plus Lethal Dosage stacks on everyone hittable in range. */
    private static void ballBurst(ServerLevel level, LivingEntity owner, Vec3 at) {
        float damage = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.damage", 6f);
        float splash = DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.splash", 2f);
        int dosage = Math.round(DeathdealingLayout.num("LETHAL_OVERDRIVE", "launch.dosage", 1f));
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner,
                new AABB(at, at).inflate(splash), e -> e != owner && e.isAlive()
                        && !e.isSpectator() && mayHit(owner, e)
                        && GiftBereichAbility.isInside(e, at, splash))) {
            hurt(level, owner, target, damage);
            for (int i = 0; i < dosage; i++) {
                LethalDosageHelper.addStack(target, owner);
            }
        }
        if (BleachSounds.GIFT_BALL_BREAK.isBound()) {
            level.playSound(null, at.x, at.y, at.z, BleachSounds.GIFT_BALL_BREAK.get(),
                    SoundSource.PLAYERS, 0.6f, 1.2f);
        }
    }

    /**
     * The giant burst: a sphere blast whose damage falls linearly from the centre to
     * {@code falloff} times the damage at the rim.
     */
    private static void giantBurst(ServerLevel level, LivingEntity owner, Vec3 at) {
        float radius = DeathdealingLayout.num("LETHAL_OVERDRIVE", "giant.blast_radius", 16f);
        float damage = DeathdealingLayout.num("LETHAL_OVERDRIVE", "giant.damage", 24f);
        float falloff = DeathdealingLayout.num("LETHAL_OVERDRIVE", "giant.falloff", 0.5f);
        for (LivingEntity target : CombatGeometry.livingEntities(level, owner,
                new AABB(at, at).inflate(radius), e -> e != owner && e.isAlive()
                        && !e.isSpectator() && mayHit(owner, e)
                        && GiftBereichAbility.isInside(e, at, radius))) {
            double d = Math.min(1.0, chest(target).distanceTo(at) / radius);
            // Damage falls linearly with the chest distance: with defaults, 24 at the centre, 18
            // at half the radius (24 * (1 - 0.5 * 0.5)) and 12 at the rim. The distance fraction
            // is clamped to 1, so nothing goes below falloff times the damage.
            hurt(level, owner, target, (float) (damage * (1.0 - (1.0 - falloff) * d)));
        }
        DeathdealingSounds.play(level, NpcQuincySupport.player(owner), at,
                DeathdealingSounds.LETHAL_OVERDRIVE_IMPACT, 2f, 1f);
    }

    /**
     * Schedules one ding per node, at {@code emit.start} plus the node index times
     * {@code emit.stagger}.
     */
    private static void scheduleBudDings(Sim sim) {
        float emitStart = DeathdealingLayout.num("LETHAL_OVERDRIVE", "emit.start", 1.9f);
        float stagger = DeathdealingLayout.num("LETHAL_OVERDRIVE", "emit.stagger", 0.045f);
        float gain = DeathdealingLayout.num("SPAWN_DINGS", "gain", 1.0f);
        for (Ball b : sim.balls) {
            int index = b.index;
            // Each ding waits at least one tick; a ding that fires after the sim is done or
            // replaced stays silent.
            KendoScheduler.runLater(sim.level,
                    Math.max(1, DeathdealingSounds.ticks(emitStart + index * (double) stagger)),
                    () -> budDing(sim, index, gain));
        }
    }

    private static void budDing(Sim sim, int index, float gain) {
        if (sim.done || SIMS.get(sim.ownerId) != sim) {
            return;
        }
        LivingEntity owner = GintoServer.caster(sim.level.getServer(), sim.level, sim.ownerId);
        GiftBereichZoneEntity zone = sim.zone();
        if (owner == null || owner.level() != sim.level || !owner.isAlive() || zone == null
                || zone.getEndTime() >= 0 || zone.getDeathTime() >= 0
                || zone.getOverdriveStart() != sim.start) {
            return;
        }
        Vec3 at = frameToWorld(owner.position(), owner.getYRot(), hoverOffset(index));
        DeathdealingSounds.play(sim.level, NpcQuincySupport.player(owner), at,
                DeathdealingSounds.ding(budDingTake(index)), gain, budDingPitch(index));
    }

    /** Which ding take a node uses: {@code labHash(index, 611)} below 0.5 → take 0, else take 1. */
    static int budDingTake(int index) {
        return labHash(index, 611) < 0.5f ? 0 : 1;
    }

    /** A node's ding pitch: {@code rate[0] + (rate[last] - rate[0]) * labHash(index, 612)}. */
    static float budDingPitch(int index) {
        float[] rate = DeathdealingLayout.nums("SPAWN_DINGS", "rate", 1.0f, 1.02f);
        return rate[0] + (rate[rate.length - 1] - rate[0]) * labHash(index, 612);
    }

    /** FNV-1a style hash over floor(component * 1000) → (hash % 100000) / 100000, in [0, 1). */
    static float labHash(double... p) {
        int h = 0x811C9DC5;
        for (double v : p) {
            // Each component is truncated to thousandths before mixing, so inputs that differ only
            // below 0.001 hash alike; budDingTake and budDingPitch pass the same index with
            // different salts (611, 612), so a node's take and pitch are drawn independently but
            // stay fixed for that node.
            h ^= (int) Math.floor(v * 1000);
            h *= 0x01000193;
        }
        // Reduces the unsigned 32-bit hash modulo 100000, so the result is one of 100000 evenly
        // spaced steps in [0, 1); the unsigned view keeps a negative int hash from giving a
        // negative fraction.
        return (float) ((Integer.toUnsignedLong(h) % 100000L) / 100000.0);
    }

    /** When the giant bursts, in seconds — the last value of {@code giant.grow}. */
    public static float giantBurstAt() {
        float[] grow = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "giant.grow", 2.0f, 3.4f);
        return grow[grow.length - 1];
    }

    /** Where the giant bursts, in the owner frame (default {0, 3.4, 2.6}). */
    public static Vec3 giantOffset() {
        float[] at = DeathdealingLayout.nums("LETHAL_OVERDRIVE", "giant.at", 0f, 3.4f, 2.6f);
        // A giant.at value with fewer than three numbers falls back to the default point.
        return at.length >= 3 ? new Vec3(at[0], at[1], at[2]) : new Vec3(0, 3.4, 2.6);
    }

    /** A target's chest: half its bounding-box height above its feet. */
    private static Vec3 chest(Entity e) {
        return e.position().add(0, e.getBbHeight() * 0.5, 0);
    }

    private static void hurt(ServerLevel level, LivingEntity owner, LivingEntity target, float damage) {
        // Invulnerability frames are cleared before the hit so several ball bursts and the giant
        // burst in the same tick all land; they are cleared again after a successful hit so the
        // next burst is not swallowed either.
        target.invulnerableTime = 0;
        if (QuincyAbilityDamage.hurt(level, target, NpcQuincySupport.attackSource(owner), damage)) {
            target.invulnerableTime = 0;
            target.hurtMarked = true;
        }
    }

    // Players may hit anything; NPC casters only valid targets.
    private static boolean mayHit(LivingEntity owner, LivingEntity target) {
        return owner instanceof ServerPlayer || NpcQuincySupport.isValidTarget(owner, target);
    }

    private static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double u) {
        double v = 1 - u;
        return a.scale(v * v).add(c.scale(2 * v * u)).add(b.scale(u * u));
    }
}
