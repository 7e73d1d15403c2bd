/*
 * Shows server-reported bow attack hit shapes as short-lived wireframes. accept turns each payload
 * into a Shot of lines, bounds and game time, stored in ACTIVE for the current level. tick expires
 * shots and clears everything when hitboxes are hidden or no level exists. extract stores the
 * live, frustum-visible shots in the level render state under FRAMES. submit reads them back and
 * emits camera-relative line geometry.
 */
package net.mcreator.bleachcraft.client.debug;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.network.BowAttackDebugPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Draws bow attack hit shapes sent by the server as wireframes while entity hitboxes are shown. */
public final class QuincyBowAttackDebugClient {
    /**
     * A shot stored at game time 100 is drawn through 109 and removed at 110.
     */
    private static final int LIFETIME_TICKS = 10;
    /**
     * Once the cap is reached the oldest shot is evicted, so ACTIVE never holds more than 64.
     */
    private static final int MAX_SHOTS = 64;
    /**
     * Segment count of each end ring in the cylinder wireframe, 15 degrees apiece.
     */
    private static final int SIDES = 24;
    /**
     * Carries the shots picked in extract over to submit through the level render state.
     */
    private static final ContextKey<List<Shot>> FRAMES = new ContextKey<>(Identifier.fromNamespaceAndPath("bleachcraft", "quincy_bow_attack_debug"));
    /**
     * Insertion order equals age order, so the first element is always the oldest shot.
     */
    private static final List<Shot> ACTIVE = new ArrayList<>();
    /**
     * Level the stored shots belong to; extract draws nothing for any other level.
     */
    private static ClientLevel activeLevel;
    private static boolean registered;

    private QuincyBowAttackDebugClient() {}

    /**
     * Idempotent: repeated calls add the four listeners only once.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(QuincyBowAttackDebugClient::tick);
        NeoForge.EVENT_BUS.addListener(QuincyBowAttackDebugClient::extract);
        NeoForge.EVENT_BUS.addListener(QuincyBowAttackDebugClient::submit);
        NeoForge.EVENT_BUS.addListener(QuincyBowAttackDebugClient::logout);
    }

    /**
     * Payloads arriving while paused, without a level, or with hitboxes hidden are dropped rather
     * than queued.
     */
    public static void accept(BowAttackDebugPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || !enabled()) return;
        ensureLevel(mc.level);
        List<Line> lines = wireframe(payload.start(), payload.end(), payload.radius(), payload.strict());
        // Degenerate payloads produce no lines and are not stored.
        if (lines.isEmpty()) return;
        if (ACTIVE.size() >= MAX_SHOTS) ACTIVE.removeFirst();
        // Inflating by radius covers every box corner and ring point, since no offset component
        // exceeds radius; the box is used for frustum culling.
        ACTIVE.add(new Shot(lines, new AABB(payload.start(), payload.end()).inflate(payload.radius()),
                mc.level.getGameTime()));
    }

    private static boolean enabled() {
        return Minecraft.getInstance().debugEntries
                .isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Hiding hitboxes or losing the level discards all stored shots at once.
        if (mc.level == null || !enabled()) { clear(); return; }
        ensureLevel(mc.level);
        long now = mc.level.getGameTime();
        // Shots stamped in the future, as after game time moves back, are removed along with
        // expired ones.
        ACTIVE.removeIf(shot -> now < shot.tick || now - shot.tick >= LIFETIME_TICKS);
    }

    private static void extract(ExtractLevelRenderStateEvent event) {
        // Reset every frame, so submit finds null and draws nothing unless this frame passes the
        // checks below.
        event.getRenderState().setRenderData(FRAMES, null);
        if (!enabled() || event.getLevel() != activeLevel || ACTIVE.isEmpty()) return;
        long now = event.getLevel().getGameTime();
        // Same age window as tick, narrowed further to shots whose bounds intersect the view
        // frustum.
        List<Shot> visible = ACTIVE.stream().filter(shot -> now >= shot.tick && now - shot.tick < LIFETIME_TICKS
                && event.getFrustum().isVisible(shot.bounds)).toList();
        if (!visible.isEmpty()) event.getRenderState().setRenderData(FRAMES, visible);
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        List<Shot> shots = event.getLevelRenderState().getRenderData(FRAMES);
        if (shots == null) return;
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        // One lines submission per shot in order bucket 100.
        for (Shot shot : shots) event.getSubmitNodeCollector().order(100).submitCustomGeometry(event.getPoseStack(), RenderTypes.lines(),
                (pose, vertices) -> {
                    for (Line line : shot.lines) {
                        // The line render type takes the segment's direction as its normal.
                        Vec3 normal = line.to.subtract(line.from).normalize();
                        int color = line.center ? 0xFFFFE060 : 0xFF40DFFF;
                        for (Vec3 world : List.of(line.from, line.to)) {
                            // Vertices are given relative to the camera position taken from the
                            // render state.
                            Vec3 point = world.subtract(camera);
                            vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
                                    .setColor(color)
                                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z)
                                    .setLineWidth(2F);
                        }
                    }
                });
    }

    /**
     * Returns an empty list for null or non-finite points, a non-positive or non-finite radius, or
     * endpoints closer than 1.0E-4 apart. Strict mode gives a box sweep with 33 lines, otherwise a
     * cylinder with 57.
     */
    public static List<Line> wireframe(Vec3 start, Vec3 end, double radius, boolean strict) {
        if (start == null || end == null || !start.isFinite() || !end.isFinite()
                || !Double.isFinite(radius) || radius <= 0 || start.distanceToSqr(end) < 1.0E-8) return List.of();
        ArrayList<Line> lines = new ArrayList<>();
        lines.add(new Line(start, end, true));
        if (strict) {
            Vec3[] offsets = new Vec3[8];
            for (int i = 0; i < 8; i++) {
                // Bit 0 picks the x sign, bit 1 y and bit 2 z; i=5 (binary 101) gives (+r, -r,
                // +r).
                offsets[i] = new Vec3((i & 1) == 0 ? -radius : radius, (i & 2) == 0 ? -radius : radius,
                        (i & 4) == 0 ? -radius : radius);
                lines.add(new Line(start.add(offsets[i]), end.add(offsets[i]), false));
            }
            // Each corner links to the corner that differs in one unset bit, e.g. 5 to 7 for axis
            // 2, giving each of the 12 box edges once per end.
            for (int i = 0; i < 8; i++) for (int axis = 1; axis <= 4; axis <<= 1) if ((i & axis) == 0) {
                lines.add(new Line(start.add(offsets[i]), start.add(offsets[i | axis]), false));
                lines.add(new Line(end.add(offsets[i]), end.add(offsets[i | axis]), false));
            }
        } else {
            Vec3 direction = end.subtract(start).normalize();
            // The reference axis is kept far from parallel to the direction so the cross product
            // does not shrink towards zero.
            Vec3 reference = Math.abs(direction.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            // u and v are perpendicular to the axis and to each other, each of length radius.
            Vec3 u = direction.cross(reference).normalize().scale(radius);
            Vec3 v = direction.cross(u).normalize().scale(radius);
            for (int i = 0; i < SIDES; i++) {
                double a = i * Math.PI * 2 / SIDES, b = (i + 1) * Math.PI * 2 / SIDES;
                Vec3 offset = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                Vec3 next = u.scale(Math.cos(b)).add(v.scale(Math.sin(b)));
                lines.add(new Line(start.add(offset), start.add(next), false));
                lines.add(new Line(end.add(offset), end.add(next), false));
                // Angles 0, 3, 6 up to 21 add 8 axial lines joining the two rings.
                if (i % 3 == 0) lines.add(new Line(start.add(offset), end.add(offset), false));
            }
        }
        return List.copyOf(lines);
    }

    private static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    /**
     * A different level instance discards shots from the previous one before anything new is
     * stored.
     */
    private static void ensureLevel(ClientLevel level) { if (level != activeLevel) { clear(); activeLevel = level; } }
    private static void clear() { ACTIVE.clear(); activeLevel = null; }

    /**
     * center marks the start-to-end axis line, which gets its own colour when drawn.
     */
    public record Line(Vec3 from, Vec3 to, boolean center) {}
    private record Shot(List<Line> lines, AABB bounds, long tick) {}
}
