/*
 * Wires the client side of soul pickups and turns each absorbed mote into a flash and a chime.
 * register installs the item special model, the mote entity renderer, the event listeners, a
 * point-light provider and the crush client. When a homing mote owned by the local player leaves
 * the level within 2.5 blocks of the player's chest, onLeave queues a flash and asks the shared
 * chime for a pitch; submit then draws the queued flashes each frame and drops them once they are
 * 0.35 seconds old. The flash list, the chime and the active level are static state shared by
 * these handlers.
 */
package net.mcreator.bleachcraft.client.souls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side wiring for souls: the item and entity renderers, the pickup chime and absorb
 * flashes, and the motes' point lights.
 *
 * <p>Absorb feedback: each homing mote owned by the local player that leaves the level near the
 * player plays the chime and leaves a short flash at the player's chest. Detection happens only in
 * {@code EntityLeaveLevelEvent}.
 */
public final class SoulsClient {

    /** Live absorb flashes. */
    private static final List<Flash> FLASHES = new ArrayList<>();

    /**
     * Cap on the queue; onLeave evicts the oldest flashes first, so a burst of more than 16
     * absorbs keeps only the newest.
     */
    private static final int MAX_FLASHES = 16;
    /**
     * A single chime for the whole client, so pickups one after another share one streak of rising
     * pitch.
     */
    private static final SoulsChime CHIME = new SoulsChime();
    /**
     * The level whose game time the queued flashes were stamped with; the list is cleared whenever
     * a different level shows up, so start ticks are never compared across levels.
     */
    private static ClientLevel activeLevel;

    /**
     * startTick is the level's game time at the absorb; submit turns now minus startTick into the
     * flash's age in seconds.
     */
    private record Flash(Vec3 at, double size, long startTick) {
    }

    private SoulsClient() {
    }

    public static void register(IEventBus modBus) {
        SoulsHudLayer.register(modBus);
        // The souls item's special model.
        modBus.addListener((RegisterSpecialModelRendererEvent event) -> event.register(
                Identifier.fromNamespaceAndPath("bleachcraft", "soul_item"), SoulItemRenderer.Unbaked.MAP_CODEC));
        // The pickup motes (see SoulsMotesRenderer).
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> event.registerEntityRenderer(
                BleachEntities.SOULS_PICKUP.get(), SoulsMotesRenderer::new));
        NeoForge.EVENT_BUS.addListener(SoulsClient::onLeave);
        NeoForge.EVENT_BUS.addListener(SoulsClient::submit);
        // On logout the queued flashes are dropped and the chime reset, so the next session's
        // first pickup starts again on step zero.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.Logout e) -> {
            FLASHES.clear();
            CHIME.reset();
        });
        // The motes give off coloured light.
        ReiatsuColoredLightEngine.addPointLightProvider(SoulsClient::lights);
        SoulCrushClient.register();
    }

    private static void onLeave(EntityLeaveLevelEvent event) {
        // Leave events arrive for every entity on both sides; only client-side pickup motes are
        // relevant here.
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof SoulsPickupEntity pickup)) {
            return;
        }
        // Only homing motes owned by the local player count as absorbs.
        if (!pickup.homing() || !SoulsMotesRenderer.ownedByLocalPlayer(pickup)) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !(event.getLevel() instanceof ClientLevel level)) {
            return;
        }
        // Chest height is 60% of the bounding box, e.g. 1.08 above the feet for a 1.8 tall player.
        Vec3 chest = player.position().add(0, player.getBbHeight() * 0.6, 0);
        // Where the mote was last drawn; falls back to the entity position.
        Vec3 last = SoulsMotesRenderer.lastSeen(pickup);
        if (last == null) {
            last = pickup.position();
        }
        if (last.distanceTo(chest) > 2.5) {
            return; // vanished too far away to be an absorb
        }
        Vec3 toward = last.subtract(chest);
        // The flash sits 0.35 blocks from the chest toward the mote's last position; if the mote
        // vanished right at the chest (squared distance under 1e-6) there is no direction to
        // normalise, so the chest itself is used.
        Vec3 at = toward.lengthSqr() < 1.0e-6 ? chest : chest.add(toward.normalize().scale(0.35));
        if (level != activeLevel) {
            FLASHES.clear();
            activeLevel = level;
        }
        while (FLASHES.size() >= MAX_FLASHES) {
            FLASHES.removeFirst();
        }
        // The flash is stamped with the current game time, and its size is capped at 0.30 whatever
        // the mote's size.
        FLASHES.add(new Flash(at, Math.min(0.30, SoulsMotesRenderer.size(pickup)), level.getGameTime()));
        // NaN means this pickup fell within the chime's minimum gap, so the flash is still shown
        // but no sound plays.
        float pitch = CHIME.collect(level.getGameTime(), level.getRandom().nextFloat());
        if (!Float.isNaN(pitch)) {
            level.playLocalSound(chest.x, chest.y, chest.z, BleachSounds.SOULS_PICKUP.get(),
                    SoundSource.PLAYERS, SoulsChime.VOLUME, pitch, false);
        }
    }

    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (FLASHES.isEmpty() || mc.level == null) {
            return;
        }
        // The level changed since the flashes were queued, so they are discarded and nothing is
        // drawn this frame.
        if (mc.level != activeLevel) {
            FLASHES.clear();
            return;
        }
        // Fractional game time for smooth animation.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        List<SoulsCubes.Cube> cubes = new ArrayList<>();
        Iterator<Flash> it = FLASHES.iterator();
        while (it.hasNext()) {
            Flash flash = it.next();
            // Age in seconds at 20 ticks per second; 0.35 s is 7 ticks, after which the flash is
            // removed.
            double s = (now - flash.startTick()) / 20.0;
            if (s > 0.35) {
                it.remove();
                continue;
            }
            // A start tick ahead of the current time gives a negative age; such a flash is kept
            // but not yet drawn.
            if (s < 0.0) {
                continue;
            }
            // Flash positions are made camera-relative before they are written.
            Vector3f c = new Vector3f(
                    (float) (flash.at().x - camera.x),
                    (float) (flash.at().y - camera.y),
                    (float) (flash.at().z - camera.z));
            float half = (float) (flash.size() * SoulsMotesMath.absorbScale(s) / 2);
            float glow = SoulsMotesMath.absorbGlow(s);
            Quaternionf turn = new Quaternionf().rotateY((float) (s * 6)).rotateX(0.6f);
            // A pale flash with a wider, dimmer shell.
            cubes.add(SoulsCubes.Cube.of(c, half, turn, SoulsCubes.scaleRgb(0xFFB0F8FF, glow)));
            cubes.add(SoulsCubes.Cube.of(c, half * 1.8f, turn, SoulsCubes.scaleRgb(0xFF31D4F0, 0.45f * glow)));
        }
        if (cubes.isEmpty()) {
            return;
        }
        // The geometry callback runs later, so it is handed a fixed copy of this frame's cubes.
        List<SoulsCubes.Cube> frame = List.copyOf(cubes);
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(),
                SoulsMotesRenderer.glow(),
                (pose, buffer) -> SoulsCubes.write(buffer, pose, frame));
    }

    /** Every live mote owned by the local player gives off a point light. */
    private static void lights(ClientLevel level, Consumer<ReiatsuColoredLightEngine.PointLight> out) {
        // Every mote light uses one colour, split into 0..1 channels, e.g. red 0x7C = 124 gives
        // about 0.486.
        int rgb = 0x7CEFFF;
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof SoulsPickupEntity pickup) || entity.isRemoved()
                    || !SoulsMotesRenderer.ownedByLocalPlayer(pickup)) {
                continue;
            }
            double size = SoulsMotesRenderer.size(pickup);
            Vec3 at = SoulsMotesRenderer.lastSeen(pickup); // the drawn (interpolated) position
            // Each light is keyed by the mote's UUID, so every mote produces its own entry.
            out.accept(new ReiatsuColoredLightEngine.PointLight(
                    at != null ? at : pickup.position(), r, g, b,
                    SoulsMotesMath.lightIntensity(size), SoulsMotesMath.lightRadius(size),
                    "souls/" + pickup.getUUID()));
        }
    }
}
