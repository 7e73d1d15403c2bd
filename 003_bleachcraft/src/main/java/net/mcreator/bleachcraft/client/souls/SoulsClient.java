package net.mcreator.bleachcraft.client.souls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.bleachcraft.client.render.reiatsu.light.ReiatsuColoredLightEngine;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.souls.SoulsPickupEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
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
 * Client side of soul pickups: item and entity renderers, the absorb flash and chime when a
 * homing mote reaches the local player, and the light the motes cast.
 */
public final class SoulsClient {

    private SoulsClient() {}

    public static void register(IEventBus modBus) {
        SoulsHudLayer.register(modBus);
        modBus.addListener((RegisterSpecialModelRendererEvent e) ->
                e.register(Identifier.fromNamespaceAndPath("bleachcraft", "soul_item"),
                        SoulItemRenderer.Unbaked.MAP_CODEC));

        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(BleachEntities.SOULS_PICKUP.get(), SoulsMotesRenderer::new));

        NeoForge.EVENT_BUS.addListener(SoulsClient::onLeave);
        NeoForge.EVENT_BUS.addListener(SoulsClient::submit);
        // Flashes belong to one world's timeline; drop them and the chime state on login.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn e) -> {
            FLASHES.clear();
            CHIME.reset();
        });

        // The local player's motes light the world around them.
        ReiatsuColoredLightEngine.addPointLightProvider(SoulsClient::lights);

        SoulCrushClient.register();
    }

    /** Cap on absorb flashes alive at once; the oldest is dropped first. */
    private static final int MAX_FLASHES = 16;

    /** The flash a homing mote leaves behind when it reaches the player. */
    private record Flash(Vec3 at, double size, long startTick) {}

    private static final List<Flash> FLASHES = new ArrayList<>();
    private static final SoulsChime CHIME = new SoulsChime();
    private static net.minecraft.client.multiplayer.ClientLevel activeLevel;

    private static void lights(net.minecraft.client.multiplayer.ClientLevel level,
                              java.util.function.Consumer<ReiatsuColoredLightEngine.PointLight> out) {
        int rgb = 0x7CEFFF;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        for (net.minecraft.world.entity.Entity entity : level.entitiesForRendering()) {
            // Only motes owned by the local player and still present emit light, so other players'
            // motes stay dark.
            if (!(entity instanceof SoulsPickupEntity e) || e.isRemoved() || !SoulsMotesRenderer.ownedByLocalPlayer(e)) continue;
            double size = SoulsMotesRenderer.size(e);
            // The renderer's last drawn position is preferred over the entity position so the
            // light follows what is on screen.
            Vec3 last = SoulsMotesRenderer.lastSeen(e);
            out.accept(new ReiatsuColoredLightEngine.PointLight(
                    last == null ? e.position() : last, r, g, b,
                    SoulsMotesMath.lightIntensity(size), SoulsMotesMath.lightRadius(size),
                    "souls/" + e.getUUID()));
        }
    }

    /**
     * A homing mote owned by the local player that leaves the level close to the player's chest
     * was absorbed: queue a flash there and play the pickup chime.
     */
    private static void onLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof SoulsPickupEntity pickup)) return;
        // Flashing and chiming only make sense for a mote that was racing after the player.
        if (!pickup.homing() || !SoulsMotesRenderer.ownedByLocalPlayer(pickup)) return;
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return;
        if (!(event.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel level)) return;
        Vec3 chest = player.position().add(0.0, player.getBbHeight() * 0.6, 0.0);
        Vec3 last = SoulsMotesRenderer.lastSeen(pickup);
        if (last == null) last = pickup.position();
        // Only a mote that vanished within 2.5 blocks of the chest counts as absorbed; one leaving
        // farther away (despawn, chunk unload) gets no flash or chime.
        if (last.distanceTo(chest) > 2.5) return;

        // The flash sits just off the chest, toward where the mote was last seen.
        Vec3 toward = last.subtract(chest);
        // A mote exactly at the chest has no usable direction, so normalizing a near-zero vector
        // is avoided and the flash sits on the chest itself.
        Vec3 at = toward.lengthSqr() < 1.0e-6 ? chest : chest.add(toward.normalize().scale(0.35));
        // Flashes recorded in a previous level would carry game times from another timeline, so
        // the list is emptied whenever the absorbing level changes.
        if (level != activeLevel) { FLASHES.clear(); activeLevel = level; }
        while (FLASHES.size() >= MAX_FLASHES) FLASHES.removeFirst();
        FLASHES.add(new Flash(at, Math.min(0.30, SoulsMotesRenderer.size(pickup)), level.getGameTime()));

        // A NaN pitch from the chime means this pickup should stay silent, so only the flash is
        // shown.
        float pitch = CHIME.collect(level.getGameTime(), level.getRandom().nextFloat());
        if (!Float.isNaN(pitch)) {
            // Local and at the player's chest, not the mote's last position.
            level.playLocalSound(chest.x, chest.y, chest.z, BleachSounds.SOULS_PICKUP.get(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, pitch, false);
        }
    }

    /**
     * Draws each live flash as two rotating cubes, a bright core and a larger, dimmer halo,
     * and drops flashes older than 0.35 s.
     */
    private static void submit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (FLASHES.isEmpty() || mc.level == null) return;
        // Flashes from a level the client has since left are discarded rather than drawn at stale
        // positions.
        if (mc.level != activeLevel) { FLASHES.clear(); return; }
        // Adding the partial tick gives a fractional time so the flash animates smoothly between
        // game ticks.
        double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        List<SoulsCubes.Cube> cubes = new ArrayList<>();
        Iterator<Flash> it = FLASHES.iterator();
        while (it.hasNext()) {
            Flash flash = it.next();
            // Age in seconds at 20 ticks per second; e.g. 7 ticks gives 0.35 s, the last frame a
            // flash is drawn.
            double s = (now - flash.startTick()) / 20.0;
            if (s > 0.35) { it.remove(); continue; }
            // A flash stamped after the current render time is kept but not drawn until its start
            // arrives.
            if (s < 0.0) continue;
            // Positions are made camera-relative in float so large world coordinates do not lose
            // precision.
            Vector3f c = new Vector3f((float) (flash.at().x - camera.x), (float) (flash.at().y - camera.y),
                    (float) (flash.at().z - camera.z));
            float half = (float) (flash.size() * SoulsMotesMath.absorbScale(s) / 2.0);
            float glow = SoulsMotesMath.absorbGlow(s);
            Quaternionf turn = new Quaternionf().rotateY((float) (s * 6.0)).rotateX(0.6f);
            cubes.add(SoulsCubes.Cube.of(c, half, turn, SoulsCubes.scaleRgb(0xFFB0F8FF, glow)));
            cubes.add(SoulsCubes.Cube.of(c, half * 1.8f, turn, SoulsCubes.scaleRgb(0xFF31D4F0, 0.45f * glow)));
        }
        if (cubes.isEmpty()) return;
        // The geometry callback runs later, so it gets an immutable snapshot instead of the list
        // being built up.
        List<SoulsCubes.Cube> frame = List.copyOf(cubes);
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), SoulsMotesRenderer.glow(),
                (pose, buffer) -> SoulsCubes.write(buffer, pose, frame));
    }

    /**
     * Clears both the level marker and the flashes, so the next absorb starts a fresh list.
     */
    public static void forgetLevel() {
        activeLevel = null;
        FLASHES.clear();
    }
}
