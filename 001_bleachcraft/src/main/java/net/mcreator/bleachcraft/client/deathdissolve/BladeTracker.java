package net.mcreator.bleachcraft.client.deathdissolve;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reconstructs the blade's swing from the arm pose. The tip is grip + axis * BLADE; a cut is read
 * out of the fastest recent pair of samples. Samples are stored in world coordinates.
 */
public final class BladeTracker {

    /** The blade's length in world units. */
    static final float BLADE = 1.875F;
    /**
     * The ring keeps 16 samples per entity. At one sample per frame, that covers well over the
     * 0.35 s window at normal frame rates.
     */
    private static final int KEEP = 16;
    /** A swing older than this has cut nothing recently — no cut worth replaying. */
    private static final double WINDOW = 0.35;

    private record Sample(double time, Vec3 grip, Vec3 axis) {
        Vec3 tip() { return grip.add(axis.scale(BLADE)); }
    }

    /** A cut: the plane's normal and the swing direction that drove it. */
    public record Cut(Vec3 normal, Vec3 swing) {}

    private static final Map<Integer, Sample[]> HISTORY = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> NEXT = new ConcurrentHashMap<>();

    private BladeTracker() {}

    /** Only the main arm of a player holding something in the main hand is kept. */
    public static void observe(int entityId, HumanoidArm arm, Matrix4f pose) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getEntity(entityId) instanceof Player player)
                || arm != player.getMainArm() || player.getMainHandItem().isEmpty()) return;
        // The pose is camera-relative. Adding the camera position stores the grip in world space,
        // so samples stay comparable as the camera moves.
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        Vector3f o = pose.transformPosition(0, 0, 0, new Vector3f());
        Vector3f a = pose.transformDirection(0, 1, 0, new Vector3f());
        // A degenerate pose has no usable direction; it is skipped rather than normalized.
        if (a.lengthSquared() < 1.0e-8F) return;
        a.normalize();
        double time = (mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0;
        Sample[] ring = HISTORY.computeIfAbsent(entityId, k -> new Sample[KEEP]);
        int i = NEXT.getOrDefault(entityId, 0);
        // The previous slot is found by wrapping: when i is 0, it reads slot 15.
        Sample last = ring[(i + KEEP - 1) % KEEP];
        // A second call within the same instant is dropped, for example when the arm is rendered
        // twice in one frame, so no pair has a near-zero time step.
        if (last != null && time - last.time() < 1.0e-4) return;
        ring[i] = new Sample(time, new Vec3(o.x + cam.x, o.y + cam.y, o.z + cam.z),
                new Vec3(a.x, a.y, a.z));
        NEXT.put(entityId, (i + 1) % KEEP);
    }

    /**
     * The swing that is actually cutting: fastest swept span of the blade tip between two recent
     * samples, so a still pose or a slow movement yields nothing.
     */
    public static Cut cut(int attackerId) {
        Sample[] ring = HISTORY.get(attackerId);
        Minecraft mc = Minecraft.getInstance();
        if (ring == null || mc.level == null) return null;
        double now = mc.level.getGameTime() / 20.0;
        // Tip speeds must exceed 2 blocks per second to count as a cut.
        double best = 2.0;
        Cut cut = null;
        for (Sample a : ring) {
            for (Sample b : ring) {
                if (a == null || b == null || b.time() <= a.time()) continue;
                // Only pairs under 0.12 s apart are compared, and the later sample must be within
                // WINDOW of the last whole tick.
                if (b.time() - a.time() > 0.12 || now - b.time() > WINDOW) continue;
                Vec3 v = b.tip().subtract(a.tip()).scale(1.0 / (b.time() - a.time()));
                double speed = v.length();
                if (speed <= best) continue;
                // Normal of the plane spanned by the blade's axis and the tip's velocity, facing up.
                Vec3 n = b.axis().cross(v);
                if (n.lengthSqr() < 1.0e-8) continue;
                n = n.normalize();
                // The normal is flipped to face up, so a swing and its reverse give the same
                // plane.
                if (n.y < 0) n = n.scale(-1);
                best = speed;
                cut = new Cut(n, v.normalize());
            }
        }
        return cut;
    }

    /**
     * Drops both the ring and its write index together, so a later observe starts at slot 0 on a
     * fresh ring.
     */
    public static void forget(int entityId) {
        HISTORY.remove(entityId);
        NEXT.remove(entityId);
    }

    public static void clear() {
        HISTORY.clear();
        NEXT.clear();
    }
}
