package net.mcreator.bleachcraft.client.heilig.bluvene;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.network.BlutVenePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * The Blut Vene client state: per-entity hit rings.
 *
 * Server hits arrive in local space and are converted into the BVRT asset's trace frame before attach/chain
 * math. Hit geometry is packed into three float arrays for the renderer.
 */
public final class BlutVeneClient {

    public static final int MAX_PLAYERS = 64;

    /**
     * Access order, so every get or computeIfAbsent moves an entity to the tail and iteration
     * starts at the least recently touched one.
     */
    private static final Map<Integer, BlutVeneHitRing> RINGS = new LinkedHashMap<>(16, 0.75F, true);

    private static boolean registered;
    /**
     * The level the rings hold hits for. Entity ids are only stable inside one level, so switching levels
     * clears every ring and resets {@code epochTick}.
     */
    private static ClientLevel activeLevel;

    // Render time is seconds since the first hit after the rings were last empty; reset with the rings.
    private static long epochTick = Long.MIN_VALUE;

    public static final float HUMANOID_RENDER_SCALE = 0.9375F;

    /** The packed per-frame hit data for one entity. */
    public record Frame(float time, float[] hitA, float[] hitB, float[] hitC) {
    }

    private BlutVeneClient() {}

    /**
     * Accept a server impact into the target player's slot ring.
     *
     * The server supplies a render-space impact location on the target entity. The BVRT asset stores bones in
     * trace coordinates, so this is the single render→trace boundary before attach/chain math.
     */
    public static void accept(BlutVenePayload payload) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || payload == null) return;
        ensureLevel(level);

        Entity entity = level.getEntity(payload.entityId());
        // Server impacts are only taken for players; local trace hits accept any living entity.
        if (!(entity instanceof Player player)) return;
        BlutVeneData data = BlutVeneResources.data();
        if (data == null) return; // asset not available; the hit is dropped

        // The scale is read on arrival, so a later size change does not move stored hits.
        float[] rest = restPoint(payload, player.getScale());
        BlutVeneAttach.Attachment attach = BlutVeneAttach.attach(data, rest[0], rest[1], rest[2]);
        if (attach == null) return;

        // The clock restarts whenever all rings have emptied, keeping hit times small enough for
        // float precision.
        if (epochTick == Long.MIN_VALUE || RINGS.isEmpty()) {
            epochTick = level.getGameTime(); // first hit since the rings were empty
        }
        // Game time runs at 20 ticks per second; 30 ticks after the epoch gives 1.5 seconds.
        float now = (level.getGameTime() - epochTick) / 20.0F;

        BlutVeneHitRing ring = RINGS.computeIfAbsent(payload.entityId(), i -> new BlutVeneHitRing());
        ring.add(new BlutVeneHitRing.Hit(now, payload.strength(), BlutVeneLook.SPREAD, rest[0], rest[1], rest[2], attach));

        // Adding a new entity may push the map past MAX_PLAYERS; the oldest rings go first, and
        // the one just touched is at the tail so it survives.
        while (RINGS.size() > MAX_PLAYERS) {
            // Evict the least recently accessed entry.
            Iterator<Integer> eldest = RINGS.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    /**
     * Add one local hit at a point already in the trace frame, through the same attach and ring path.
     */
    public static void addTraceHit(int entityId, float strength, float spread, float restX, float restY, float restZ) {
        ensureRegistered();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        ensureLevel(level);

        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof LivingEntity)) return;
        BlutVeneData data = BlutVeneResources.data();
        if (data == null) return;

        BlutVeneAttach.Attachment attach = BlutVeneAttach.attach(data, restX, restY, restZ);
        if (attach == null) return;

        if (epochTick == Long.MIN_VALUE || RINGS.isEmpty()) {
            epochTick = level.getGameTime();
        }
        float now = (level.getGameTime() - epochTick) / 20.0F;
        RINGS.computeIfAbsent(entityId, i -> new BlutVeneHitRing())
                .add(new BlutVeneHitRing.Hit(now, Math.clamp(strength, 0.0F, 1.0F), spread, restX, restY, restZ, attach));

        while (RINGS.size() > MAX_PLAYERS) {
            Iterator<Integer> eldest = RINGS.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    /**
     * Payload space is render-frame and scaled by the victim's runtime scale. BVRT is authored in trace
     * coordinates without {@link #HUMANOID_RENDER_SCALE}, so invert both scales before the shared body→trace
     * mapping and attach query.
     */
    static float[] restPoint(BlutVenePayload payload, float entityScale) {
        // Both scales are undone in one division; with entity scale 2 a local point is multiplied
        // by 1 / (0.9375 * 2) ≈ 0.533. Zero, negative or non-finite scales fall back to 1.
        float scale = 1.0F / (HUMANOID_RENDER_SCALE
                * (entityScale > 0.0F && Float.isFinite(entityScale) ? entityScale : 1.0F));
        return BlutVeneAttach.bodyToTraceFrame(payload.localX() * scale, payload.localY() * scale,
                payload.localZ() * scale);
    }

    /**
     * One entity's packed frame, or null when it has no ring, the level changed, or no hit is active.
     */
    public static Frame frame(int entityId, float partialTick) {

        if (RINGS.isEmpty()) return null;
        BlutVeneHitRing ring = RINGS.get(entityId);
        Minecraft mc = Minecraft.getInstance();

        // A stale ring from a level not yet seen by ensureLevel is never drawn.
        if (ring == null || mc.level == null || mc.level != activeLevel) {
            return null;
        }

        float now = time(mc.level.getGameTime(), partialTick);
        if (!ring.active(now)) {
            return null;
        }

        float[] a = new float[BlutVeneHitRing.A_FLOATS];
        float[] b = new float[BlutVeneHitRing.B_FLOATS];
        float[] c = new float[BlutVeneHitRing.C_FLOATS];

        ring.pack(now, a, b, c);

        return new Frame(now, a, b, c);
    }

    /** The hit clock: seconds since {@code epochTick}, including fractional ticks. */
    static float time(long gameTime, float partialTick) {
        // Partial tick is clamped to one tick so render time never runs ahead of the next tick's
        // value.
        return (gameTime - epochTick + Math.clamp(partialTick, 0.0F, 1.0F)) / 20.0F;
    }

    /** True when any ring is held. */
    public static boolean hasAny() {
        return !RINGS.isEmpty();
    }

    private static void ensureRegistered() {
        if (registered) return;
        // Set before adding listeners so listeners are only added once.
        registered = true;
        NeoForge.EVENT_BUS.addListener(BlutVeneClient::tick);
        NeoForge.EVENT_BUS.addListener(BlutVeneClient::logout);
        NeoForge.EVENT_BUS.addListener(BlutVeneClient::leave);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            clear();
            return;
        }
        ensureLevel(mc.level);
        if (RINGS.isEmpty()) return;

        float now = time(mc.level.getGameTime(), 0.0F);
        // A ring goes once its last hit has ended, or when its entity is missing, not living or
        // removed.
        RINGS.entrySet().removeIf(entry -> {
            if (entry.getValue().latestEnd() < now) return true;
            Entity found = mc.level.getEntity(entry.getKey());
            return !(found instanceof LivingEntity living) || living.isRemoved();
        });
    }

    private static void leave(EntityLeaveLevelEvent event) {
        // Entity ids are only removed for client-side levels; server-level leave events share the
        // bus.
        if (event.getLevel().isClientSide() && !RINGS.isEmpty()) {
            RINGS.remove(event.getEntity().getId());
        }
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Identity comparison: a new ClientLevel object, even for the same dimension, clears all
     * rings.
     */
    private static void ensureLevel(ClientLevel level) {
        if (level == activeLevel) return;
        clear();
        activeLevel = level;
    }

    static void clear() {
        RINGS.clear();
        activeLevel = null;
        epochTick = Long.MIN_VALUE;
    }
}
